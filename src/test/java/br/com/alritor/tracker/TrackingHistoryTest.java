/*
 * Checks the tracking history screen, which picks one vehicle's stored positions either for a day
 * between two times or for a period counted back from now, and lists them on a map screen. The
 * tests fill the form through the real date and time picker dialogs, press View, and compare the
 * text the map fragment gives for its map view. They also check the toasts the form shows for
 * incomplete or reversed ranges. The last test builds the map fragment directly from range
 * strings, so the range's edge rules are checked without the form.
 */
package br.com.alritor.tracker;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import br.com.alritor.dao.DB;
import br.com.alritor.dao.TrackingHistory;
import br.com.alritor.dao.TrackingHistoryDao;
import br.com.alritor.dao.Vehicle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TrackingHistoryTest extends MapsTestCase {

    @Test
    public void aDayBetweenTwoTimesShowsThePositionsStoredThen() throws Exception {
        // A second vehicle's position inside the same window shows that only the chosen vehicle's
        // rows are read.
        Vehicle other = vehicle("11912345678", "1234");
        position(other, -22.0, -43.0, 90, date(2026, 3, 10, 9, 0, 0));
        Vehicle car = vehicle("11987654321", "1234");
        position(car, -23.0, -46.0, 20, date(2026, 3, 10, 8, 0, 0));
        position(car, -23.1, -46.1, 35, date(2026, 3, 10, 9, 30, 0));
        // This row is past the 10:00 end and is left out, while the 8:00 row sits on the start and
        // is kept.
        position(car, -23.2, -46.2, 50, date(2026, 3, 10, 11, 0, 0));
        TrackingHistoryFragment history = openHistory(1);

        pickDate(history, 2026, 3, 10);
        pickTime(history, R.id.txt_edit_start_history, 8, 0);
        pickTime(history, R.id.txt_edit_end_history, 10, 0);
        // Clicked directly, without click's visibility check; idle then lets the fragment switch
        // happen.
        history.getView().findViewById(R.id.btn_view).performClick();
        idle();

        Fragment map = shown(history.getActivity());
        assertTrue(map instanceof TrackingHistoryGMapsFragment);
        assertEquals("10/03/2026 08:00 - 20 Km/h\n10/03/2026 09:30 - 35 Km/h\n",
                mapText(map, R.id.map_tracking_history));
    }

    @Test
    public void aPeriodShowsThePositionsSinceThenUpToNow() throws Exception {
        Vehicle car = vehicle("11987654321", "1234");
        // The row from sixteen days back is left out and the one from eight days back is kept, so
        // spinner entry 1 reaches further back than eight days but not sixteen.
        position(car, -23.0, -46.0, 20, daysAgo(16));
        Date eightDaysAgo = daysAgo(8);
        position(car, -23.1, -46.1, 35, eightDaysAgo);
        // A tracker reply adds a position stamped on arrival; its latitude, -23 30, is stored as
        // -23.5, as the query below relies on.
        reply("11987654321", location("-23 30 -46 15"));
        TrackingHistoryFragment history = openHistory(0);

        history.getView().findViewById(R.id.radio_btn_period).performClick();
        ((Spinner) history.getView().findViewById(R.id.spn_period)).setSelection(1);
        idle();
        history.getView().findViewById(R.id.btn_view).performClick();
        idle();

        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        // This row's time is set on arrival, so it is found by latitude to build the expected
        // line.
        TrackingHistory now = DB.TrackingHistories.queryBuilder()
                .where(TrackingHistoryDao.Properties.Latitude.eq(-23.5)).unique();
        assertEquals(format.format(eightDaysAgo) + " - 35 Km/h\n" + format.format(now.getDate()) + " - 40 Km/h\n",
                mapText(shown(history.getActivity()), R.id.map_tracking_history));
    }

    @Test
    public void aDayRangeNeedsAllThreeFieldsAndTheStartBeforeTheEnd() throws Exception {
        Vehicle car = vehicle("11987654321", "1234");
        position(car, -23.0, -46.0, 20, date(2026, 3, 10, 8, 0, 0));
        TrackingHistoryFragment history = openHistory(0);

        pickDate(history, 2026, 3, 10);
        pickTime(history, R.id.txt_edit_start_history, 10, 0);
        // With the end time still empty, View only shows the testing_time_null toast.
        history.getView().findViewById(R.id.btn_view).performClick();
        idle();
        assertEquals(history.getString(R.string.testing_time_null), ShadowToast.getTextOfLatestToast());

        // An end of 9:59, before the 10:00 start, gives the testing_time toast, and the form stays
        // on screen.
        pickTime(history, R.id.txt_edit_end_history, 9, 59);
        history.getView().findViewById(R.id.btn_view).performClick();
        idle();
        assertEquals(history.getString(R.string.testing_time), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(history.getActivity()) instanceof TrackingHistoryFragment);
    }

    @Test
    public void theRangeHoldsBothEndsAndTheWholeEndMinute() throws Exception {
        Vehicle car = vehicle("11987654321", "1234");
        Vehicle other = vehicle("11912345678", "1234");
        // The rows surround each end: 7:59:59 just before the start, 8:00:00 on it, 10:00:59 in
        // the last second of the end minute and 10:01:00 just after it, plus a next-day row and
        // another vehicle's row.
        position(car, -23.0, -46.0, 1, date(2026, 3, 10, 7, 59, 59));
        position(car, -23.0, -46.0, 2, date(2026, 3, 10, 8, 0, 0));
        position(car, -23.0, -46.0, 3, date(2026, 3, 10, 10, 0, 59));
        position(car, -23.0, -46.0, 4, date(2026, 3, 10, 10, 1, 0));
        position(car, -23.0, -46.0, 5, date(2026, 3, 11, 9, 0, 0));
        position(other, -23.0, -46.0, 6, date(2026, 3, 10, 9, 0, 0));
        pastFirstRun();
        MainActivity activity = start();

        Fragment map = showHistoryMap(activity, car, false, "10/03/26", "08:00", "10:00");
        // Only the 8:00:00 and 10:00:59 rows are listed, so the start is inclusive and the end
        // minute counts whole.
        assertEquals("10/03/2026 08:00 - 2 Km/h\n10/03/2026 10:00 - 3 Km/h\n",
                mapText(map, R.id.map_tracking_history));

        // Period mode takes two date-time strings. A range from 10:02 to 08:59 the next day falls
        // between the 10:01 row and the next-day 9:00 row, so nothing matches and the null_history
        // toast appears.
        map = showHistoryMap(activity, car, true, "10/03/26 10:02", "11/03/26 08:59");
        assertEquals("", mapText(map, R.id.map_tracking_history));
        assertEquals(activity.getString(R.string.null_history), ShadowToast.getTextOfLatestToast());
    }

    private static Fragment showHistoryMap(MainActivity activity, Vehicle vehicle, boolean period, String... range) {
        // Day mode passes date, start and end; period mode passes start and end date-times, as the
        // two calls above show.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container,
                new TrackingHistoryGMapsFragment(vehicle, new ArrayList<>(Arrays.asList(range)), period)).commit();
        idle();
        return shown(activity);
    }

    private static void pickDate(Fragment history, int year, int month, int day) {
        history.getView().findViewById(R.id.txt_edit_date).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based while callers pass 1 to 12, hence month - 1.
        dialog.updateDate(year, month - 1, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void pickTime(Fragment history, int field, int hour, int minute) {
        history.getView().findViewById(field).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The chosen time is confirmed with the positive button, as a user would, before the
        // looper is idled.
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
