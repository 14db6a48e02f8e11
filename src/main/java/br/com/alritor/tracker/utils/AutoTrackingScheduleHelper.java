/*
 * Schedules exact weekly wake-up alarms that broadcast to ScheduleReceive to start and stop each
 * stored auto tracking schedule on its enabled weekdays. scheduleAll runs schedule twice per
 * schedule: once for the begin time under the ON action and once for the end time under the OFF
 * action. For each day, schedule cancels that day's existing alarm and registers a new one only
 * when the day's bit is set. ON and OFF alarms share a request code and are told apart by action.
 * cancel removes both actions for each day.
 */
package br.com.alritor.tracker.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import br.com.alritor.dao.AutoTrackingSchedule;
import br.com.alritor.dao.DB;
import br.com.alritor.tracker.ScheduleReceive;

import java.util.Calendar;
import java.util.List;

public class AutoTrackingScheduleHelper {

    private static final String TAG = AutoTrackingScheduleHelper.class.getSimpleName();

    /**
     * Finds a pending alarm by receiver, action and request code; intent extras play no part in
     * that match.
     */
    static private void cancelExisting(String action, Context context, int requestCode) {
        Intent intent = new Intent(context, ScheduleReceive.class);
        intent.setAction(action);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT) != null)
            am.cancel(PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public static void scheduleAll(Context context) {
        List<AutoTrackingSchedule> schedules = DB.TrackingSchedules.queryBuilder().list();
        for (AutoTrackingSchedule autoTrackingSchedule : schedules)
        {
            schedule(autoTrackingSchedule, context, true);
            schedule(autoTrackingSchedule, context, false);
        }
    }

    public static void cancel(AutoTrackingSchedule autoTrackingSchedule, Context context) {
        for (int j = 0; j < 7; j++) {
            int weekdayId = (int) Math.pow(2, j);
            // Masks with the current weekdays, so an enabled day yields id + bit*256 and a
            // disabled day yields the bare id; e.g. id 3 with Monday (bit 1, value 2) enabled
            // gives 3 + 512 = 515.
            int requestCode = (autoTrackingSchedule.getId().intValue() + ((autoTrackingSchedule.getWeekdays() & weekdayId) * 256));
            cancelExisting("AUTO_TRACKING_SCHEDULE_ON", context, requestCode);
            cancelExisting("AUTO_TRACKING_SCHEDULE_OFF", context, requestCode);
        }
    }

    public static void schedule(AutoTrackingSchedule autoTrackingSchedule, Context context, boolean begin) {
            /*
            Each auto tracking schedule stores its enabled weekdays as a bitmask, one bit per day:
            bit j enables Calendar day of week j + 1 (bit 0 = Sunday ... bit 6 = Saturday).
            The PendingIntent request code is the schedule id plus the day's bit
            (when that day is enabled) multiplied by 256; ON and OFF alarms differ by action.
             */
        final String action = "AUTO_TRACKING_SCHEDULE_" + (begin ? "ON" : "OFF");
        for (int j = 0; j < 7; j++) {
            int weekDay = j + 1;

            int weekdayId = (int) Math.pow(2, j);
            // Used only for the alarm and the log, and equals the cancelled code when the day is
            // enabled.
            int requestCode = (autoTrackingSchedule.getId().intValue() + ((autoTrackingSchedule.getWeekdays() & weekdayId) * 256));
            // Cancelled under the day's enabled code, so a day taken out of the schedule loses
            // its alarm.
            cancelExisting(action, context, autoTrackingSchedule.getId().intValue() + weekdayId * 256);

            if ((autoTrackingSchedule.getWeekdays() & weekdayId) == weekdayId) {
                Calendar c = Calendar.getInstance();
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                // Minutes from midnight today, chosen by begin; e.g. begin 480 and end 1080 give
                // 08:00 for ON and 18:00 for OFF.
                c.add(Calendar.MINUTE, (begin ? autoTrackingSchedule.getBeginTime() : autoTrackingSchedule.getEndTime()));

                // A weekday earlier in the week, or today with the time already reached, moves
                // seven days ahead before the weekday is set; e.g. at Friday 20:00, a Friday 18:00
                // OFF alarm targets next Friday.
                if ((c.get(Calendar.DAY_OF_WEEK) >= weekDay) && !((c.get(Calendar.DAY_OF_WEEK) == weekDay) && (Calendar.getInstance().getTimeInMillis() < c.getTimeInMillis()))) {
                    c.add(Calendar.DAY_OF_MONTH, 7);
                    c.set(Calendar.DAY_OF_WEEK, weekDay);
                } else {
                    c.set(Calendar.DAY_OF_WEEK, weekDay);
                }
                Intent intent = new Intent(context, ScheduleReceive.class);
                intent.setAction(action);
                intent.putExtra("vehicle", autoTrackingSchedule.getVehicleId());
                // ScheduleReceive gets the vehicle, the schedule id under trackingSchedule and the
                // target Date as a serializable extra.
                intent.putExtra("trackingSchedule", autoTrackingSchedule.getId());
                intent.putExtra("date", c.getTime());

                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Log.i(TAG, "Setting auto tracking (" + requestCode + ") alarm " + action + " to " + c.getTime());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) // android ver >= 4.4 (api level >= 19)
                    am.setExact(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                else
                    am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }
    }
}
