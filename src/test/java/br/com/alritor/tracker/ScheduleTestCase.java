/*
 * Base for the schedule tests. Every test runs with the default zone set to UTC and restored
 * afterwards, so computed wall-clock times never cross a daylight saving shift. Alarms are found
 * through Robolectric's shadow AlarmManager by the action of the intent they carry, and fire()
 * delivers one and then idles. The other helpers drive fragments, alert dialogs and time pickers
 * and read posted notifications, while next(), midnight() and soon() compute expected times from
 * the current clock.
 */
package br.com.alritor.tracker;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TimePicker;

import br.com.alritor.dao.Vehicle;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import static org.robolectric.Shadows.shadowOf;

/** Alarms, dialogs, notifications and the clock for the schedule tests. */
abstract class ScheduleTestCase extends TrackerTestCase {

    static final String PHONE = "11987650001";
    static final String STATUS_1 = "VEICULO: DESBLOQUEADO\nRASTREADOR: ATIVADO\nALARME: ATIVADO\nMSG: STATUS";
    static final String STATUS_2 = "CERCA ELETRONICA: ATIVADA\nBATERIA: OK\nN1: 11955554444\nN2:\nN3:\nN4:\nMSG: STATUS";

    /**
     * Holds the default zone in force before the test, which restoreTimeZone puts back.
     */
    private TimeZone zone;

    /** Wall-clock times are checked against a zone with no daylight saving shift. */
    @Before
    public void pinTimeZone() {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(zone);
    }

    static ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Keeps alarms whose pending intent saves an intent with exactly this action; an empty list
     * means none is armed.
     */
    static List<ShadowAlarmManager.ScheduledAlarm> armed(String action) {
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarmManager().getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) found.add(alarm);
        }
        return found;
    }

    /**
     * Gives the trigger times of the matching alarms in ascending order, so assertions do not
     * depend on the order in which the alarms were set.
     */
    static List<Long> triggers(String action) {
        List<Long> times = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : armed(action)) times.add(alarm.getTriggerAtMs());
        Collections.sort(times);
        return times;
    }

    /** The alarm goes off: it leaves the armed list and its intent reaches the manifest receiver. */
    static void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        alarmManager().fireAlarm(alarm);
        idle();
    }

    /** The next moment after now that falls on the Calendar weekday at minutes past midnight. */
    static long next(int weekday, int minutes) {
        Calendar now = Calendar.getInstance();
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, minutes / 60);
        c.set(Calendar.MINUTE, minutes % 60);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        while (c.get(Calendar.DAY_OF_WEEK) != weekday || !c.after(now)) c.add(Calendar.DATE, 1);
        return c.getTimeInMillis();
    }

    static long midnight(int daysFromToday) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // A negative count gives a past midnight; with the zone pinned to UTC, each day is exactly
        // 24 hours.
        c.add(Calendar.DATE, daysFromToday);
        return c.getTimeInMillis();
    }

    static Fragment show(MainActivity activity, Fragment fragment) {
        // Replaces whatever is in R.id.container and adds the change to the back stack, so BACK
        // returns to the previous screen.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment).addToBackStack(null).commit();
        idle();
        return fragment;
    }

    static void click(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
        idle();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String dialogMessage() {
        // String.valueOf turns a missing message into the text "null" instead of throwing.
        return String.valueOf(shadowOf(dialog()).getMessage());
    }


    static Notification notification(Vehicle vehicle) {
        // Looks up the notification posted under the vehicle's id converted to an int.
        return notifications().getNotification(vehicle.getId().intValue());
    }

    /** Sets the time in the picker the button opens. */
    static void pickTime(Fragment screen, int button, int hour, int minute) {
        click(screen, button);
        // The dialog the button opens must have a TimePicker as its view, or this cast fails.
        TimePicker picker = (TimePicker) shadowOf(dialog()).getView();
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
    }

    static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The intent that opens when the notification is tapped. */
    static Intent tap(Notification n) {
        Intent[] intents = shadowOf(n.contentIntent).getSavedIntents();
        // A pending intent can carry several intents; the last one saved is taken as the screen
        // that opens.
        return intents[intents.length - 1];
    }

    /** A time of day a little ahead of now, or midnight (already gone) late in the evening. */
    static int soon() {
        Calendar now = Calendar.getInstance();
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + 2;
        // Returns two minutes past the current minute. For example, 14:30 gives 872 (14:32) and
        // 23:57 gives 1439. From 23:58 on the sum reaches 1440, so the result wraps to 0, which is
        // already past today.
        return minutes < 24 * 60 ? minutes : 0;
    }

}
