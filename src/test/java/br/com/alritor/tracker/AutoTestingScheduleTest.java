/*
 * Tests a vehicle's automatic test schedule: the screens that create, edit and delete it, the
 * exact alarms it arms and the status request those alarms or the try-now button send. A schedule
 * is a time in minutes after midnight plus a mask of WeekDays bits; saving arms one alarm at the
 * next occurrence of each chosen day. Firing one sends the request, retries once after a timeout
 * and stores the two-part reply as tracker status and alert numbers. Vehicles whose last scheduled
 * test sent nothing are listed as well.
 */
package br.com.alritor.tracker;

import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import br.com.alritor.dao.AlertNumber;
import br.com.alritor.dao.AlertNumberDao;
import br.com.alritor.dao.AutoTestingSchedule;
import br.com.alritor.dao.DB;
import br.com.alritor.dao.MessagingHistory;
import br.com.alritor.dao.MessagingHistoryDao;
import br.com.alritor.dao.TrackerStatus;
import br.com.alritor.dao.TrackerStatusDao;
import br.com.alritor.dao.Vehicle;
import br.com.alritor.tracker.utils.AutoTestingScheduleHelper;
import br.com.alritor.trackerlib.formatter.DateFormatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AutoTestingScheduleTest extends ScheduleTestCase {

    /**
     * Alarms of this schedule are looked up by this action.
     */
    private static final String ACTION = "AUTO_TESTING_SCHEDULE";

    @Test
    public void vehicleScreenSavesTimeAndDaysArmsOneExactAlarmPerDayAndEnablesAutoTesting() {
        pastFirstRun();
        Vehicle vehicle = tracker(PHONE, "1234", "GT06");
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_register_vehicle);
        idle();
        // No test has run yet, so the row shows the test status and its tap opens the schedule.
        shadowOf((ListView) shown(activity).getView().findViewById(R.id.list_view_vehicle)).performItemClick(0);
        idle();
        Fragment screen = shown(activity);

        pickTime(screen, R.id.btn_recharge_hours, 7, 45);
        day(screen, Calendar.MONDAY).performClick();
        day(screen, Calendar.WEDNESDAY).performClick();
        click(screen, R.id.btn_save);
        answerDialog(DialogInterface.BUTTON_POSITIVE);

        AutoTestingSchedule stored = AutoTestingSchedule.getByVehicle(vehicle.getId());
        // Time is stored as minutes after midnight: 07:45 is 7 * 60 + 45 = 465.
        assertEquals(7 * 60 + 45, stored.getTime());
        // Each chosen day adds its own WeekDays bit to the mask.
        assertEquals(WeekDays.Monday.getValue() | WeekDays.Wednesday.getValue(), stored.getWeekdays());
        assertTrue(DB.Vehicles.load(vehicle.getId()).getAutoTesting());
        // Two days give two alarms, at 465 minutes on the next Monday and the next Wednesday,
        // compared in ascending order.
        assertEquals(sorted(next(Calendar.MONDAY, 465), next(Calendar.WEDNESDAY, 465)), triggers(ACTION));
        for (ShadowAlarmManager.ScheduledAlarm alarm : armed(ACTION)) {
            // Every alarm is armed exact, with no delivery window.
            assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        }
        assertTrue(shown(activity) instanceof RegisterVehicleFragment);
        // Saving returns to the vehicle screen with auto testing switched on.
        assertTrue(((ToggleButton) shown(activity).getView().findViewById(R.id.tb_auto_testing)).isChecked());
    }

    @Test
    public void notificationExtraShowsTheScheduleOneEmptyFieldPromptsBothEmptyDeletesAndDisarms() {
        pastFirstRun();
        Vehicle vehicle = tracker(PHONE, "1234", "GT06");
        AutoTestingScheduleHelper.schedule(store(vehicle, 465, WeekDays.Monday.getValue() | WeekDays.Friday.getValue()), context());
        MainActivity activity = start(new Intent(context(), MainActivity.class)
                .putExtra("NotificationMessageAutoTesting", vehicle.getId()));
        Fragment screen = shown(activity);
        EditText hours = (EditText) screen.getView().findViewById(R.id.hours);
        // The stored 465 comes back as 07:45, and the Monday and Friday bits as checked days.
        assertEquals("07:45", hours.getText().toString());
        assertTrue(day(screen, Calendar.MONDAY).isChecked() && day(screen, Calendar.FRIDAY).isChecked());

        hours.setText("");
        // Days without an hour are refused.
        click(screen, R.id.btn_save);
        assertEquals("Selecione uma hora", dialogMessage());

        click(screen, R.id.btn_clear);
        hours.setText("08:00");
        click(screen, R.id.btn_save);
        assertEquals("Selecione ao menos um dia", dialogMessage());
        // A refused save leaves both alarms armed.
        assertEquals(2, armed(ACTION).size());

        hours.setText("");
        click(screen, R.id.btn_save);
        // With both hour and days empty, saving deletes the schedule and removes its alarms.
        assertEquals("Apagado com sucesso", dialogMessage());
        assertNull(AutoTestingSchedule.getByVehicle(vehicle.getId()));
        assertTrue(armed(ACTION).isEmpty());
    }

    @Test
    public void tryNowRetriesOnceAfterATimeoutAndStoresStatusAndAlertNumbersOnceBothRepliesArrive() throws Exception {
        pastFirstRun();
        Vehicle vehicle = tracker(PHONE, "1234", "GT06");
        DB.AlertNumbers.insert(new AlertNumber(null, 1, "11911112222", vehicle.getId()));
        DB.AlertNumbers.insert(new AlertNumber(null, 2, "11922223333", vehicle.getId()));
        MainActivity activity = start(new Intent(context(), MainActivity.class)
                .putExtra("NotificationMessageAutoTesting", vehicle.getId()));

        // The short minute is in force only around the click, so the first wait expires quickly
        // and the request is sent again; the normal minute is restored before the retry, which
        // then waits for the replies below.
        DateFormatter.MINUTE_MILLIS = 500;
        click(shown(activity), R.id.btn_try_now);
        DateFormatter.MINUTE_MILLIS = 60 * DateFormatter.SECOND_MILLIS;
        final ShadowSmsManager.TextSmsParams first = lastSms();
        assertEquals("*1234RS", first.getText());
        // The retry has the same text, so a new SMS is told apart by a different params object,
        // not by its text.
        waitUntil(() -> {
            idle();
            return lastSms() != first;
        });
        assertEquals("*1234RS", lastSms().getText());

        reply(PHONE, STATUS_1);
        // The status reply comes in two parts; the success dialog appears only after both.
        assertNotEquals(string(R.string.testing_schedule_ok), dialogMessage());
        reply(PHONE, STATUS_2);

        assertEquals(string(R.string.testing_schedule_ok), dialogMessage());
        TrackerStatus status = DB.TrackerStatus.queryBuilder()
                .where(TrackerStatusDao.Properties.VehicleId.eq(vehicle.getId())).unique();
        assertTrue(status.getTrackingEnabled() && status.getFenceEnabled() && !status.getVehicleBlocked());
        assertEquals("OK", status.getBatteryStatus());
        // The two numbers stored beforehand are replaced by the single one the reply reports, at
        // position 1.
        assertEquals(Collections.singletonList("1:11955554444"), alertNumbers(vehicle));
    }

    @Test
    public void vehiclesWhoseLastScheduledTestSentNothingAreListed() {
        // Noon here, so that a test at 13:00 today is still to come.
        long minutesToday = System.currentTimeMillis() / 60000 % (24 * 60);
        // The offset moves local time to noon: at 09:30 UTC minutesToday is 570 and the offset 150
        // minutes, giving 12:00.
        TimeZone.setDefault(new SimpleTimeZone((int) (12 * 60 - minutesToday) * 60000, "noon"));
        // DAY_OF_WEEK counts from Sunday = 1, so subtracting 1 maps Sunday to the first WeekDays
        // value.
        int today = WeekDays.values()[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1].getValue();
        Vehicle ran = tracker(PHONE, "1234", "GT06");
        Vehicle missed = tracker("11987650002", "1234", "GT06");
        for (Vehicle v : new Vehicle[]{ran, missed}) store(v, 13 * 60, today);
        // The last test was a week ago at 13:00.
        sent(ran, midnight(-6));
        // missed sends twelve hours before ran, which puts it an hour before last week's 13:00
        // test while ran's send comes after it; only missed is listed.
        sent(missed, midnight(-6) - 3600000L * 12);

        assertEquals(Collections.singletonList(missed), TestingSchedule.getVehiclesTestingSchedule());
    }

    /**
     * Writes the history row that a sent RS command leaves, dated at the given time.
     */
    private static void sent(Vehicle vehicle, long when) {
        MessagingHistory mh = new MessagingHistory();
        mh.setCommand("RS");
        mh.setSendDate(new Date(when));
        mh.setVehicle(vehicle);
        DB.MessagingHistories.insert(mh);
    }

    @Test
    public void tryNowReportsFailureWhenTheRetryTimesOutToo() throws Exception {
        pastFirstRun();
        Vehicle vehicle = tracker(PHONE, "1234", "GT06");
        MainActivity activity = start(new Intent(context(), MainActivity.class)
                .putExtra("NotificationMessageAutoTesting", vehicle.getId()));

        DateFormatter.MINUTE_MILLIS = 500;
        click(shown(activity), R.id.btn_try_now);
        waitUntil(() -> {
            idle();
            return string(R.string.testing_schedule_fail).equals(dialogMessage());
        });
        // Both attempts time out, so two RS rows exist, the request and its one retry, and the
        // failure dialog shows.
        assertEquals(2, DB.MessagingHistories.queryBuilder()
                .where(MessagingHistoryDao.Properties.VehicleId.eq(vehicle.getId())).count());
    }

    @Test
    public void firedAlarmRunsTheTestRearmsAndNotifiesWithATapThatOpensTheSchedule() throws Exception {
        pastFirstRun();
        Vehicle vehicle = tracker(PHONE, "1234", "GT06");
        vehicle.setAutoTesting(true);
        DB.Vehicles.update(vehicle);
        DB.AlertNumbers.insert(new AlertNumber(null, 1, "11911112222", vehicle.getId()));
        // 600 minutes is 10:00, on Tuesdays only.
        AutoTestingScheduleHelper.schedule(store(vehicle, 600, WeekDays.Tuesday.getValue()), context());

        fire(armed(ACTION).get(0));

        assertEquals("*1234RS", lastSms().getText());
        // Firing sends the request and re-arms the next Tuesday at 10:00.
        assertEquals(Collections.singletonList(next(Calendar.TUESDAY, 600)), triggers(ACTION));
        reply(PHONE, STATUS_1);
        // No notification is posted before the second part of the reply.
        assertNull(notification(vehicle));
        reply(PHONE, STATUS_2);
        Notification result = notification(vehicle);
        assertTrue(text(result).endsWith(string(R.string.testing_schedule_ok)));
        assertEquals(Collections.singletonList("1:11955554444"), alertNumbers(vehicle));

        // Tapping the result notification opens the schedule screen.
        MainActivity activity = start(tap(result));
        assertTrue(shown(activity) instanceof AutoTestingScheduleFragment);
    }

    @Test
    public void eachWeekdayBitArmsItsNextDateAndADroppedDayIsDisarmed() {
        Vehicle vehicle = tracker(PHONE, "1234", "GT06");
        int time = soon();
        // 127 has the seven low bits set, one per weekday, so seven alarms are expected.
        AutoTestingSchedule test = store(vehicle, time, 127);

        AutoTestingScheduleHelper.schedule(test, context());
        List<Long> expected = new ArrayList<>();
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) expected.add(next(day, time));
        assertEquals(sorted(expected.toArray(new Long[0])), triggers(ACTION));

        // Rescheduling with Saturday only leaves only Saturday's alarm; the other six are removed.
        test.setWeekdays(WeekDays.Saturday.getValue());
        AutoTestingScheduleHelper.schedule(test, context());
        assertEquals(Collections.singletonList(next(Calendar.SATURDAY, time)), triggers(ACTION));
    }

    /**
     * Saves a schedule for the vehicle with a time in minutes after midnight and a weekday mask,
     * and returns it for arming or editing.
     */
    private static AutoTestingSchedule store(Vehicle vehicle, int time, int weekdays) {
        AutoTestingSchedule test = new AutoTestingSchedule();
        test.setTime(time);
        test.setWeekdays(weekdays);
        test.setCreated(new Date());
        test.setVehicle(vehicle);
        test.save();
        return test;
    }

    /**
     * Day toggles sit in linear_days_of_week in Calendar order, so Calendar.SUNDAY, 1, is child 0.
     */
    private static ToggleButton day(Fragment screen, int calendarDay) {
        LinearLayout days = (LinearLayout) screen.getView().findViewById(R.id.linear_days_of_week);
        return (ToggleButton) days.getChildAt(calendarDay - 1);
    }

    /**
     * Lists the stored alert numbers as position:phone in ascending position, so a whole set
     * compares as one list.
     */
    private static List<String> alertNumbers(Vehicle vehicle) {
        List<String> numbers = new ArrayList<>();
        for (AlertNumber n : DB.AlertNumbers.queryBuilder().where(AlertNumberDao.Properties.VehicleId.eq(vehicle.getId()))
                .orderAsc(AlertNumberDao.Properties.Position).list()) {
            numbers.add(n.getPosition() + ":" + n.getPhoneNumber());
        }
        return numbers;
    }

    /**
     * Returns the expected trigger times in ascending order for comparison with triggers().
     */
    private static List<Long> sorted(Long... times) {
        List<Long> list = new ArrayList<>(Arrays.asList(times));
        Collections.sort(list);
        return list;
    }
}
