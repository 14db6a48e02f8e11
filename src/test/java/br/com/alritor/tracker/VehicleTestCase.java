package br.com.alritor.tracker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import br.com.alritor.dao.Vehicle;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Screen helpers shared by the vehicle, tracker password and alert number tests. */
public abstract class VehicleTestCase extends TrackerTestCase {

    /** SmsManager's shadow keeps the last SMS of the previous test. */
    @Before
    public void forgetLastSms() {
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    /** A registered vehicle as step 1 stores it: number, password and firmware. */
    protected static Vehicle tracker(String phone, String password, String firmware) {
        Vehicle v = vehicle(phone, password);
        v.setFirmwareVersion(firmware);
        v.update();
        return v;
    }

    protected View view(int id) {
        return shown(controller.get()).getView().findViewById(id);
    }

    protected void click(int id) {
        click(view(id));
    }

    protected static void click(View view) {
        assertTrue("not clickable: " + view, view.isShown() && view.isEnabled());
        view.performClick();
        idle();
    }

    protected void type(int id, String text) {
        ((EditText) view(id)).setText(text);
        idle();
    }

    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long until = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.call()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < until);
            Thread.sleep(10);
            idle();
        }
    }

    /** Waits until the app has sent an SMS with this text. */
    protected static void awaitSms(final String text) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return lastSms() != null && text.equals(lastSms().getText());
            }
        });
    }

    /** Waits until a message dialog with this text is showing. */
    protected static void awaitDialog(final String message) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
            }
        });
    }

    /** Presses a button of the dialog on top. */
    protected static void answerDialog(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    protected static void confirm() {
        answerDialog(DialogInterface.BUTTON_POSITIVE);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String string(int id) {
        return context().getString(id);
    }
}
