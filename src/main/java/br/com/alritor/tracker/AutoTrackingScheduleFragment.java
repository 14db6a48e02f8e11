/*
 * Edits one automatic tracking schedule for a vehicle: a begin time, an end time and a weekday
 * bitmask. One constructor starts a new schedule for a vehicle and the other edits an existing
 * one. onCreateView wires the buttons and, when editing, fills the fields from the stored
 * schedule. save() turns the "HH:mm" texts into minutes since midnight, rejects bad ranges and
 * schedules that overlap on a shared weekday, then hands the values to schedule(). schedule()
 * stores the row, passes it to AutoTrackingScheduleHelper and may offer to enable automatic
 * tracking on the vehicle.
 */
package br.com.alritor.tracker;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import br.com.alritor.dao.AutoTrackingSchedule;
import br.com.alritor.dao.DB;
import br.com.alritor.dao.Vehicle;
import br.com.alritor.tracker.utils.AutoTrackingScheduleHelper;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class AutoTrackingScheduleFragment extends TrackerFragment {
    private EditText editTextBeginHours;
    private EditText editTextEndHours;
    private DaysOfWeek days;
    private Button btn_save;
    private Button btn_cancel;
    private Vehicle vehicle;
    /**
     * Null when a new schedule is being created. When it is set, its id is copied into the saved
     * object so insertOrReplace overwrites the same row, and it is also passed to the overlap
     * query.
     */
    private AutoTrackingSchedule autoTrackingSchedule;
    private ImageButton btn_begin_hour;
    private ImageButton btn_end_hour;
    private Button btn_clear;
    /**
     * Holds the most recently opened time picker; each time button click replaces it with a new
     * one.
     */
    private TimePickerFragment newFragment;

    public AutoTrackingScheduleFragment(Vehicle vehicle) {
        super(R.string.title_auto_tracking);
        this.vehicle = vehicle;
    }

    public AutoTrackingScheduleFragment(AutoTrackingSchedule autoTrackingSchedule) {
        super(R.string.title_auto_tracking);
        this.vehicle = autoTrackingSchedule.getVehicle();
        this.autoTrackingSchedule = autoTrackingSchedule;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_auto_tracking_schedule, container, false);

        btn_save = (Button) view.findViewById(R.id.btn_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save();
            }
        });

        btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                navigateBack();
            }
        });


        btn_begin_hour = (ImageButton) view.findViewById(R.id.btn_recharge_start_hours);
        btn_begin_hour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker is given editTextBeginHours, which is assigned further down in
                // onCreateView; that works because the click can only run after onCreateView has
                // finished.
                newFragment = new TimePickerFragment(getActivity(), null, editTextBeginHours);
                newFragment.showTimePicker(getString(R.string.start_history));

            }
        });
        btn_end_hour = (ImageButton) view.findViewById(R.id.btn_recharge_end_hours);
        btn_end_hour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newFragment = new TimePickerFragment(getActivity(), null, editTextEndHours);
                newFragment.showTimePicker(getString(R.string.end_history));
            }
        });
        days = (DaysOfWeek) view.findViewById(R.id.day_of_week);
        editTextBeginHours = (EditText) view.findViewById(R.id.edit_text_start_hour);
        editTextEndHours = (EditText) view.findViewById(R.id.edit_text_end_hour);
        btn_clear = (Button) view.findViewById(R.id.clear_fields);
        btn_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editTextBeginHours.getText().clear();
                editTextEndHours.getText().clear();
                days.setOffAllDays();

            }
        });

        if(autoTrackingSchedule != null){
            // Stored times are minutes since midnight, split into hours and minutes: 570 gives 9 h
            // 30 min, which is formatted as "09:30".
            Calendar calBegin = new GregorianCalendar(0,0,0,autoTrackingSchedule.getBeginTime()/60,autoTrackingSchedule.getBeginTime()%60);
            editTextBeginHours.setText(DateFormat.format("kk:mm", calBegin.getTime()));

            Calendar calEnd = new GregorianCalendar(0,0,0,autoTrackingSchedule.getEndTime()/60,autoTrackingSchedule.getEndTime()%60);
            editTextEndHours.setText(DateFormat.format("kk:mm", calEnd.getTime()));

            // 0 and 1425 (23 × 60 + 45) are the values save() uses for an empty begin or end
            // field. A schedule at those bounds therefore shows blank fields, and saving it again
            // restores the same values.
            if((autoTrackingSchedule.getBeginTime() <= 0) || (autoTrackingSchedule.getEndTime() >= 1425)){
                if(autoTrackingSchedule.getBeginTime() <= 0)
                    editTextBeginHours.getText().clear();
                if(autoTrackingSchedule.getEndTime() >= 1425)
                    editTextEndHours.getText().clear();

            }
            // Restores the weekday bitmask into the day selector.
            days.setDays(autoTrackingSchedule.getWeekdays());
        }
        hideKeyboard();
        return view;
    }


    /**
     * The three values are already validated by save(). The schedule is stored first, then
     * registered, then the user is told it was saved and the screen is closed.
     */
    private void schedule(int hoursBegin, int hoursEnd,int daysWeek) {
        AutoTrackingSchedule trackingSchedule = new AutoTrackingSchedule();

        if (autoTrackingSchedule != null)
            trackingSchedule.setId(autoTrackingSchedule.getId());

        trackingSchedule.setBeginTime(hoursBegin);
        trackingSchedule.setEndTime(hoursEnd);
        trackingSchedule.setWeekdays(daysWeek);
        trackingSchedule.setVehicle(vehicle);
        DB.TrackingSchedules.insertOrReplace(trackingSchedule);
        // Called once with true and once with false on the same stored schedule, after
        // insertOrReplace has written it.
        AutoTrackingScheduleHelper.schedule(trackingSchedule, getActivity(), true);
        AutoTrackingScheduleHelper.schedule(trackingSchedule, getActivity(), false);
        // Offer to turn on automatic tracking if the vehicle has it disabled
        if (!vehicle.getAutoTracking() && vehicle.getId() != null) {
            // Both answers show the success message and navigate back; only the positive answer
            // turns on automatic tracking and stores the vehicle.
            showConfirmationDialog("O Rastreamento Automático não está habilitado neste veículo. Deseja habilitá-lo agora?",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            vehicle.setAutoTracking(true);
                            DB.Vehicles.insertOrReplace(vehicle);
                            showMessageDialog("Salvo com sucesso");
                            navigateBack();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showMessageDialog("Salvo com sucesso");
                            navigateBack();
                        }
                    });
        }else{
            showMessageDialog("Salvo com sucesso");
            navigateBack();
        }
    }

    /**
     * Any exception, such as a NumberFormatException from text that is not "HH:mm", is only
     * printed, and no message is shown to the user.
     */
    public void save() {
        try {

            String timeBegin = editTextBeginHours.getText().toString();
            String timeEnd = editTextEndHours.getText().toString();
            int daysWeek = days.getDaysofWeek();
            int hours, min;


            // A mask of zero means no weekday is selected, so no time parsing happens.
            if(daysWeek!=0) {

                if (timeBegin.isEmpty())
                    timeBegin = "00:00";

                if (timeEnd.isEmpty())
                    timeEnd = "23:45";

                // Converts the text to minutes since midnight: "08:15" gives 8 × 60 + 15 = 495.
                hours = Integer.parseInt(timeBegin.split(":")[0]) * 60;
                min = Integer.parseInt(timeBegin.split(":")[1]);

                int hoursBegin = hours + min;

                hours = Integer.parseInt(timeEnd.split(":")[0]) * 60;
                min = Integer.parseInt(timeEnd.split(":")[1]);

                int hoursEnd = hours + min;


                int count =0;
                // The query gets the new time range and the schedule being edited (null for a new
                // one). A returned schedule counts as a conflict only if it shares a weekday bit:
                // masks 0b0011 and 0b0110 share 0b0010.
                List<AutoTrackingSchedule> schedules = AutoTrackingSchedule.loadAllOverlapping(vehicle,hoursBegin,hoursEnd,autoTrackingSchedule);
                for(AutoTrackingSchedule schedule:schedules){
                    if((schedule.getWeekdays() & daysWeek) != 0){
                        count++;
                    }
                }
                // The end must be strictly later than the begin, so equal times and ranges that
                // cross midnight are rejected.
                if(hoursEnd <= hoursBegin) {

                    showMessageDialog("A hora inicial não pode ser inferior à hora final");
                }else if (count>0){
                    showMessageDialog("Já possui um rastreamento automático que sobrepõe o período.");
                }else{
                    schedule(hoursBegin, hoursEnd,daysWeek);
                }

            }else{
                showMessageDialog("Selecione ao menos um dia");
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
