/*
 * Tests automatic tracking periods: per vehicle, a begin and end in minutes after midnight with a
 * weekday mask. Saving checks a period against the vehicle's other periods and arms an on alarm at
 * its begin and an off alarm at its end for each chosen day. Those alarms send AR and DR to the
 * tracker, store the reply in TrackerStatus and re-arm. Editing, deleting, a retry after an
 * unanswered request and vehicles with auto tracking off are covered as well.
 */
package br.com.alritor.tracker;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import br.com.alritor.dao.AutoTrackingSchedule;
import br.com.alritor.dao.DB;
import br.com.alritor.dao.MessagingHistoryDao;
import br.com.alritor.dao.TrackerStatus;
import br.com.alritor.dao.TrackerStatusDao;
import br.com.alritor.dao.Vehicle;
import br.com.alritor.tracker.utils.AutoTrackingScheduleHelper;
import br.com.alritor.trackerlib.formatter.DateFormatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AutoTrackingScheduleTest extends ScheduleTestCase {

    /**
     * Actions of the alarms at a period's start and end; each stored period arms both.
     */
    private static final String ON = "AUTO_TRACKING_SCHEDULE_ON";
    private static final String OFF = "AUTO_TRACKING_SCHEDULE_OFF";
    /**
     * 1425 minutes, 23:45: the end a period gets when saved without one, shown as Fim do dia.
     */
    private static final int END_OF_DAY = 23 * 60 + 45;

    @Test
    public void addWithAPickedBeginArmsOnAndOffAlarmsListsItAndLongPressDeleteDisarms() {
        pastFirstRun();
        Vehicle vehicle = tracker(PHONE, "1234", "GT06");
        MainActivity activity = start();
        // The fragment is shown directly for the vehicle, skipping the screens that lead to it.
        show(activity, new AddAutoTrackingFragment(vehicle));
        click(shown(activity), R.id.btn_add_period);
        Fragment screen = shown(activity);

        pickTime(screen, R.id.btn_recharge_start_hours, 8, 0);
        day(screen, Calendar.MONDAY).performClick();
        click(screen, R.id.btn_save);
        answerDialog(DialogInterface.BUTTON_POSITIVE);

        assertEquals("Salvo com sucesso", dialogMessage());
        assertTrue(DB.Vehicles.load(vehicle.getId()).getAutoTracking());
        // A begin of 08:00 on Monday puts the on alarm at 480 minutes and the off alarm at
        // END_OF_DAY, both on the next Monday.
        assertEquals(Collections.singletonList(next(Calendar.MONDAY, 480)), triggers(ON));
        assertEquals(Collections.singletonList(next(Calendar.MONDAY, END_OF_DAY)), triggers(OFF));
        ListView rows = (ListView) shown(activity).getView().findViewById(R.id.list_view_period);
        // The adapter builds the first row directly so its texts can be read.
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("08:00 - Fim do dia", ((TextView) row.findViewById(R.id.textHours)).getText().toString());
        assertEquals("Seg", ((TextView) row.findViewById(R.id.textDays)).getText().toString().trim());

        // The long press goes through the listener itself, then the delete prompt is confirmed.
        rows.getOnItemLongClickListener().onItemLongClick(rows, row, 0, rows.getAdapter().getItemId(0));
        answerDialog(DialogInterface.BUTTON_POSITIVE);

        assertEquals(0, rows.getAdapter().getCount());
        assertTrue(DB.TrackingSchedules.loadAll().isEmpty());
        // Deleting removes the row, the stored period and both alarms.
        assertTrue(armed(ON).isEmpty() && armed(OFF).isEmpty());
    }

    @Test
    public void tappingARowEditsItInPlaceWithoutOverlappingItselfAndMovesItsAlarms() {
        pastFirstRun();
        Vehicle vehicle = trackedVehicle(PHONE);
        AutoTrackingSchedule morning = store(vehicle, 480, 720, WeekDays.Monday.getValue());
        // scheduleAll arms the alarms of every stored period, here Monday 08:00 to 12:00.
        AutoTrackingScheduleHelper.scheduleAll(context());
        MainActivity activity = start();
        show(activity, new AddAutoTrackingFragment(vehicle));
        shadowOf((ListView) shown(activity).getView().findViewById(R.id.list_view_period)).performItemClick(0);
        idle();
        Fragment screen = shown(activity);
        assertEquals("08:00", text(screen, R.id.edit_text_start_hour).getText().toString());
        assertEquals("12:00", text(screen, R.id.edit_text_end_hour).getText().toString());
        assertTrue(day(screen, Calendar.MONDAY).isChecked());

        // The first click unchecks Monday, the second checks Tuesday.
        day(screen, Calendar.MONDAY).performClick();
        day(screen, Calendar.TUESDAY).performClick();
        click(screen, R.id.btn_save);

        assertEquals("Salvo com sucesso", dialogMessage());
        List<AutoTrackingSchedule> stored = DB.TrackingSchedules.loadAll();
        assertEquals(1, stored.size());
        // The edit updates the same row instead of adding one, and is not refused as overlapping
        // the period it replaces.
        assertEquals(morning.getId(), stored.get(0).getId());
        assertEquals(WeekDays.Tuesday.getValue(), stored.get(0).getWeekdays());
        // Both alarms move from Monday to the next Tuesday at the same times.
        assertEquals(Collections.singletonList(next(Calendar.TUESDAY, 480)), triggers(ON));
        assertEquals(Collections.singletonList(next(Calendar.TUESDAY, 720)), triggers(OFF));
    }

    @Test
    public void saveNeedsADayFillsEmptyEndsAndRefusesReversedTimesAndOverlapsOnASharedDay() {
        pastFirstRun();
        Vehicle vehicle = trackedVehicle(PHONE);
        // The existing period is Monday 480 to 720, 08:00 to 12:00; every refused case below
        // shares Monday with it.
        store(vehicle, 480, 720, WeekDays.Monday.getValue());
        MainActivity activity = start();
        Fragment screen = show(activity, new AutoTrackingScheduleFragment(vehicle));
        EditText begin = text(screen, R.id.edit_text_start_hour);
        EditText end = text(screen, R.id.edit_text_end_hour);

        click(screen, R.id.btn_save);
        assertEquals("Selecione ao menos um dia", dialogMessage());

        day(screen, Calendar.MONDAY).performClick();
        begin.setText("13:00");
        end.setText("12:30");
        click(screen, R.id.btn_save);
        // An end before the begin, 13:00 then 12:30, is refused.
        assertEquals("A hora inicial não pode ser inferior à hora final", dialogMessage());

        String overlap = "Já possui um rastreamento automático que sobrepõe o período.";
        begin.setText("09:00");
        end.setText("10:00");
        click(screen, R.id.btn_save);
        assertEquals(overlap, dialogMessage());
        // An empty begin counts as 0, so 00:00 to 08:30 overlaps 08:00.
        begin.setText("");
        end.setText("08:30");
        click(screen, R.id.btn_save);
        assertEquals(overlap, dialogMessage());
        // An empty end counts as END_OF_DAY, so 11:30 to 23:45 overlaps the period ending at
        // 12:00.
        begin.setText("11:30");
        end.setText("");
        click(screen, R.id.btn_save);
        assertEquals(overlap, dialogMessage());
        assertEquals(1, DB.TrackingSchedules.loadAll().size());

        day(screen, Calendar.MONDAY).performClick();
        day(screen, Calendar.TUESDAY).performClick();
        // On Tuesday alone nothing is shared; with both times empty, end since the previous case,
        // the period runs from 0 to END_OF_DAY.
        begin.setText("");
        click(screen, R.id.btn_save);
        assertEquals("Salvo com sucesso", dialogMessage());
        AutoTrackingSchedule allDay = DB.TrackingSchedules.loadAll().get(1);
        assertEquals(0, allDay.getBeginTime());
        assertEquals(END_OF_DAY, allDay.getEndTime());
    }

    @Test
    public void onAndOffAlarmsSendArAndDrStoreTheStatusAndRearm() throws Exception {
        Vehicle vehicle = trackedVehicle(PHONE);
        store(vehicle, 480, 720, WeekDays.Wednesday.getValue());
        AutoTrackingScheduleHelper.scheduleAll(context());

        // The on alarm sends AR after the 1234 prefix and re-arms for the next Wednesday at 08:00.
        fire(armed(ON).get(0));
        assertEquals("*1234AR", lastSms().getText());
        assertEquals(Collections.singletonList(next(Calendar.WEDNESDAY, 480)), triggers(ON));
        reply(PHONE, "RASTREADOR: ATIVADO\nMSG: OK");
        // The activation reply sets trackingEnabled in the vehicle's TrackerStatus.
        assertTrue(status(vehicle).getTrackingEnabled());

        fire(armed(OFF).get(0));
        assertEquals("*1234DR", lastSms().getText());
        assertEquals(Collections.singletonList(next(Calendar.WEDNESDAY, 720)), triggers(OFF));
        reply(PHONE, "RASTREADOR: DESATIVADO\nMSG: OK");
        assertFalse(status(vehicle).getTrackingEnabled());
        // Answered requests post no notification.
        assertTrue(notifications().getAllNotifications().isEmpty());
    }

    @Test
    public void anUnansweredOnAlarmRetriesOnceThenNotifiesAndAVehicleWithAutoTrackingOffSendsNothing() throws Exception {
        pastFirstRun();
        Vehicle first = trackedVehicle(PHONE);
        Vehicle second = trackedVehicle("11987650002");
        Vehicle untracked = tracker("11987650003", "1234", "GT06");
        for (Vehicle vehicle : Arrays.asList(first, second, untracked)) {
            store(vehicle, 480, 720, WeekDays.Thursday.getValue());
        }
        AutoTrackingScheduleHelper.scheduleAll(context());

        // untracked has auto tracking off: its on alarm sends nothing and is not re-armed.
        fire(armedFor(ON, untracked).get(0));
        assertNull(lastSms());
        assertTrue(armedFor(ON, untracked).isEmpty());

        // With a 500 ms minute no reply arrives in time, so each tracked vehicle's request is
        // retried once before a failure notification is posted.
        DateFormatter.MINUTE_MILLIS = 500;
        fire(armedFor(ON, first).get(0));
        waitUntil(() -> notifications().getAllNotifications().size() == 1);
        fire(armedFor(ON, second).get(0));
        waitUntil(() -> notifications().getAllNotifications().size() == 2);

        // Two AR rows for the first vehicle: the request and its one retry.
        assertEquals(2, DB.MessagingHistories.queryBuilder()
                .where(MessagingHistoryDao.Properties.VehicleId.eq(first.getId()), MessagingHistoryDao.Properties.Command.eq("AR")).count());
        assertEquals("Veículo Carro 01: " + string(R.string.tracking_schedule_activate_fail), text(notification(first)));
        Intent tapped = tap(notification(first));
        // The tap carries the vehicle id under NotificationMessageAutoTracking and opens the main
        // screen.
        assertEquals((long) first.getId(), tapped.getLongExtra("NotificationMessageAutoTracking", 0));
        assertTrue(shown(start(tapped)) instanceof MainFragment);
    }

    /**
     * Creates a vehicle with auto tracking on; periods of a vehicle without it send nothing when
     * their alarm fires.
     */
    private static Vehicle trackedVehicle(String phone) {
        Vehicle vehicle = tracker(phone, "1234", "GT06");
        vehicle.setAutoTracking(true);
        DB.Vehicles.update(vehicle);
        return vehicle;
    }

    /**
     * Inserts a period straight into storage; tests call scheduleAll when they need its alarms
     * armed.
     */
    private static AutoTrackingSchedule store(Vehicle vehicle, int begin, int end, int weekdays) {
        AutoTrackingSchedule schedule = new AutoTrackingSchedule();
        schedule.setBeginTime(begin);
        schedule.setEndTime(end);
        schedule.setWeekdays(weekdays);
        schedule.setVehicle(vehicle);
        DB.TrackingSchedules.insert(schedule);
        return schedule;
    }

    /**
     * Keeps the alarms of the action whose pending intent carries this vehicle's id in the vehicle
     * extra, so each vehicle's alarm can be fired on its own.
     */
    private static List<ShadowAlarmManager.ScheduledAlarm> armedFor(String action, Vehicle vehicle) {
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : armed(action)) {
            if (shadowOf(alarm.operation).getSavedIntent().getLongExtra("vehicle", 0) == vehicle.getId()) found.add(alarm);
        }
        return found;
    }

    /**
     * Clears the cache so the status written by the reply handling is read afresh; unique()
     * returns the vehicle's single row.
     */
    private static TrackerStatus status(Vehicle vehicle) {
        DB.clearCache();
        return DB.TrackerStatus.queryBuilder().where(TrackerStatusDao.Properties.VehicleId.eq(vehicle.getId())).unique();
    }

    private static EditText text(Fragment screen, int id) {
        return (EditText) screen.getView().findViewById(id);
    }

    /**
     * Calendar.SUNDAY, 1, is child 0 of the day row.
     */
    private static ToggleButton day(Fragment screen, int calendarDay) {
        LinearLayout days = (LinearLayout) screen.getView().findViewById(R.id.linear_days_of_week);
        return (ToggleButton) days.getChildAt(calendarDay - 1);
    }
}
