/*
 * Shows every vehicle stored in the database in a list view, with each row built by AdapterVehicle
 * from the spinner_item layout. The loaded vehicles are copied into a new ArrayList before being
 * handed to the adapter. The title string resource goes to the TrackerFragment constructor.
 */
package br.com.alritor.tracker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import br.com.alritor.dao.DB;
import br.com.alritor.dao.Vehicle;

import java.util.ArrayList;

public class VehicleTrackerFragment extends TrackerFragment {

    public VehicleTrackerFragment() {
        super(R.string.title_vehicle_tracker);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Parent fragment
        View view = inflater.inflate(R.layout.fragment_add_vehicle_tracker, container, false);

        //Interface Init
        ListView list_view_vehicle = (ListView) view.findViewById(R.id.list_view_vehicle);

        //Init Adapter
        ArrayList<Vehicle> vehicleList = new ArrayList<>(DB.Vehicles.loadAll());
        AdapterVehicle adapter = new AdapterVehicle(getActivity(), R.layout.spinner_item, vehicleList);

        //Reference Adapter
        list_view_vehicle.setAdapter(adapter);

        return view;
    }

}
