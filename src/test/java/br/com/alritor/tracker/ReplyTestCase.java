/*
 * Shared base for tests that feed tracker replies into the app. Every test starts with plenty of
 * reported free space. The helpers read back what the receiver stored. replyInternational sends
 * one text with an international sender and waits on MessageReceiver's own thread pool until that
 * text has been handled.
 */
package br.com.alritor.tracker;

import android.content.Intent;
import android.os.Environment;

import org.junit.Before;
import org.robolectric.shadows.ShadowStatFs;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import br.com.alritor.dao.DB;
import br.com.alritor.dao.TrackerStatus;
import br.com.alritor.dao.Vehicle;
import br.com.alritor.trackerlib.Command;
import br.com.alritor.trackerlib.CommandCallback;
import br.com.alritor.trackerlib.MessageReceiver;

import static org.junit.Assert.assertTrue;

/** Helpers of the reply and main-screen tests. */
public abstract class ReplyTestCase extends TrackerTestCase {

    static final String PHONE = "11987650001";

    /** A phone with room to spare: MessageReceiver's clean-up stays off unless a test asks. */
    @Before
    public void roomyDisk() {
        // Registers a million blocks of total, free and available space for the data directory.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 1000000, 1000000);
    }

    /**
     * Builds a callback for the given command whose onResponse returns true and does nothing else,
     * for tests that check only what gets stored.
     */
    static CommandCallback answered(Command command) {
        return new CommandCallback(command) {
            @Override
            public boolean onResponse() {
                return true;
            }
        };
    }

    /** The vehicle's TrackerStatus as stored. */
    static TrackerStatus status(Vehicle car) {
        TrackerStatus s = DB.TrackerStatus.load(car.getId());
        // Refreshes after loading so the fields come from the stored row and not from an object
        // loaded earlier.
        DB.TrackerStatus.refresh(s);
        return s;
    }

    /** The stored TrackerStatus flags that are set, e.g. "blocked tracking". */
    static String flags(Vehicle car) {
        // Flags come in a fixed order joined by spaces, and trim drops the trailing space; with
        // blocked and tracking set the result is "blocked tracking", and with none set it is the
        // empty string.
        TrackerStatus s = status(car);
        return ((s.getVehicleBlocked() ? "blocked " : "") + (s.getTrackingEnabled() ? "tracking " : "")
                + (s.getFenceEnabled() ? "fence " : "") + (s.getBlockLocateEnabled() ? "blockLocate " : "")
                + (s.getPerimeterEnabled() ? "perimeter " : "")).trim();
    }

    static <T> T last(List<T> list) {
        // Throws IndexOutOfBoundsException on an empty list.
        return list.get(list.size() - 1);
    }


    /** As reply(), from an international number ("55…" arrives as "+55…"). */
    static void replyInternational(String digits, String text) throws Exception {
        // The message is built as for reply(), and only the byte at index 3 is overwritten before
        // it is broadcast directly.
        byte[] pdu = pdu(digits, text);
        pdu[3] = (byte) 0x91;
        ThreadPoolExecutor pool = (ThreadPoolExecutor) get(MessageReceiver.class, "threadPool");
        // Completed count before sending; the loop below waits until it grows by at least one,
        // which marks the background handling as finished.
        long done = pool.getCompletedTaskCount();
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[]{pdu});
        context().sendOrderedBroadcast(sms, null);
        idle();
        // Gives up with a failed assertion after ten seconds, polling every 10 ms.
        long until = System.currentTimeMillis() + 10000;
        while (pool.getCompletedTaskCount() <= done) {
            assertTrue("reply not handled", System.currentTimeMillis() < until);
            Thread.sleep(10);
        }
        // A second idle() follows the background task so the caller asserts on a settled state.
        idle();
    }

}
