/*
 * Tests the vehicle perimeter in two ways. Setting it from the map: a tap opens a radius dialog,
 * and saving stores the center and radius on the vehicle. Watching it: a location reply outside an
 * enabled perimeter posts a notification that opens the block confirmation.
 */
package br.com.alritor.tracker;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.List;

import br.com.alritor.dao.DB;
import br.com.alritor.dao.TrackerStatus;
import br.com.alritor.dao.Vehicle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PerimeterControlTest extends MapsTestCase {

    @Test
    public void aTapOnTheMapSetsARadiusAroundTheNewestPositionAndSaveStoresIt() throws Exception {
        Vehicle car = vehicle("11987654321", "1234");
        position(car, -22.0, -43.0, 10, daysAgo(2));
        // Three positions exist: (-22, -43) two days back, the reply's (-23.5, -46.25) now, and
        // (-21, -42) one day back, inserted last. The center saved is the reply's, the newest by
        // date though not the last inserted.
        reply("11987654321", location("-23 30 -46 15"));
        position(car, -21.0, -42.0, 10, daysAgo(1));
        pastFirstRun();
        MainActivity activity = start();
        // The fragment is placed directly into R.id.container with "main" on the back stack;
        // saving later returns to MainFragment.
        ControlPerimeterGMapsFragment perimeter = new ControlPerimeterGMapsFragment().initialize(car);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, perimeter)
                .addToBackStack("main").commit();
        idle();

        tapMap(perimeter, R.id.map_control_perimeter);
        Dialog radius = ShadowDialog.getLatestDialog();
        radius.findViewById(R.id.rb_raio_5).performClick();
        radius.findViewById(R.id.btn_select).performClick();
        perimeter.getView().findViewById(R.id.btn_save).performClick();
        idle();

        // refresh reloads the entity so the saved threshold fields are read from storage.
        DB.Vehicles.refresh(car);
        assertEquals(-23.5, car.getThresholdCenterLatitude(), 0);
        assertEquals(-46.25, car.getThresholdCenterLongitude(), 0);
        assertEquals(5, (int) car.getThresholdRadius());
        assertTrue(shown(activity) instanceof MainFragment);
    }

    @Test
    public void aPositionOutsideAnEnabledPerimeterOffersToBlock() throws Exception {
        Vehicle car = vehicle("11987654321", "1234");
        car.setThresholdCenterLatitude(-23.5);
        car.setThresholdCenterLongitude(-46.25);
        car.setThresholdRadius(1);
        DB.Vehicles.update(car);
        // The perimeter is enabled through a TrackerStatus row for the vehicle.
        TrackerStatus status = new TrackerStatus(car.getId());
        status.setPerimeterEnabled(true);
        status.setCreated(new Date());
        DB.TrackerStatus.insert(status);
        NotificationManager notifications =
                (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);

        // A reply at the center itself stays inside radius 1 and posts nothing.
        reply("11987654321", location("-23 30 -46 15"));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // "-23 40" is -(23 + 40/60) ≈ -23.667, ten minutes of latitude south of the center; this
        // reply posts exactly one notification.
        reply("11987654321", location("-23 40 -46 15"));
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Perímetro violado!", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        Intent[] opens = shadowOf(shown.get(0).contentIntent).getSavedIntents();
        // The last intent the notification would start carries ConfirmBlock true, the extra
        // MainScreenTest shows opening the block confirmation.
        assertTrue(opens[opens.length - 1].getBooleanExtra("ConfirmBlock", false));
    }
}
