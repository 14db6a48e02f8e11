/*
 * Robolectric tests of the vehicle list that the register-vehicle menu item opens. Each test
 * stores trackers and their message history first, then calls openList and reads rows through
 * list() and row(). Each tap or long press is followed by idle(), then checked by the fragment
 * that shown() returns and by database counts.
 */
package br.com.alritor.tracker;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.Date;

import br.com.alritor.dao.DB;
import br.com.alritor.dao.MessagingHistory;
import br.com.alritor.dao.ReceivedMessage;
import br.com.alritor.dao.Vehicle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VehicleListTest extends VehicleTestCase {

    /**
     * A ListView builds its row views only during layout. So every call measures it and lays it
     * out on a 480 by 2000 pixel area, and the rows then match the adapter's current data.
     */
    private ListView list() {
        ListView list = (ListView) view(R.id.list_view_vehicle);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /**
     * getChildAt counts only visible rows, so the adapter position is shifted by the first visible
     * position; with nothing scrolled, position 1 is child 1.
     */
    private View row(int position) {
        ListView list = list();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private void openList() {
        pastFirstRun();
        start();
        shadowOf(controller.get()).clickMenuItem(R.id.action_register_vehicle);
        idle();
        assertTrue(shown(controller.get()) instanceof AddVehicleTrackerFragment);
    }

    /**
     * Stores an RS command with its reply, and a received message linked to that command, which
     * gives the vehicle a completed exchange.
     */
    private static void answered(Vehicle v) {
        MessagingHistory sent = new MessagingHistory();
        sent.setVehicle(v);
        sent.setCommand("RS");
        sent.setSendDate(new Date());
        sent.setResponse("RS");
        sent.setResponseDate(new Date());
        DB.MessagingHistories.insert(sent);
        ReceivedMessage received = new ReceivedMessage();
        received.setVehicle(v);
        received.setResponseType("RS");
        received.setResponseDate(new Date());
        received.setMessagingHistory(sent);
        DB.ReceivedMessages.insert(received);
    }

    @Test
    public void menuOpensTheListWhereTapEditsLongPressDeletesAndAddRegisters() throws Exception {
        answered(tracker("11987654321", "1234", "TLT"));
        answered(tracker("11912345678", "1234", "TLT"));
        openList();
        assertEquals(2, list().getCount());
        assertEquals("Carro 21", ((TextView) row(0).findViewById(R.id.text)).getText().toString());

        shadowOf(list()).performItemClick(0);
        idle();
        assertTrue(shown(controller.get()) instanceof RegisterVehicleFragment);
        assertEquals("(11) 98765-4321", ((EditText) view(R.id.et_phone_number)).getText().toString());
        // When editing, the phone 11987654321 is shown as (11) 98765-4321, and the field is
        // disabled.
        assertFalse(view(R.id.et_phone_number).isEnabled());
        controller.get().onBackPressed();
        idle();

        row(1).performLongClick();
        idle();
        // The long press only asks for confirmation; after confirm() the row leaves both the
        // adapter and the database.
        confirm();
        assertEquals(1, list().getCount());
        assertEquals(1, DB.Vehicles.count());

        click(R.id.btn_add_vehicle);
        assertTrue(shown(controller.get()) instanceof RegisterVehicleFragment);
        assertTrue(view(R.id.et_phone_number).isEnabled());
        // Adding starts blank: the phone field is editable and the second registration step is
        // hidden.
        assertFalse(view(R.id.second_step_register_vehicle).isShown());
    }

    private static void unanswered(Vehicle v, boolean delivered) {
        MessagingHistory sent = new MessagingHistory();
        sent.setVehicle(v);
        sent.setCommand("BV");
        sent.setSendDate(new Date());
        // Only a delivered command gets a delivery date; neither kind gets a reply.
        if (delivered) sent.setDeliveredDate(new Date());
        DB.MessagingHistories.insert(sent);
    }

    private int testIcon(int position) {
        ImageView test = (ImageView) row(position).findViewById(R.id.test);
        // Returns the resource the test icon was made from, or -1 when the icon is hidden.
        return test.getVisibility() == View.VISIBLE ? shadowOf(test.getDrawable()).getCreatedFromResId() : -1;
    }

    @Test
    public void rowsShowNameTintedIconAndTestStatusWhoseTapOpensTheTestSchedule() throws Exception {
        Vehicle unknown = tracker("11987654321", "1234", "TLT");
        unknown.setName(null);
        unknown.setIcon(VehicleIcon.TRUCK.getId());
        unknown.setColor(VehicleColor.RED.getColorIndex());
        unknown.update();
        unanswered(tracker("11912345678", "1234", "TLT"), true);
        unanswered(tracker("11955554444", "1234", "TLT"), false);
        openList();

        assertEquals("(11) 98765-4321", ((TextView) row(0).findViewById(R.id.text)).getText().toString());
        ImageView icon = (ImageView) row(0).findViewById(R.id.icon);
        assertEquals(R.drawable.select_vehicle_btn_truck, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(new PorterDuffColorFilter(context().getResources().getColor(R.color.red), PorterDuff.Mode.SRC_ATOP),
                icon.getColorFilter());
        // Rows follow insertion order. No history gives the unknown icon, a delivered unanswered
        // command gives the received icon, and an undelivered one gives the not-received icon.
        assertEquals(R.drawable.testing_schedule_unknown, testIcon(0));
        assertEquals(R.drawable.testing_schedule_received, testIcon(1));
        assertEquals(R.drawable.testing_schedule_not_received, testIcon(2));

        // Row 0's vehicle has no history, and its tap opens the test schedule, not the edit screen
        // that the first test's answered vehicles open.
        shadowOf(list()).performItemClick(0);
        idle();
        assertTrue(shown(controller.get()) instanceof AutoTestingScheduleFragment);
    }
}
