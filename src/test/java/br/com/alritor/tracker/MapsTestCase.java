/*
 * Holds the steps the map screens' tests share. openHistory walks from the main screen through
 * last position to the history screen, and mapText and tapMap read and tap the views inside a map
 * container. location, position, daysAgo and date build tracker replies, stored positions and
 * times. mapText works on any fragment whose view holds the given container id.
 */
package br.com.alritor.tracker;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;

import br.com.alritor.dao.DB;
import br.com.alritor.dao.TrackingHistory;
import br.com.alritor.dao.Vehicle;

/** Helpers of the map screens' tests: reading and tapping the maps stand-in's plain view. */
abstract class MapsTestCase extends TrackerTestCase {

    /** Main screen, vehicle at this spinner position → last position → history (needs a position). */
    TrackingHistoryFragment openHistory(int vehicleInSpinner) throws Exception {
        pastFirstRun();
        final MainActivity activity = start();
        ((Spinner) activity.findViewById(R.id.spn_vehicle)).setSelection(vehicleInSpinner);
        idle();
        activity.findViewById(R.id.btn_view_last_position).performClick();
        // The history button becomes visible only once a position is loaded, so a vehicle with
        // none never gets past this wait.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.btn_history).getVisibility() == View.VISIBLE;
            }
        });
        activity.findViewById(R.id.btn_history).performClick();
        idle();
        return (TrackingHistoryFragment) shown(activity);
    }

    /** The text on the map that the fragment holds in the container with this id. */
    static String mapText(Fragment fragment, int mapId) {
        return text(fragment.getView().findViewById(mapId));
    }

    /**
     * Clicks the first child of the map container, then idles so the resulting dialog or change is
     * in place.
     */
    static void tapMap(Fragment fragment, int mapId) {
        ((ViewGroup) fragment.getView().findViewById(mapId)).getChildAt(0).performClick();
        idle();
    }

    private static String text(View view) {
        // Each TextView gives its text plus a line break, groups join their children in order, and
        // any other view gives "". For example, two TextViews "a" and "b" read as "a\nb\n".
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) text.append(text(group.getChildAt(i)));
        }
        return text.toString();
    }

    /** The tracker's location reply (legacy labels): degrees and minutes, at 40 km/h. */
    static String location(String degreesAndMinutes) {
        // For example, location("-23 30 -46 15") builds a reply whose position the tests expect to
        // be stored as -23.5, -46.25.
        return "MSG:\nLOCALIZACAO DO VEICULO: " + degreesAndMinutes + "\nSATELITES EM USO: 5\nVELOCIDADE: 40\n";
    }

    static void position(Vehicle vehicle, double lat, double lng, float speed, Date date) {
        DB.TrackingHistories.insert(new TrackingHistory(null, lat, lng, speed, date, vehicle.getId()));
    }

    /** A date within the month that a reply's clean-up (DataCollector) keeps. */
    static Date daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -days);
        // Seconds and milliseconds are zeroed, so the time falls on a whole minute.
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    static Date date(int year, int month, int day, int hour, int minute, int second) {
        Calendar c = Calendar.getInstance();
        // clear() runs first so no field, milliseconds included, keeps the current time. The month
        // here is 1-based and is converted to Calendar's 0-based field, so month 1 becomes 0.
        c.clear();
        c.set(year, month - 1, day, hour, minute, second);
        return c.getTime();
    }
}
