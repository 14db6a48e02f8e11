/*
 * Edits a vehicle's periodic self-test schedule, stored as a time of day and a weekday value, and
 * can also run a test immediately. Saving turns the "HH:mm" field into minutes since midnight and
 * stores it with the selected days. It then offers to switch auto testing on if the vehicle has it
 * off, and hands the schedule to AutoTestingScheduleHelper. Leaving both the time and the days
 * empty deletes the schedule instead. The try-now test sends RECEIVE_STATUS and waits for two
 * kinds of reply: one with vehicle and tracker state, and one with fence, battery and alert
 * numbers. Both are merged into entityRS, and once both have arrived the status and alert numbers
 * are saved in one transaction.
 */
package br.com.alritor.tracker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import br.com.alritor.dao.AlertNumber;
import br.com.alritor.dao.AlertNumberDao;
import br.com.alritor.dao.AutoTestingSchedule;
import br.com.alritor.dao.DB;
import br.com.alritor.dao.TrackerStatus;
import br.com.alritor.dao.TrackerStatusDao;
import br.com.alritor.dao.Vehicle;
import br.com.alritor.tracker.communication.CommunicationHelper;
import br.com.alritor.tracker.utils.AutoTestingScheduleHelper;
import br.com.alritor.trackerlib.Command;
import br.com.alritor.trackerlib.parser.EntityRS;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class AutoTestingScheduleFragment extends TrackerFragment {

    /**
     * Accumulates parsed fields across the replies to one test; sendTest resets it to null before
     * each attempt.
     */
    private EntityRS entityRS;
    private Vehicle vehicle;
    private EditText editTextHours;
    private DaysOfWeek days;
    private ImageButton btn_hours;
    private Button btn_cancel;
    private Button btn_save;
    private Button btn_try_now;
    private Button btn_clear;
    private View view;
    /**
     * message1 marks the state reply and message2 the fence/battery/numbers reply. Only the
     * try-now button resets them, so a retry keeps whichever reply the first attempt already saw.
     */
    private Boolean message1 = false;
    private Boolean message2 = false;
    private TimePickerFragment newFragment;

    private TrackerStatus receiveStatus = new TrackerStatus();

    /**
     * The vehicle is required here because onCreateView reads its id to load any existing
     * schedule.
     */
    public AutoTestingScheduleFragment(Vehicle vehicle) {
        super(R.string.title_test_schedule);
        this.vehicle = vehicle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_auto_testing_schedule, container, false);

        this.btn_save = (Button)view.findViewById(R.id.btn_save);
        this.btn_hours = (ImageButton)view.findViewById(R.id.btn_recharge_hours);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

        this.btn_clear = (Button)view.findViewById(R.id.btn_clear);
        btn_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing both inputs means a following save takes the delete branch.
                editTextHours.getText().clear();
                days.setOffAllDays();
            }
        });

        this.btn_try_now = (Button)view.findViewById(R.id.btn_try_now);
        btn_try_now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                message1 = false;
                message2 = false;
                sendTest(true);
            }
        });

        this.days = (DaysOfWeek)view.findViewById(R.id.day_of_week);
        this.editTextHours = (EditText) view.findViewById(R.id.hours);

        btn_hours.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new picker is built on each tap, with editTextHours as its target field.
                newFragment = new TimePickerFragment(getActivity(), null, editTextHours);
                newFragment.showTimePicker(getString(R.string.hour));
            }
        });

        this.btn_cancel = (Button)view.findViewById(R.id.btn_cancel);
        this.btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateBack();
            }
        });

        AutoTestingSchedule test = AutoTestingSchedule.getByVehicle(vehicle.getId());
        if(test != null) {
            // stored time is minutes since midnight
            int minutes = test.getTime();
            // The stored value is minutes since midnight; for example 450 gives hour 7 and minute
            // 30, shown as "07:30".
            Calendar cal = new GregorianCalendar(0, 0, 0, minutes / 60, minutes % 60);
            editTextHours.setText(DateFormat.format("kk:mm", cal.getTime()));
            days.setDays(test.getWeekdays());
        }

        hideKeyboard();
        return view;
    }

    public void sendTest(final boolean repeat){
        entityRS = null;
        final Dialog dialog = showProgressDialog(Command.RECEIVE_STATUS.getStringId());
        // The test authenticates with the tracker password stored on the vehicle.
        final CommunicationHelper.AsyncCommand async = getCommunicationHelper().sendCommandAsync(vehicle.getPhoneNumber(), vehicle.getTrackerPassword(), Command.RECEIVE_STATUS);
        async.addOnCompletedListener(new CommunicationHelper.AsyncCommand.TaskCompletionListener() {

            @Override
            public void onCompleted(CommunicationHelper.AsyncCommand.AsyncCommandResult result) {
                switch (result.getResponse()) {
                    case RECEIVE_STATUS:
                        try{
                        setStatusByMessage(result);
                        // A single reply normally sets only one flag, so the dialog stays open
                        // until a later reply supplies the other.
                        if(message1 && message2) {
                            showMessageDialogSafe(R.string.testing_schedule_ok);
                            result.setHandled(true);
                            diagDismissSafe(dialog);
                            // Saving happens only after both parts have arrived, so saveStatus
                            // sees a fully merged entityRS.
                            saveStatus();
                        } else {
                            result.setHandled(false);
                        }
                        }catch (Exception e) {
                            // A parse or save failure is only printed, and the progress dialog is
                            // not closed here.
                            e.printStackTrace();
                        }
                        break;
                }
            }

            @Override
            public void onTimeout() {
                // A first timeout retries once with repeat false, so a test makes at most two
                // attempts.
                if (repeat) {
                    // The retry is posted to the UI thread before the dialog is dismissed and a
                    // new one is opened.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            diagDismissSafe(dialog);
                            sendTest(false);
                        }
                    });
                }else{
                    // This branch stays on the callback's own thread and prepares a Looper for it
                    // before showing a dialog.
                    Looper.prepare();
                    // After the final attempt, the message depends on whether the command reached
                    // the tracker at all.
                    if (async.getDelivered()) {
                        showMessageDialogSafe(R.string.testing_schedule_received);
                    } else {
                        showMessageDialogSafe(R.string.testing_schedule_fail);
                    }
                    diagDismissSafe(dialog);
                }
            }
        });
    }

    private void saveStatus() {
        // The vehicle has at most one status row; a missing one is created with the current time
        // as its creation date.
        TrackerStatus status = DB.TrackerStatus.queryBuilder().where(TrackerStatusDao.Properties.VehicleId.eq(vehicle.getId())).unique();
        if (status == null) {
            status = new TrackerStatus();
            status.setVehicle(vehicle);
            status.setCreated(new Date());
        }

        // Only values present in the replies overwrite the stored status; absent ones (null) keep
        // their previous values.
        if(entityRS.isVehicleBlocked() != null)
            status.setVehicleBlocked(entityRS.isVehicleBlocked());

        if(entityRS.isTrackerEnabled() != null)
            status.setTrackingEnabled(entityRS.isTrackerEnabled());

        if(entityRS.isFenceEnabled() != null)
            status.setFenceEnabled(entityRS.isFenceEnabled());

        if(entityRS.getBatteryStatus() != null)
            status.setBatteryStatus(entityRS.getBatteryStatus());

        // The in-memory alert numbers are rebuilt from the four reply positions before being
        // written.
        vehicle.removeAlertNumbers();
        assignAlertNumber(entityRS.getAlertNumber1(), 1);
        assignAlertNumber(entityRS.getAlertNumber2(), 2);
        assignAlertNumber(entityRS.getAlertNumber3(), 3);
        assignAlertNumber(entityRS.getAlertNumber4(), 4);

        final TrackerStatus finalStatus = status;
        // The old alert rows are deleted, the new ones inserted and the status saved together
        // inside DB.runOnTx.
        DB.runOnTx(new Runnable() {
            @Override
            public void run() {
                DB.AlertNumbers.queryBuilder().where(AlertNumberDao.Properties.VehicleId.eq(vehicle.getId())).buildDelete().executeDeleteWithoutDetachingEntities();
                DB.AlertNumbers.insertOrReplaceInTx(vehicle.getAlertNumbers());
                DB.TrackerStatus.insertOrReplace(finalStatus);
            }
        });
    }

    public void save(){
        try {
            String htime = editTextHours.getText().toString();
            int daysWeek = days.getDaysofWeek();

            // With no time and no days selected, save deletes the schedule and unchecks it instead
            // of storing anything.
            if (htime.isEmpty() && daysWeek == 0) {
                AutoTestingSchedule test = new AutoTestingSchedule();
                test.setVehicleId(vehicle.getId());
                TestingSchedule.uncheckSchedules(getActivity(), vehicle.getId().intValue());
                test.deleteByVehicleId();
                showMessageDialog("Apagado com sucesso");
            } else if (htime.isEmpty()) {
                showMessageDialog("Selecione uma hora");
            } else if (daysWeek==0) {
                showMessageDialog("Selecione ao menos um dia");
            } else {

                // "07:30" splits into 7 * 60 = 420 and 30, stored as 450 minutes.
                int hours = Integer.parseInt(htime.split(":")[0])*60;
                int min = Integer.parseInt(htime.split(":")[1]);

                AutoTestingSchedule test = new AutoTestingSchedule();
                test.setTime(hours + min);
                test.setWeekdays(daysWeek);
                test.setCreated(new Date());
                test.setVehicle(vehicle);
                test.save();
                // The schedule is reloaded by vehicle id, and that copy is what gets scheduled.
                test = AutoTestingSchedule.getByVehicle(test.getVehicleId());

                if (!vehicle.getAutoTesting() && vehicle.getId() != null) {
                    // Both answers leave the screen; only "yes" also enables auto testing and
                    // saves the vehicle.
                    showConfirmationDialog("Teste Periódico não está habilitado neste veículo. Deseja habilitá-lo agora?", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            vehicle.setAutoTesting(true);
                            DB.Vehicles.insertOrReplace(vehicle);
                            navigateBack();
                        }

                    }, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            navigateBack();
                        }

                    });
                } else {
                    navigateBack();
                }
                // This runs as soon as the dialog is shown, without waiting for the user's answer.
                AutoTestingScheduleHelper.schedule(test, getActivity());
            }
        } catch (Exception e) {
            // Any failure, such as a time text without a colon, is only printed, and no message is
            // shown.
            e.printStackTrace();
        }
    }

    /**
     * entityRS is created from the entries of the first reply, then each reply is merged according
     * to which keys it carries. A reply that matches neither key set sets no flag.
     */
    private void setStatusByMessage(CommunicationHelper.AsyncCommand.AsyncCommandResult result){
        if(entityRS == null)
            entityRS = new EntityRS(result.getEntries());
        if(result.hasResponseEntry(EntityRS.VEHICLE_STATE, EntityRS.TRACKER_STATE)){
            entityRS.readEntries(result.getEntries());
            message1 = true;
        } else if (result.hasResponseEntry(EntityRS.FENCE_ENABLED, EntityRS.BATTERY, EntityRS.NUMBER_N1, EntityRS.NUMBER_N2, EntityRS.NUMBER_N3, EntityRS.NUMBER_N4)){
            entityRS.readEntries(result.getEntries());
            message2 = true;
        }
    }

    /**
     * Null or empty numbers are skipped, so an empty second number leaves only positions 1, 3 and
     * 4 stored.
     */
    private void assignAlertNumber(String number, int position) {
        if (!TextUtils.isEmpty(number)) {
            AlertNumber alert = new AlertNumber();
            alert.setPosition(position);
            alert.setPhoneNumber(number);
            alert.setVehicle(vehicle);
            vehicle.addAlertNumbers(alert);
        }
    }
}
