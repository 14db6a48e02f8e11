/*
 * Covers how the app starts. The first run goes through the publicity screen, the license dialog
 * and the app password to vehicle registration. The license is asked again for each new version,
 * and refusing it closes the app. Another installed flavour is offered for uninstall, and launch
 * extras from notifications choose the screen and the vehicle. Each test but the first calls
 * pastFirstRun so the start goes straight to what it checks, and restart tears down the current
 * activity and clears recorded dialogs before starting again.
 */
package br.com.alritor.tracker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Date;

import br.com.alritor.dao.AutoTestingSchedule;
import br.com.alritor.dao.DB;
import br.com.alritor.dao.User;
import br.com.alritor.dao.Vehicle;

import static br.com.alritor.tracker.Screen.dialog;
import static br.com.alritor.tracker.Screen.text;
import static br.com.alritor.tracker.Screen.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends TrackerTestCase {

    @Test
    public void firstRunGoesThroughPublicityEulaAndPasswordToVehicleRegistration() {
        MainActivity activity = start();
        assertTrue(shown(activity) instanceof ShowPublicityFragment);

        activity.findViewById(R.id.btn_continue).performClick();
        idle();
        // Pressing continue records that the publicity screen was seen, before the license dialog
        // appears.
        assertTrue(prefs().getBoolean("FRAGMENT_ADVERTISING", false));
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        String text = shadowOf(eula).getMessage().toString();
        assertTrue(text.startsWith("CONTRATO DE LICENÇA DE USO DO Rastreador\n"));
        // The license text must have its placeholder filled in.
        assertFalse(text.contains("{app}"));
        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting stores the flag under the current version's key, which the next test removes
        // to force the dialog again.
        assertTrue(prefs().getBoolean("eula_74", false));
        assertFalse(eula.isShowing());

        assertTrue(shown(activity) instanceof StartPasswordFragment);
        type(activity, R.id.password, "1234");
        type(activity, R.id.confirm_password, "1234");
        activity.findViewById(R.id.btn_save_password).performClick();
        // A User built with only the password validates against what the screen saved.
        assertTrue(new User(null, "1234", null, null).validateByPassword());
        assertTrue(prefs().getBoolean("FRAGMENT_PASSWORD", false));

        Dialog saved = dialog();
        assertEquals(activity.getString(R.string.save_password_app_success), text(saved));
        saved.findViewById(R.id.dialogButtonOK).performClick();
        idle();
        assertTrue(shown(activity) instanceof AddVehicleTrackerFragment);
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void eulaIsAskedOncePerVersionAndDisagreeingClosesTheApp() {
        pastFirstRun();
        // Drops the current license flag and leaves only an earlier version's, so the dialog must
        // be shown again.
        prefs().edit().remove("eula_74").putBoolean("eula_73", true).commit();

        MainActivity activity = start();
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(eula.isShowing());
        eula.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        // Refusing closes the activity and records no acceptance, so the next start asks again.
        assertFalse(prefs().getBoolean("eula_74", false));

        restart();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        restart();
        // After acceptance the third start shows no dialog; this check works only because restart
        // resets the shadows first.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void anotherFlavourInstalledIsOfferedForUninstall() {
        pastFirstRun();
        PackageInfo paid = new PackageInfo();
        paid.packageName = "br.com.alritor.tracker.paid";
        // Robolectric's package manager now reports a second flavour of the app as installed.
        shadowOf(context().getPackageManager()).installPackage(paid);

        MainActivity activity = start();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.flavor_interference), shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        // Accepting the offer starts the system uninstall screen for that package.
        assertEquals("package:br.com.alritor.tracker.paid", uninstall.getDataString());
    }

    @Test
    public void laterStartsOpenTheMainScreenWhenNoPasswordIsSet() {
        pastFirstRun();
        vehicle("11999990001", "1234");

        MainActivity activity = start();

        assertTrue(shown(activity) instanceof MainFragment);
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void notificationExtrasOpenTheirScreensForTheirVehicle() {
        pastFirstRun();
        new User(null, "1234", new Date(), new Date()).save();
        vehicle("11999990001", "1234");
        Vehicle second = vehicle("11999990002", "1234");
        second.setFirmwareVersion("TLT-2");
        DB.Vehicles.update(second);
        // Adds a schedule at 570 minutes past midnight, which the screen must show as 09:30 (9 ×
        // 60 + 30 = 570).
        DB.TestingSchedules.insert(new AutoTestingSchedule(null, new Date(), 570, 0, second.getId()));

        // Extras are typed: NotificationAlert is put as an int and the others as longs, and a
        // getter for another type would not find them.
        MainActivity activity = start(launch().putExtra("VehicleCredits", (long) second.getId()));
        assertTrue(shown(activity) instanceof RegisterVehicleFragment);
        // Non-digits are removed because the field may show the number formatted.
        assertEquals("11999990002", text(activity, R.id.et_phone_number).replaceAll("\\D", ""));

        activity = restart(launch().putExtra("NotificationAlert", second.getId().intValue()));
        assertTrue(shown(activity) instanceof MainFragment);
        assertEquals(second, ((Spinner) activity.findViewById(R.id.spn_vehicle)).getSelectedItem());

        activity = restart(launch().putExtra("NotificationMessageAutoTesting", (long) second.getId()));
        assertTrue(shown(activity) instanceof AutoTestingScheduleFragment);
        assertEquals("09:30", text(activity, R.id.hours));

        activity = restart(launch().putExtra("NotificationMessageAutoTracking", (long) second.getId()));
        assertTrue(shown(activity) instanceof MainFragment);
        assertEquals(second, ((Spinner) activity.findViewById(R.id.spn_vehicle)).getSelectedItem());

        // An unknown extra falls back to the main screen.
        activity = restart(launch().putExtra("other", 1));
        assertTrue(shown(activity) instanceof MainFragment);
    }

    @Test
    public void menuKeyListsTheMenuAndOpensVehicleRegistration() {
        pastFirstRun();
        vehicle("11999990001", "1234");
        MainActivity activity = start();

        // The MENU key opens the list with its items in this order.
        assertEquals(Arrays.asList("Cadastrar veículo", "Cadastrar senha", "Ajuda"), Screen.menu(activity));

        Screen.choose(activity, "Cadastrar veículo");
        assertTrue(shown(activity) instanceof AddVehicleTrackerFragment);
    }

    private MainActivity restart() {
        return restart(launch());
    }

    private MainActivity restart(Intent intent) {
        // The old activity goes through pause, stop and destroy so a second one can start in the
        // same test.
        controller.pause().stop().destroy();
        ShadowAlertDialog.reset();
        // Both shadows keep the latest dialog across starts, so resetting them means the checks
        // after start see only new dialogs.
        ShadowDialog.reset();
        return start(intent);
    }

    private static Intent launch() {
        return new Intent(context(), MainActivity.class);
    }
}
