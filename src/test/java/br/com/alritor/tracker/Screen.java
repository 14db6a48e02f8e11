/*
 * Acts on the screen the way a user does: types into and reads text fields, reads the app's own
 * dialog, and presses the hardware MENU key to open the "Mais" popup list and tap an entry by
 * title. The menu helpers find the list inside the latest showing PopupWindow by a depth-first
 * search of its views.
 */
package br.com.alritor.tracker;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What a user does on a screen: types, reads, and uses the menu that the MENU key opens. */
final class Screen {

    private Screen() {
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The app's own alert dialog (DialogBuilder) now on screen. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails the test when no dialog was created or the latest one has already been dismissed.
        assertTrue("no dialog on screen", dialog != null && dialog.isShowing());
        return dialog;
    }

    static String text(Dialog dialog) {
        // Reads the message from the R.id.text view in the dialog's own layout.
        return ((TextView) dialog.findViewById(R.id.text)).getText().toString();
    }

    /** Presses the hardware MENU key and returns the titles of the "Mais" list it opens. */
    static List<String> menu(MainActivity activity) {
        // Sends both the down and the up event, as a real key press delivers them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        TrackerTestCase.idle();
        List<String> titles = new ArrayList<>();
        ListView list = list();
        // When no popup is showing, list is null and the result is an empty list rather than an
        // error.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /** Opens the menu with the MENU key and taps the item with this title. */
    static void choose(MainActivity activity, String title) {
        List<String> titles = menu(activity);
        int position = titles.indexOf(title);
        // The failure message lists the titles that were found, e.g. "Ajuda not in [Cadastrar
        // veículo]".
        assertTrue(title + " not in " + titles, position >= 0);
        ListView list = list();
        // getChildAt counts from the first visible row, so this picks the right row only while the
        // list is at the top and the wanted row is laid out.
        list.performItemClick(list.getChildAt(position), position, position);
        TrackerTestCase.idle();
    }

    private static ListView list() {
        // Checks only the latest popup window, and a dismissed one counts as no menu.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup == null || !popup.isShowing()) return null;
        return find(popup.getContentView());
    }

    private static ListView find(View view) {
        // Searches depth-first and returns the first ListView met in child order, or null when
        // there is none.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = find(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
