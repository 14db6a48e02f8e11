/*
 * Schedules exact weekly wake-up alarms that broadcast to ScheduleReceive for every enabled
 * weekday of each stored auto testing schedule. scheduleAll reads all schedules and passes each
 * one to schedule. For each of the seven days, schedule first cancels that day's alarm and then,
 * if the day's bit is set, computes the next occurrence and registers a new alarm. cancel removes
 * all seven per-day alarms. Alarms are matched by action, receiver and request code, so
 * cancelExisting, cancel and schedule must build the same intent and code for a given day.
 */
package br.com.alritor.tracker.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import br.com.alritor.dao.AutoTestingSchedule;
import br.com.alritor.dao.DB;
import br.com.alritor.tracker.ScheduleReceive;

import java.util.Calendar;
import java.util.List;

public class AutoTestingScheduleHelper {

    private static final String TAG = AutoTestingScheduleHelper.class.getSimpleName();

    /**
     * Rebuilds the PendingIntent for a given action and request code. Extras are not part of the
     * match, so it finds the alarm set by schedule whatever vehicle, schedule or date that alarm
     * carried.
     */
    static private void cancelExisting(String action, Context context, int requestCode) {
        Intent intent = new Intent(context, ScheduleReceive.class);
        intent.setAction(action);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT) != null)
            am.cancel(PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public static void scheduleAll(Context context) {
        List<AutoTestingSchedule> schedules = DB.TestingSchedules.queryBuilder().list();
        for (AutoTestingSchedule autoTestingSchedule : schedules)
        {
            schedule(autoTestingSchedule, context);
        }
    }

    public static void cancel(AutoTestingSchedule autoTestingSchedule, Context context) {
        for (int j = 0; j < 7; j++) {
            // Uses the enabled-day code for every day, e.g. id 5 gives 5+256, 5+512 and so on up
            // to 5+16384.
            cancelExisting("AUTO_TESTING_SCHEDULE", context, autoTestingSchedule.getId().intValue() + (int) Math.pow(2, j) * 256);
        }
    }

    public static void schedule(AutoTestingSchedule autoTestingSchedule, Context context) {
            /*
            Each auto testing schedule stores its enabled weekdays as a bitmask, one bit per day:
            bit j enables Calendar day of week j + 1 (bit 0 = Sunday ... bit 6 = Saturday).
            The PendingIntent request code is the schedule id plus the day's bit
            (when that day is enabled) multiplied by 256.
             */
        final String action = "AUTO_TESTING_SCHEDULE";
        for (int j = 0; j < 7; j++) {
            int weekDay = j + 1;

            int weekdayId = (int) Math.pow(2, j);
            // Equals id + bit * 256 only when the day is enabled; e.g. id 5 with Tuesday (bit 2,
            // value 4) gives 5 + 4*256 = 1029.
            int requestCode = (autoTestingSchedule.getId().intValue() + ((autoTestingSchedule.getWeekdays() & weekdayId) * 256));
            // Cancelled under the day's enabled code before the enabled check, so rerunning
            // replaces that day's alarm and a day taken out of the schedule loses it.
            cancelExisting(action, context, autoTestingSchedule.getId().intValue() + weekdayId * 256);

            if ((autoTestingSchedule.getWeekdays() & weekdayId) == weekdayId) {
                Calendar c = Calendar.getInstance();
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                // Starts from today's midnight and adds the schedule time in minutes, e.g. 570
                // gives 09:30 today.
                c.add(Calendar.MINUTE, autoTestingSchedule.getTime());

                // Moves to next week when the target weekday is earlier in the week, or is today
                // with the time already reached; e.g. on Wednesday at 10:00, a Wednesday 08:00
                // slot goes to next Wednesday. DAY_OF_WEEK is then set inside that calendar week,
                // whose first day comes from the locale.
                if ((c.get(Calendar.DAY_OF_WEEK) >= weekDay) && !((c.get(Calendar.DAY_OF_WEEK) == weekDay) && (Calendar.getInstance().getTimeInMillis() < c.getTimeInMillis()))) {
                    c.add(Calendar.DAY_OF_MONTH, 7);
                    c.set(Calendar.DAY_OF_WEEK, weekDay);
                } else {
                    c.set(Calendar.DAY_OF_WEEK, weekDay);
                }
                Intent intent = new Intent(context, ScheduleReceive.class);
                intent.setAction(action);
                intent.putExtra("vehicle", autoTestingSchedule.getVehicleId());
                intent.putExtra("testingSchedule", autoTestingSchedule.getId());
                intent.putExtra("date", c.getTime());

                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Log.i(TAG, "Setting auto testing (" + requestCode + ") alarm " + action + " to " + c.getTime());
                // setExact keeps the trigger time on API 19+, where set may be deferred and
                // batched.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) // android ver >= 4.4 (api level >= 19)
                    am.setExact(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                else
                    am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }
    }
}
