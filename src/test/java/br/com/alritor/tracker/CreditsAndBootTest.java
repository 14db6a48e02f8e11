/*
 * Tests the daily credit-expiry check and the boot receiver. The check posts one notification per
 * vehicle whose recharge expiration is three calendar days away or less, past dates included, and
 * re-arms itself for the next midnight. A boot broadcast re-arms every stored schedule and that
 * check.
 */
package br.com.alritor.tracker;

import android.app.Notification;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;

import java.util.Collections;
import java.util.Date;

import br.com.alritor.dao.AutoTestingSchedule;
import br.com.alritor.dao.AutoTrackingSchedule;
import br.com.alritor.dao.DB;
import br.com.alritor.dao.Vehicle;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CreditsAndBootTest extends ScheduleTestCase {

    private static final String CREDITS = "AUTO_CHECK_CREDITS";

    @Test
    public void dailyAlarmWarnsOfExpiringCreditsRearmsAtMidnightAndEachTapOpensItsVehicle() {
        pastFirstRun();
        Vehicle first = expiring("11987650001", 2);
        Vehicle second = expiring("11987650002", 1);
        // The single armed check is then fired by hand.
        CheckCreditsSchedule.scheduleNextCheck(1, context());

        fire(armed(CREDITS).get(0));

        // After firing, the check is re-armed for the next midnight.
        assertEquals(Collections.singletonList(midnight(1)), triggers(CREDITS));
        Notification warning = notification(first);
        assertTrue(text(warning).endsWith("Os créditos do veículo Carro 01 vencerão dentro de 2 dias."));
        assertTrue(notification(second) != null);
        // Tapping the first vehicle's warning opens its registration screen with its name filled
        // in.
        MainActivity activity = start(tap(warning));
        assertTrue(shown(activity) instanceof RegisterVehicleFragment);
        assertEquals("Carro 01", ((EditText) shown(activity).getView().findViewById(R.id.et_device_name)).getText().toString());
    }

    @Test
    public void creditsWarnAtThreeCalendarDaysOrLessOnTheDayAndAfterIt() {
        Vehicle three = expiring("11987650003", 3);
        Vehicle four = expiring("11987650004", 4);
        Vehicle one = expiring("11987650011", 1);
        Vehicle today = expiring("11987650010", 0);
        Vehicle past = expiring("11987650015", -5);
        Vehicle unknown = tracker("11987650020", "1234", "GT06");

        // One run covers every case: 3 and 1 days warn, 1 in the singular, 0 warns as today and -5
        // as already expired, while 4 days and a vehicle never given a date get nothing.
        CheckCreditsSchedule.checkCredits(context());

        assertTrue(text(notification(three)).endsWith("vencerão dentro de 3 dias."));
        assertTrue(text(notification(one)).endsWith("vencerão dentro de 1 dia."));
        assertTrue(text(notification(today)).contains("Carro 10 vencem hoje."));
        assertTrue(text(notification(past)).contains("Carro 15 venceram."));
        assertNull(notification(four));
        assertNull(notification(unknown));
        // Running the check directly also arms the next one at midnight.
        assertEquals(Collections.singletonList(midnight(1)), triggers(CREDITS));
    }

    @Test
    public void bootCompletedRearmsEveryScheduleAndTheCreditCheck() {
        Vehicle vehicle = expiring(PHONE, 10);
        AutoTestingSchedule test = new AutoTestingSchedule();
        test.setTime(465);
        test.setWeekdays(WeekDays.Monday.getValue());
        test.setCreated(new Date());
        test.setVehicle(vehicle);
        test.save();
        DB.TrackingSchedules.insert(new AutoTrackingSchedule(null, 480, 720, WeekDays.Friday.getValue(), vehicle.getId()));

        // The broadcast re-arms each schedule at its next occurrence and posts nothing, since
        // credits are ten days away.
        context().sendBroadcast(new Intent("android.intent.action.BOOT_COMPLETED"));
        idle();

        assertEquals(Collections.singletonList(next(Calendar.MONDAY, 465)), triggers("AUTO_TESTING_SCHEDULE"));
        assertEquals(Collections.singletonList(next(Calendar.FRIDAY, 480)), triggers("AUTO_TRACKING_SCHEDULE_ON"));
        assertEquals(Collections.singletonList(next(Calendar.FRIDAY, 720)), triggers("AUTO_TRACKING_SCHEDULE_OFF"));
        assertEquals(Collections.singletonList(midnight(1)), triggers(CREDITS));
        assertTrue(notifications().getAllNotifications().isEmpty());
    }

    /**
     * Sets the recharge expiration to midnight daysFromToday days away; negative values lie in the
     * past.
     */
    private static Vehicle expiring(String phone, int daysFromToday) {
        Vehicle vehicle = tracker(phone, "1234", "GT06");
        vehicle.setRechargeExpiration(new Date(midnight(daysFromToday)));
        DB.Vehicles.update(vehicle);
        return vehicle;
    }
}
