/*
 * Exercises two screens by placing their fragments straight into MainActivity's container. The
 * debug screen sends a fixed test command and adds or removes throwaway vehicles. The vehicle
 * tracker screen lists every stored vehicle.
 */
package br.com.alritor.tracker;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import br.com.alritor.dao.DB;
import br.com.alritor.dao.Vehicle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UnopenedScreensTest extends ScheduleTestCase {

    @Test
    public void debugScreenSendsTheTestCommandAndAddsAndRemovesThrowawayVehicles() {
        pastFirstRun();
        MainActivity activity = start();
        Fragment debug = show(activity, DebugFragment.newInstance());

        click(debug, R.id.test_message_button);
        // The test message goes to this number with this command even though no vehicle is stored
        // yet.
        assertEquals("04100000000", lastSms().getDestinationAddress());
        assertEquals("*1234AR", lastSms().getText());

        click(debug, R.id.test_vehicle_button);
        ListView rows = (ListView) debug.getView().findViewById(R.id.list_vehicles);
        assertEquals(1, rows.getAdapter().getCount());
        Vehicle added = DB.Vehicles.loadAll().get(0);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals(added.getName(), ((TextView) row.findViewById(R.id.vehicle_name)).getText().toString());
        assertEquals("04100000000", ((TextView) row.findViewById(R.id.vehicle_phone_number)).getText().toString());
        // Adding a throwaway vehicle also stores one alert number.
        assertEquals(1, DB.AlertNumbers.loadAll().size());

        // Clicking the row removes the vehicle and its alert number together, which leaves both
        // tables empty.
        shadowOf(rows).performItemClick(0);
        idle();
        assertEquals(0, rows.getAdapter().getCount());
        assertTrue(DB.Vehicles.loadAll().isEmpty() && DB.AlertNumbers.loadAll().isEmpty());
    }

    @Test
    public void vehicleTrackerScreenListsEveryVehicle() {
        pastFirstRun();
        tracker("11987650001", "1234", "GT06");
        tracker("11987650002", "1234", "GT06");
        MainActivity activity = start();
        Fragment screen = show(activity, new VehicleTrackerFragment());

        ListView rows = (ListView) screen.getView().findViewById(R.id.list_view_vehicle);
        assertEquals(2, rows.getAdapter().getCount());
        // Row 1 is the second vehicle; its name, Carro 02, comes from the last two digits of its
        // phone, as vehicle() builds it.
        View row = rows.getAdapter().getView(1, null, rows);
        assertEquals("Carro 02", ((TextView) row.findViewById(R.id.text)).getText().toString());
    }
}
