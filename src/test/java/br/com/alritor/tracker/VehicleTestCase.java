/*
 * Helpers that find, type into and click views of whatever fragment the activity shows now, and
 * that poll through waitUntil until an SMS or a dialog appears.
 */
package br.com.alritor.tracker;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Screen helpers shared by the vehicle, tracker password and alert number tests. */
public abstract class VehicleTestCase extends TrackerTestCase {

    /**
     * Looked up again on every call, so it follows fragment changes; an id that is not in the view
     * gives null.
     */
    protected View view(int id) {
        return shown(controller.get()).getView().findViewById(id);
    }

    protected void click(int id) {
        click(view(id));
    }

    protected void type(int id, String text) {
        ((EditText) view(id)).setText(text);
        // Lets work triggered by the text change run before the caller's next step.
        idle();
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
                // No dialog may exist yet, so null is checked first; the message is turned into a
                // String for equals.
                return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
            }
        });
    }
}
