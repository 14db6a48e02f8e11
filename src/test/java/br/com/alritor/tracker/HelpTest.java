/*
 * Checks that the help screen, opened from the menu, first loads the register page and that each
 * of its three buttons loads its own page, ending back on the first one. page waits for each
 * asynchronous load, and firstText then reads the page's title from the loaded view tree.
 */
package br.com.alritor.tracker;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HelpTest extends TrackerTestCase {

    @Test
    public void helpShowsItsThreePages() throws Exception {
        pastFirstRun();
        vehicle("11999990001", "1234");
        MainActivity activity = start();

        Screen.choose(activity, "Ajuda");
        assertTrue(shown(activity) instanceof HelpFragment);
        // The register page is the one shown on opening, before any button is pressed.
        assertEquals(activity.getString(R.string.start_help_register_title), page(activity));

        activity.findViewById(R.id.send_commands_help_button).performClick();
        assertEquals(activity.getString(R.string.start_help_commands_title), page(activity));

        activity.findViewById(R.id.tracking_help_button).performClick();
        assertEquals(activity.getString(R.string.start_help_tracking_title), page(activity));

        activity.findViewById(R.id.register_vehicle_help_button).performClick();
        assertEquals(activity.getString(R.string.start_help_register_title), page(activity));
    }

    /** Waits for LoadPageAsync to show a page and returns the page's title. */
    private static String page(MainActivity activity) throws InterruptedException {
        ViewGroup content = (ViewGroup) activity.findViewById(R.id.inside_content);
        View spinner = activity.findViewById(R.id.progressBarManual);
        // Polls every 10 ms and fails after 10 seconds. idle() runs before each check so the load
        // can progress, and the loop ends once the content is visible and the spinner is gone.
        long until = System.currentTimeMillis() + 10000;
        idle();
        while (content.getVisibility() != View.VISIBLE || spinner.getVisibility() != View.GONE) {
            assertTrue("page not shown", System.currentTimeMillis() < until);
            Thread.sleep(10);
            idle();
        }
        // Exactly one page must sit in the container; a page added without removing the previous
        // one fails here.
        assertEquals(1, content.getChildCount());
        return firstText(content).getText().toString();
    }

    /**
     * Searches depth-first in child order, so the first TextView found wins; null comes back when
     * the tree holds none.
     */
    private static TextView firstText(View view) {
        if (view instanceof TextView) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = firstText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
