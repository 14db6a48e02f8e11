/*
 * Gives the app's Robolectric tests a shared harness. It starts MainActivity through an
 * ActivityController, drives views and dialogs, and flushes the main looper after each step so
 * that posted work has run before assertions. The tracker is played by reading the last SMS the
 * app sent from SmsManager's shadow. Its replies are hand-built SMS-DELIVER PDUs, broadcast to the
 * app, and the harness then waits on the thread pool that MessageReceiver holds. Static state in
 * DB, CommandManager and DateFormatter outlives a test within a run, so it is reset through
 * reflection after every test.
 */
package br.com.alritor.tracker;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.telephony.SmsManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import br.com.alritor.dao.DB;
import br.com.alritor.dao.Vehicle;
import br.com.alritor.trackerlib.CommandManager;
import br.com.alritor.trackerlib.MessageReceiver;
import br.com.alritor.trackerlib.formatter.DateFormatter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests. The app is started by Robolectric from its manifest (TrackerApplication,
 * MainActivity, the receivers); the tracker is played by reading the SMS the app sent and by
 * broadcasting its replies as SMS_RECEIVED PDUs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TrackerTestCase {

    /**
     * Set by start so that resetStatics can tear the activity down; it stays null in tests that
     * never start one, and teardown then skips it.
     */
    protected ActivityController<MainActivity> controller;

    /** SmsManager's shadow keeps the last SMS of the previous test. */
    @Before
    public void forgetLastSms() {
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    /** Robolectric keeps static fields between the tests of a run: undo what the app keeps. */
    @After
    public void resetStatics() throws Exception {
        // Ends the activity's life cycle in Android's order before the app's statics are cleared.
        if (controller != null) controller.pause().stop().destroy();
        set(DB.class, "context", null);
        ((Collection<?>) get(CommandManager.class, "awaitingResponses")).clear();
        ((Collection<?>) get(CommandManager.class, "generalResponses")).clear();
        // Restores the minute length from SECOND_MILLIS, so a test that changes DateFormatter's
        // minute does not carry that into the next test.
        DateFormatter.MINUTE_MILLIS = 60 * DateFormatter.SECOND_MILLIS;
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    /** Marks the first-run screens (publicity, EULA, app password) as already passed. */
    protected static void pastFirstRun() {
        // commit writes synchronously, unlike apply, so an activity started right after this call
        // already reads the flags.
        prefs().edit().putBoolean("FRAGMENT_ADVERTISING", true).putBoolean("eula_74", true)
                .putBoolean("FRAGMENT_PASSWORD", true).commit();
    }

    protected MainActivity start() {
        return start(new Intent(context(), MainActivity.class));
    }

    protected MainActivity start(Intent intent) {
        // setup drives create, start, post-create, resume and visible; idle then runs whatever
        // those callbacks posted to the main looper.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    protected static Fragment shown(Activity activity) {
        // The fragment in the container view is taken as the screen shown; callers must pass a
        // MainActivity or the cast fails.
        return ((MainActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    protected static Vehicle vehicle(String phone, String password) {
        Vehicle v = new Vehicle();
        v.setPhoneNumber(phone);
        v.setTrackerPassword(password);
        // The name is Carro plus the last two digits, so a number ending in 02 gives Carro 02; a
        // phone shorter than two characters makes substring throw.
        v.setName("Carro " + phone.substring(phone.length() - 2));
        DB.Vehicles.insert(v);
        return v;
    }

    /** A registered vehicle as step 1 stores it: number, password and firmware. */
    protected static Vehicle tracker(String phone, String password, String firmware) {
        Vehicle v = vehicle(phone, password);
        v.setFirmwareVersion(firmware);
        // vehicle has already inserted the row, so the firmware needs a separate update to be
        // stored.
        v.update();
        return v;
    }

    protected static void click(View view) {
        // performClick fires even on hidden or disabled views, so this assertion stops tests from
        // pressing what a user could not reach.
        assertTrue("not clickable: " + view, view.isShown() && view.isEnabled());
        view.performClick();
        idle();
    }

    /** Idles the main looper until the condition holds (background work posts to it). */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Ten-second wall-clock deadline; the condition is polled every 10 ms, with the looper
        // idled each time so that work posted by background threads gets run.
        long until = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.call()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < until);
            Thread.sleep(10);
            idle();
        }
    }

    /** Presses a button of the dialog on top. */
    protected static void answerDialog(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    protected static void confirm() {
        answerDialog(DialogInterface.BUTTON_POSITIVE);
    }

    protected static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String string(int id) {
        return context().getString(id);
    }

    // The tracker ------------------------------------------------------------------------------

    protected static ShadowSmsManager.TextSmsParams lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    /** The phone network reports the last SMS as sent and delivered. */
    protected static void deliverLastSms() throws Exception {
        // The sent PendingIntent gets RESULT_OK first and the delivery one after; both come from
        // the same last SMS, so nothing may be sent in between.
        lastSms().getSentIntent().send(Activity.RESULT_OK);
        lastSms().getDeliveryIntent().send();
        idle();
    }

    /** The tracker at phone answers with text; returns once the app has handled it. */
    protected static void reply(String phone, String text) throws Exception {
        ThreadPoolExecutor pool = receiverPool();
        // Baseline completed-task count taken before the broadcast; the wait below ends once one
        // more task has finished. With no pool yet the baseline is 0, so the first completed task
        // counts.
        long done = pool == null ? 0 : pool.getCompletedTaskCount();
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[]{pdu(phone, text)});
        context().sendOrderedBroadcast(sms, null);
        idle();
        long until = System.currentTimeMillis() + 10000;
        // The pool is fetched again on each pass because the field may still be null until the
        // receiver first handles a message.
        while ((pool = receiverPool()) == null || pool.getCompletedTaskCount() <= done) {
            assertTrue("reply not handled", System.currentTimeMillis() < until);
            Thread.sleep(10);
        }
        // A final idle runs whatever the handled reply posted back to the main thread.
        idle();
    }

    private static ThreadPoolExecutor receiverPool() throws Exception {
        return (ThreadPoolExecutor) get(MessageReceiver.class, "threadPool");
    }

    /** A GSM SMS-DELIVER PDU from phone (digits), text in the 7-bit default alphabet. */
    protected static byte[] pdu(String phone, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);                  // no SMSC
        out.write(0x04);                  // SMS-DELIVER, no more messages
        // The address length counts digits, not bytes: 11 digits take 6 bytes below.
        out.write(phone.length());
        out.write(0x81);                  // national number
        // Digits go in pairs, with the first digit in the low nibble and the second in the high
        // one; an odd count pads the last high nibble with F, so 123 gives 0x21 then 0xF3.
        for (int i = 0; i < phone.length(); i += 2) {
            int low = phone.charAt(i) - '0';
            int high = i + 1 < phone.length() ? phone.charAt(i + 1) - '0' : 0xF;
            out.write(high << 4 | low);
        }
        out.write(0x00);                  // protocol id
        out.write(0x00);                  // 7-bit default alphabet
        // A fixed seven-byte field, written unchanged for every PDU.
        out.write(new byte[]{0x62, 0x21, 0x51, 0x01, 0x00, 0x00, 0x00}, 0, 7);
        // The user data length counts characters (septets), not the packed bytes that follow.
        out.write(text.length());
        // Each character's low seven bits are placed above the bits still pending, and every full
        // byte is written. For AR, 0x41 then 0x52<<7 gives 0x2941, so 0x41 is written and the
        // leftover six bits, 0x29, are flushed after the loop.
        int acc = 0, bits = 0;
        for (char c : text.toCharArray()) {
            acc |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                out.write(acc & 0xFF);
                acc >>>= 8;
                bits -= 8;
            }
        }
        // Writes the partial last byte; its unused high bits are zero.
        if (bits > 0) out.write(acc & 0xFF);
        return out.toByteArray();
    }

    // Reflection on the app's statics ------------------------------------------------------------

    protected static Object get(Class<?> type, String name) throws Exception {
        // Reads a static field, private ones included, since the receiver is null; a wrong name
        // throws NoSuchFieldException.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    protected static void set(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
