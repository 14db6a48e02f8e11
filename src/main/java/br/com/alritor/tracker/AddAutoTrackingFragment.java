/*
 * Lists a vehicle's auto-tracking schedules and opens AutoTrackingScheduleFragment either to edit
 * a tapped schedule or to create a new one for the vehicle. Both kinds of navigation replace the
 * container and add the transaction to the back stack, so pressing back returns here. A confirmed
 * long press first cancels the schedule's alarm through AutoTrackingScheduleHelper, then deletes
 * the row, then reloads the list from the database into a new adapter.
 */
package br.com.alritor.tracker;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import br.com.alritor.dao.AutoTrackingSchedule;
import br.com.alritor.dao.DB;
import br.com.alritor.dao.Vehicle;
import br.com.alritor.tracker.utils.AutoTrackingScheduleHelper;

import java.util.ArrayList;

public class AddAutoTrackingFragment extends TrackerFragment {

    /**
     * The vehicle whose schedules are listed. It is also passed to the schedule screen when a new
     * schedule is added.
     */
    private Vehicle vehicle;



    public AddAutoTrackingFragment(Vehicle vehicle) {
        super(R.string.title_auto_tracking);

        this.vehicle = vehicle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_auto_tracking_period, container, false);

        final ListView list_view_period = (ListView) view.findViewById(R.id.list_view_period);
        // Schedules are loaded once when the view is created. The list changes only through the
        // delete handler below, or when the view is rebuilt.
        ArrayList<AutoTrackingSchedule> autoTrackingSchedulesList  = new ArrayList<AutoTrackingSchedule>(AutoTrackingSchedule.loadAllByVehicleId(vehicle));
        AdapterTrackingSchedule adapter = new AdapterTrackingSchedule(getActivity(), R.layout.adapter_tracking_schedule, autoTrackingSchedulesList);
        list_view_period.setAdapter(adapter);

        list_view_period.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Passing an existing schedule opens the schedule screen in edit mode, as opposed
                // to the vehicle constructor used by the add button.
                AutoTrackingSchedule schedule = (AutoTrackingSchedule)adapterView.getItemAtPosition(i);
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, new AutoTrackingScheduleFragment(schedule))
                        .addToBackStack("AutoTrakingShedule").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
            }
        });

        list_view_period.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> adapterView, View view, final int position, long l) {

                showConfirmationDialog(R.string.delete_confirmation, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The schedule is looked up at confirmation time, using the position
                        // captured when the long press happened.
                        AutoTrackingSchedule schedule = (AutoTrackingSchedule) adapterView.getItemAtPosition(position);

                        // Cancelando Alarme
                        AutoTrackingScheduleHelper.cancel(schedule, getActivity());

                        // The row is deleted only after its alarm is cancelled, because the helper
                        // still needs the schedule to cancel it.
                        DB.TrackingSchedules.delete(schedule);

                        // Rather than removing one item, the whole list is reloaded and a new
                        // adapter is set, so the screen matches the database.
                        ArrayList<AutoTrackingSchedule> autoTrackingSchedulesList  = new ArrayList<AutoTrackingSchedule>(AutoTrackingSchedule.loadAllByVehicleId(vehicle));
                        AdapterTrackingSchedule adapter = new AdapterTrackingSchedule(getActivity(), R.layout.adapter_tracking_schedule, autoTrackingSchedulesList);
                        list_view_period.setAdapter(adapter);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                } );
                // Returning true consumes the long press, so the tap listener does not also open
                // the schedule.
                return true;
            }
        });

        Button btn_add_period = (Button) view.findViewById(R.id.btn_add_period);
        btn_add_period.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The vehicle constructor opens an empty schedule screen for creating a new
                // schedule for this vehicle.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, new AutoTrackingScheduleFragment(vehicle))
                        .addToBackStack("AutoTrakingShedule").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
            }
        });

        return view;

    }
}
