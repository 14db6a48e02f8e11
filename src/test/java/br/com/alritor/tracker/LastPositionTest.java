/*
 * Drives the last-position screen from the main screen's button. With stored positions it shows
 * the newest one on the map and leaves the history button usable; with none it toasts and hides
 * that button. The map is read as text through mapText, and waitUntil holds the test until the
 * asynchronous load has filled it.
 */
package br.com.alritor.tracker;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.concurrent.Callable;

import br.com.alritor.dao.DB;
import br.com.alritor.dao.TrackingHistory;
import br.com.alritor.dao.TrackingHistoryDao;
import br.com.alritor.dao.Vehicle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LastPositionTest extends MapsTestCase {

    @Test
    public void lastPositionShowsTheNewestPositionAndOpensTheHistory() throws Exception {
        pastFirstRun();
        Vehicle car = vehicle("11987654321", "1234");
        // An older position two days back at (-22, -43) at 10 km/h; the expected map text leaves
        // it out, so only the newest is shown.
        position(car, -22.0, -43.0, 10, daysAgo(2));
        // The reply's "-23 30" and "-46 15" are degrees and minutes, stored as -23.5 and -46.25
        // with the reply's speed of 40.
        reply("11987654321", location("-23 30 -46 15"));
        final MainActivity activity = start();

        activity.findViewById(R.id.btn_view_last_position).performClick();
        idle();
        final GMapsFragment maps = (GMapsFragment) shown(activity);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return mapText(maps, R.id.map).length() > 0;
            }
        });

        // The newest record is found by its latitude because the test does not choose its date, so
        // the expected date and time must be read back.
        TrackingHistory newest = DB.TrackingHistories.queryBuilder()
                .where(TrackingHistoryDao.Properties.Latitude.eq(-23.5)).unique();
        String title = "Latitude: -23.5\nLongitude: -46.25\nData: "
                + new SimpleDateFormat("dd/MM/yyyy").format(newest.getDate())
                + "\nHora: " + new SimpleDateFormat("HH:mm").format(newest.getDate())
                + "\nVelocidade: 40 Km/h\n";
        // The same position block appears twice in the map's text.
        assertEquals(title + title, mapText(maps, R.id.map));
        assertEquals(activity.getString(R.string.internet_error), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btn_history).performClick();
        idle();
        assertTrue(shown(activity) instanceof TrackingHistoryFragment);
    }

    @Test
    public void noStoredPositionToastsAndHidesTheHistoryButton() throws Exception {
        pastFirstRun();
        vehicle("11987654321", "1234");
        final MainActivity activity = start();

        activity.findViewById(R.id.btn_view_last_position).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });

        assertEquals(activity.getString(R.string.null_history), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_history).getVisibility());
        // With no position, the map container holds no text at all.
        assertEquals("", mapText(shown(activity), R.id.map));
    }
}
