/*
 * Handles scheduled broadcasts and the boot broadcast for vehicle trackers. onReceive dispatches
 * on the intent action. Boot registers all tracking, testing and credit-check schedules again. The
 * tracking on/off and testing actions load the vehicle into a field, send a command to its tracker
 * through CommunicationHelper and schedule the next run. Each send registers a listener: a
 * matching reply updates the vehicle's TrackerStatus, a first timeout resends once, and a second
 * timeout posts a notification saying whether the message was delivered. The callbacks share the
 * context1, vehicle, entityRS and message flag fields, so they rely on onReceive having set them
 * first.
 */
package br.com.alritor.tracker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;

import br.com.alritor.dao.AlertNumber;
import br.com.alritor.dao.AlertNumberDao;
import br.com.alritor.dao.AutoTestingSchedule;
import br.com.alritor.dao.AutoTrackingSchedule;
import br.com.alritor.dao.DB;
import br.com.alritor.dao.TrackerStatus;
import br.com.alritor.dao.TrackerStatusDao;
import br.com.alritor.dao.Vehicle;
import br.com.alritor.tracker.communication.CommunicationHelper;
import br.com.alritor.tracker.utils.AutoTestingScheduleHelper;
import br.com.alritor.tracker.utils.AutoTrackingScheduleHelper;
import br.com.alritor.trackerlib.Command;
import br.com.alritor.trackerlib.INotificationHelper;
import br.com.alritor.trackerlib.parser.EntityRS;

import java.util.Date;

public class ScheduleReceive extends BroadcastReceiver {
    private static final String TAG = ScheduleReceive.class.getSimpleName();

    /**
     * Kept so the asynchronous callbacks, which run after onReceive has returned, can still read
     * resources and build notifications.
     */
    private Context context1;//variavel que recebe context.
    /**
     * Gathers the tracker's status reply across the messages that setStatusByMessage handles;
     * makePeriodicTest clears it before each send.
     */
    private EntityRS entityRS;
    private Vehicle vehicle;
    /**
     * Set once the status part with vehicle and tracker state has been read; message2 marks the
     * part with fence, battery and alert numbers. saveStatus runs only when both are true.
     */
    private Boolean message1 = false;
    private Boolean message2 = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception from loading or scheduling is caught and printed, so a bad intent or a
        // missing record ends this broadcast without propagating out of onReceive.
        try {
            context1 = context;
            Log.i(TAG, "Received Schedule Event: " + intent.getAction());
            if (intent.getAction().equals("AUTO_TESTING_SCHEDULE")) {
                // The vehicle id comes in the "vehicle" extra. The loaded vehicle is kept in the
                // field because makePeriodicTest and its callbacks read it.
                long vehicleId = intent.getExtras().getLong("vehicle");
                vehicle = DB.Vehicles.load(vehicleId);
                AutoTestingSchedule test = AutoTestingSchedule.getByVehicle(vehicleId);
                // The test is scheduled again only while the vehicle still has auto testing on, so
                // turning it off ends the chain after the pending event fires.
                if (test.getVehicle().getAutoTesting()) {
                    makePeriodicTest(true);
                    Log.i(TAG, "Rescheduling Auto Testing " + test.getId());

                    //re-agenda o teste
                    AutoTestingScheduleHelper.schedule(test, context);

                }
            } else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                Log.i(TAG, "Rescheduling All Auto Trackings.");
                // After boot every stored schedule is registered again, in this order: tracking,
                // testing, then the credit check.
                AutoTrackingScheduleHelper.scheduleAll(context);

                Log.i(TAG, "Rescheduling All Auto Testings.");
                AutoTestingScheduleHelper.scheduleAll(context);

                Log.i(TAG, "Rescheduling All Credits check.");
                CheckCreditsSchedule.checkCredits(context1);
                Log.i(TAG, "boot_completed");

            } else if (intent.getAction().equals("AUTO_TRACKING_SCHEDULE_ON")) {
                Bundle bundle = intent.getExtras();
                long vehicleId = bundle.getLong("vehicle");
                Log.i(TAG, "AUTO_TRACKING_SCHEDULE_ON at " + bundle.getSerializable("date"));

                vehicle = DB.Vehicles.load(vehicleId);
                // Only a vehicle that still has auto tracking on gets the activate command and a
                // next ON event. The schedule id comes from the "trackingSchedule" extra.
                if (vehicle.getAutoTracking()) {
                    activateTracking(true);

                    //reagenda o rastreamento automático.
                    AutoTrackingSchedule schedule = DB.TrackingSchedules.load(bundle.getLong("trackingSchedule"));
                    Log.i(TAG, "Rescheduling Auto Tracking " + schedule.getId());
                    // Passing true asks the helper for the next ON event; the OFF branch below
                    // passes false.
                    AutoTrackingScheduleHelper.schedule(schedule, context, true);
                }

            } else if (intent.getAction().equals("AUTO_TRACKING_SCHEDULE_OFF")) {
                Bundle bundle = intent.getExtras();
                long vehicleId = bundle.getLong("vehicle");
                Log.i(TAG, "AUTO_TRACKING_SCHEDULE_OFF at " + bundle.getSerializable("date"));

                vehicle = DB.Vehicles.load(vehicleId);
                if (vehicle.getAutoTracking()) {
                    deactivateTracking(true);

                    //reagenda o rastreamento automático.
                    AutoTrackingSchedule schedule = DB.TrackingSchedules.load(bundle.getLong("trackingSchedule"));
                    Log.i(TAG, "Rescheduling Auto Tracking " + schedule.getId());
                    AutoTrackingScheduleHelper.schedule(schedule, context, false);
                }

            } else if (intent.getAction().equals("AUTO_CHECK_CREDITS")) {
                CheckCreditsSchedule.checkCredits(context1);
                Log.i(TAG, "AUTO_CHECK_CREDITS");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void activateTracking(final boolean repeat) {
        final CommunicationHelper communicationHelper = new CommunicationHelper(null);

        final CommunicationHelper.AsyncCommand async =
                communicationHelper.sendCommandAsync(vehicle.getPhoneNumber(), vehicle.getTrackerPassword(), Command.ACTIVATE_TRACKER);
        // Only an ACTIVATE_TRACKER reply is acted on. Other responses fall through the switch and
        // leave the stored status untouched.
        async.addOnCompletedListener(new CommunicationHelper.AsyncCommand.TaskCompletionListener() {
            @Override
            public void onCompleted(CommunicationHelper.AsyncCommand.AsyncCommandResult result) {

                switch (result.getResponse()) {
                    case ACTIVATE_TRACKER:
                        TrackerStatus status = DB.TrackerStatus.queryBuilder()
                                .where(TrackerStatusDao.Properties.VehicleId.eq(vehicle.getId()))
                                .unique();

                        // A vehicle with no status row yet gets a new row tied to it, with the
                        // current time as its creation date. insertOrReplace then writes either
                        // the new row or the existing one.
                        if (status == null) {
                            status = new TrackerStatus();
                            status.setVehicle(vehicle);
                            status.setCreated(new Date());
                        }

                        status.setTrackingEnabled(true);
                        DB.TrackerStatus.insertOrReplace(status);

                        break;
                }
            }

            @Override
            public void onTimeout() {
                // With repeat true the command is sent again with repeat false, so each scheduled
                // event tries at most twice and only the second timeout reaches the user. Example:
                // activateTracking(true) times out, so activateTracking(false) is sent; if that
                // also times out, a notification reports "received" or "fail" depending on
                // getDelivered.
                if (repeat) {
                    ScheduleReceive.this.activateTracking(false);
                } else {
                    // getDelivered separates a message that reached the tracker but got no reply
                    // from one that never got through, and so picks between the received text and
                    // the fail text.
                    if (async.getDelivered()) {
                        showNotification(context1.getResources().getString(R.string.title_auto_tracking),
                                R.string.tracking_schedule_activate_received, false, true);
                    } else {//show fail notification
                        showNotification(context1.getResources().getString(R.string.title_auto_tracking),
                                R.string.tracking_schedule_activate_fail, false, true);
                    }
                }
            }
        });
    }

    /**
     * Works like activateTracking but sends DEACTIVATE_TRACKER, stores trackingEnabled as false on
     * a matching reply and uses the deactivation notification texts.
     */
    public void deactivateTracking(final boolean repeat) {
        final CommunicationHelper communicationHelper = new CommunicationHelper(null);

        final CommunicationHelper.AsyncCommand async =
                communicationHelper.sendCommandAsync(vehicle.getPhoneNumber(), vehicle.getTrackerPassword(),
                        Command.DEACTIVATE_TRACKER);
        async.addOnCompletedListener(new CommunicationHelper.AsyncCommand.TaskCompletionListener() {
            @Override
            public void onCompleted(CommunicationHelper.AsyncCommand.AsyncCommandResult result) {
                switch (result.getResponse()) {
                    case DEACTIVATE_TRACKER:
                        TrackerStatus status = DB.TrackerStatus.queryBuilder()
                                .where(TrackerStatusDao.Properties.VehicleId.eq(vehicle.getId()))
                                .unique();

                        if (status == null) {
                            status = new TrackerStatus();
                            status.setVehicle(vehicle);
                            status.setCreated(new Date());
                        }

                        status.setTrackingEnabled(false);
                        DB.TrackerStatus.insertOrReplace(status);

                        break;
                }
            }

            @Override
            public void onTimeout() {
                if (repeat) {
                    ScheduleReceive.this.deactivateTracking(false);
                } else {
                    if (async.getDelivered()) {
                        showNotification(context1.getResources().getString(R.string.title_auto_tracking),
                                R.string.tracking_schedule_desactivate_received, false, true);
                    } else {//show fail notification
                        showNotification(context1.getResources().getString(R.string.title_auto_tracking),
                                R.string.tracking_schedule_desactivate_fail, false, true);
                    }
                }
            }
        });
    }

    public void makePeriodicTest(final boolean repeat) {
        // Cleared so that setStatusByMessage builds a fresh EntityRS from the first reply part
        // instead of merging into data from an earlier test.
        entityRS = null;
        final CommunicationHelper communicationHelper = new CommunicationHelper(null);
        final CommunicationHelper.AsyncCommand async = communicationHelper.sendCommandAsync(vehicle.getPhoneNumber(),
                vehicle.getTrackerPassword(), Command.RECEIVE_STATUS);

        async.addOnCompletedListener(new CommunicationHelper.AsyncCommand.TaskCompletionListener() {
            @Override
            public void onCompleted(CommunicationHelper.AsyncCommand.AsyncCommandResult result) {
                switch (result.getResponse()) {
                    case RECEIVE_STATUS:
                        try {
                            // The status reply can arrive as separate parts. Each call records
                            // which part came in, and the status is saved and the success
                            // notification shown only once both parts have been read.
                            setStatusByMessage(result);
                            if (message1 && message2) {

                                result.setHandled(true);
                                saveStatus();

                                // The flags are testingSchedule true and trackingSchedule false,
                                // so the notification carries the auto-test vehicle extra.
                                showNotification(context1.getResources().getString(R.string.title_test_schedule),
                                        R.string.testing_schedule_ok, true, false);


                            } else {
                                // Until both parts are in, the result is reported as not handled.
                                result.setHandled(false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }

            @Override
            public void onTimeout() {
                if (repeat) {
                    ScheduleReceive.this.makePeriodicTest(false);
                } else {
                    if (async.getDelivered()) {
                        showNotification(context1.getResources().getString(R.string.title_test_schedule),
                                R.string.testing_schedule_received, true, false);
                    } else {//show fail notification
                        showNotification(context1.getResources().getString(R.string.title_test_schedule),
                                R.string.testing_schedule_fail, true, false);
                    }
                }
            }
        });
    }

    /**
     * Writes the gathered reply into the vehicle's TrackerStatus row and replaces the vehicle's
     * alert numbers.
     */
    private void saveStatus() {

        TrackerStatus status = DB.TrackerStatus.queryBuilder()
                .where(TrackerStatusDao.Properties.VehicleId.eq(vehicle.getId()))
                .unique();

        if (status == null) {
            status = new TrackerStatus();
            status.setVehicle(vehicle);
            status.setCreated(new Date());
        }

        // Each status field is copied only when the reply carried it, so a value missing from the
        // reply leaves the stored value as it was.
        if (entityRS.isVehicleBlocked() != null) {
            status.setVehicleBlocked(entityRS.isVehicleBlocked());
        }
        if (entityRS.isTrackerEnabled() != null) {
            status.setTrackingEnabled(entityRS.isTrackerEnabled());
        }
        if (entityRS.isFenceEnabled() != null) {
            status.setFenceEnabled(entityRS.isFenceEnabled());
        }
        if (entityRS.getBatteryStatus() != null) {
            status.setBatteryStatus(entityRS.getBatteryStatus());
        }

        // The in-memory list is emptied and rebuilt from the four reply slots, skipping empty
        // ones. Example: numbers only in slots 1 and 3 give two AlertNumber entries, with
        // positions 1 and 3.
        vehicle.removeAlertNumbers();
        assignAlertNumber(entityRS.getAlertNumber1(), 1);
        assignAlertNumber(entityRS.getAlertNumber2(), 2);
        assignAlertNumber(entityRS.getAlertNumber3(), 3);
        assignAlertNumber(entityRS.getAlertNumber4(), 4);

        final TrackerStatus finalStatus = status;
        // Deleting the vehicle's existing alert-number rows, inserting the rebuilt list and saving
        // the status all happen in one DB.runOnTx transaction, so the stored numbers end up
        // matching the reply exactly.
        DB.runOnTx(new Runnable() {
            @Override
            public void run() {
                DB.AlertNumbers.queryBuilder().where(AlertNumberDao.Properties.VehicleId.eq(vehicle.getId())).buildDelete().executeDeleteWithoutDetachingEntities();
                DB.AlertNumbers.insertOrReplaceInTx(vehicle.getAlertNumbers());
                DB.TrackerStatus.insertOrReplace(finalStatus);
            }
        });
    }

    private void setStatusByMessage(CommunicationHelper.AsyncCommand.AsyncCommandResult result) {
        // The first part read creates the entity from its entries; readEntries merges the later
        // parts into it.
        if (entityRS == null) {
            entityRS = new EntityRS(result.getEntries());
        }

        // The first group of entry keys marks the part with vehicle and tracker state. The second
        // group marks the part with fence, battery and the four alert numbers. A reply that
        // matches neither group sets no flag.
        if (result.hasResponseEntry(EntityRS.VEHICLE_STATE, EntityRS.TRACKER_STATE)) {
            entityRS.readEntries(result.getEntries());
            message1 = true;
        } else if (result.hasResponseEntry(EntityRS.FENCE_ENABLED, EntityRS.BATTERY, EntityRS.NUMBER_N1, EntityRS.NUMBER_N2, EntityRS.NUMBER_N3, EntityRS.NUMBER_N4)) {
            entityRS.readEntries(result.getEntries());
            message2 = true;
        }
    }

    private void assignAlertNumber(String number, int position) {
        // TextUtils.isEmpty treats null and "" the same way, so a missing slot and a blank one are
        // both skipped.
        if (!TextUtils.isEmpty(number)) {
            AlertNumber alert = new AlertNumber();
            alert.setPosition(position);
            alert.setPhoneNumber(number);
            alert.setVehicle(vehicle);

            vehicle.addAlertNumbers(alert);
        }
    }

    //Mostra a notificação na barra.
    public void showNotification(CharSequence title, int message, boolean testingSchedule, boolean trackingSchedule) {

        // The collapsed text puts the vehicle name before the message. The expanded style below
        // shows the full message with the vehicle name as its summary.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context1)
                        .setSmallIcon(R.drawable.car_icon)
                        .setContentTitle(title)
                        .setContentText("Veículo " + vehicle.getName() + ": " + context1.getResources().getString(message));

        //O que é apresentado na notificação "expandida"
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.bigText(context1.getResources().getString(message));
        bigTextStyle.setSummaryText("Veículo " + vehicle.getName());
        mBuilder.setStyle(bigTextStyle);

        //Abre a MainActivity com o veículo e o tipo de agendamento nos extras.
        Intent resultIntent = new Intent(context1, MainActivity.class);
        // testingSchedule is checked first, so only the auto-test extra is set when both flags are
        // true. When both are false the intent carries no extras.
        if (testingSchedule) {
            Bundle bundle = new Bundle();
            bundle.putLong(INotificationHelper.EXTRAS_AUTO_TEST_SCHEDULE_VEHICLE_ID_LONG, vehicle.getId());
            resultIntent.putExtras(bundle);
        } else if (trackingSchedule) {
            Bundle bundle = new Bundle();
            bundle.putLong(INotificationHelper.EXTRAS_AUTO_TRACKING_SCHEDULE_VEHICLE_ID_LONG, vehicle.getId());
            resultIntent.putExtras(bundle);
        }
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context1);
        // addParentStack puts the parent activities declared for MainActivity beneath the result
        // intent, so the opened screen has a back stack.
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // The vehicle id is the request code. FLAG_UPDATE_CURRENT replaces the extras of an
        // existing pending intent with the same code, so the latest notification's extras win.
        // Example: vehicle 7 uses request code 7 and notification id 7.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        vehicle.getId().intValue(),
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotificationManager =
                (NotificationManager) context1.getSystemService(Context.NOTIFICATION_SERVICE);

        //a notificação some ao ser tocada.
        Notification noti = mBuilder.build();
        noti.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(vehicle.getId().intValue(), noti);//uma notificação por veículo, identificada pelo ID do veículo.
    }
}
