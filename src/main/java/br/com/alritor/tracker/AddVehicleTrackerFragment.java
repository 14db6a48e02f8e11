/*
 * Lists every stored vehicle and opens RegisterVehicleFragment, for a tapped vehicle or, through
 * the add button, with no vehicle. A confirmed long press deletes the vehicle and reloads the list
 * from the database into a new adapter. Every opened vehicle screen gets the same shared argument
 * bundle, and a tap sets the "TestingSchedule" flag in it when the row shows its third child view.
 */
package br.com.alritor.tracker;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import br.com.alritor.dao.DB;
import br.com.alritor.dao.Vehicle;

import java.util.ArrayList;

public class AddVehicleTrackerFragment extends TrackerFragment {

    /**
     * Kept as a field because the delete handler sets a new adapter on it after each deletion.
     */
    private ListView list_view_vehicle;
    /**
     * This one bundle is passed as arguments to every vehicle screen opened from here. The
     * "TestingSchedule" flag set on a tap is cleared again by RegisterVehicleFragment when it
     * acts on it.
     */
    private Bundle vehicleArguments = new Bundle();


    public AddVehicleTrackerFragment(){
        super(R.string.title_vehicle_tracker);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_vehicle_tracker, container, false);
        hideAppBarMenu(false);
        list_view_vehicle = (ListView) view.findViewById(R.id.list_view_vehicle);


        // All vehicles are loaded when the view is created, and again after each deletion.
        ArrayList<Vehicle> vehicleList  = new ArrayList<Vehicle>(DB.Vehicles.loadAll());
        AdapterVehicle adapter = new AdapterVehicle(getActivity(), R.layout.adapter_item, vehicleList);
        list_view_vehicle.setAdapter(adapter);

        list_view_vehicle.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                Vehicle v = (Vehicle) adapterView.getItemAtPosition(i);

                // The row root is cast to RelativeLayout, and the child at index 2 is checked for
                // visibility. The flag is only ever set to true here, never to false.
                if (((RelativeLayout) view).getChildAt(2).getVisibility() == View.VISIBLE)
                {
                    vehicleArguments.putBoolean("TestingSchedule" , true);
                }

                openVehicleEdit(v);

            }
        });

        list_view_vehicle.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> adapterView, View view, final int position, long l) {

                showConfirmationDialog(R.string.delete_confirmation, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The vehicle is looked up at confirmation time, using the position
                        // captured when the long press happened.
                        Vehicle v = (Vehicle) adapterView.getItemAtPosition(position);
                        DB.Vehicles.delete(v);

                        // The whole list is reloaded and a new adapter is set, rather than
                        // removing one item, so the screen matches the database.
                        ArrayList<Vehicle> vehicleList  = new ArrayList<Vehicle>(DB.Vehicles.loadAll());
                        AdapterVehicle adapter = new AdapterVehicle(getActivity(), R.layout.adapter_item, vehicleList);
                        list_view_vehicle.setAdapter(adapter);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                } );
                // Returning true consumes the long press, so the tap listener does not also open
                // the vehicle.
                return true;
            }
        });


        Button btn_add_vehicle = (Button) view.findViewById(R.id.btn_add_vehicle);
        btn_add_vehicle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Passing null opens the vehicle screen for a new vehicle.
                openVehicleEdit(null);
            }
        });

        // The view with id btn_cancel acts as the back button for this list.
        Button btn_back = (Button) view.findViewById(R.id.btn_cancel);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateBack();
            }
        });

        return view;
    }

    /**
     * The shared bundle vehicleArguments is attached after initialize and before navigation.
     */
    private void openVehicleEdit(Vehicle vehicle) {
        RegisterVehicleFragment registerVehicleFragment = new RegisterVehicleFragment().initialize(vehicle);

        registerVehicleFragment.setArguments(vehicleArguments);
        navigate(registerVehicleFragment);
    }
}
