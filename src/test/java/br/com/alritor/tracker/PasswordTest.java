/*
 * Covers the app password through its screens: registering, changing and disabling it from the
 * menu, signing in, and the refusals of a wrong current password, a short password or an unmatched
 * confirmation. Results are checked on screen through dialog text, field errors and the shown
 * fragment. They are checked in storage through User.isInserted and through validateByPassword on
 * a User built with just the password. ok confirms a success dialog and the return to the main
 * fragment, so each step starts from there.
 */
package br.com.alritor.tracker;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;

import java.util.Arrays;
import java.util.Date;

import br.com.alritor.dao.User;

import static br.com.alritor.tracker.Screen.dialog;
import static br.com.alritor.tracker.Screen.text;
import static br.com.alritor.tracker.Screen.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PasswordTest extends TrackerTestCase {

    @Test
    public void passwordIsRegisteredChangedAndDisabledFromTheMenu() {
        pastFirstRun();
        vehicle("11999990001", "1234");
        MainActivity activity = start();

        Screen.choose(activity, "Cadastrar senha");
        assertTrue(shown(activity) instanceof RegisterPasswordByMenuFragment);
        type(activity, R.id.password, "1234");
        type(activity, R.id.confirm_password, "1234");
        activity.findViewById(R.id.btn_save_password).performClick();
        // The success dialog must be dismissed and the main fragment shown again before the next
        // menu step.
        ok(activity, R.string.save_password_app_success);
        assertTrue(User.isInserted());

        Screen.choose(activity, "Alterar senha");
        assertTrue(shown(activity) instanceof AlterPasswordAppFragment);
        type(activity, R.id.password, "1234");
        type(activity, R.id.new_password, "5678");
        type(activity, R.id.confirm_new_password, "5678");
        activity.findViewById(R.id.btn_save).performClick();
        ok(activity, R.string.alter_password_app_success);
        // A User built with only a password is checked against the stored one: after the change,
        // 5678 passes and 1234 fails.
        assertTrue(new User(null, "5678", null, null).validateByPassword());
        assertFalse(new User(null, "1234", null, null).validateByPassword());

        Screen.choose(activity, "Alterar senha");
        // Ticking the disable box hides the new-password field, so only the current password is
        // asked.
        activity.findViewById(R.id.cb_desabled_password).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.new_password).getVisibility());
        type(activity, R.id.password, "5678");
        activity.findViewById(R.id.btn_save).performClick();
        ok(activity, R.string.off_password_app_success);
        assertFalse(User.isInserted());
        // With no password set, the menu offers registering one instead of changing it.
        assertEquals(Arrays.asList("Cadastrar veículo", "Cadastrar senha", "Ajuda"), Screen.menu(activity));
    }

    @Test
    public void signInAcceptsOnlyTheStoredPassword() {
        pastFirstRun();
        // A stored password makes the app open on sign-in with an empty menu.
        new User(null, "1234", new Date(), new Date()).save();
        vehicle("11999990001", "1234");
        MainActivity activity = start();
        assertTrue(shown(activity) instanceof SigninFragment);
        assertTrue(Screen.menu(activity).isEmpty());

        type(activity, R.id.password, "9999");
        activity.findViewById(R.id.btn_signin).performClick();
        // A wrong password shows the login error dialog and clears the field; the dialog is
        // dismissed before the next try.
        assertEquals(activity.getString(R.string.msg_login_error), text(dialog()));
        assertEquals("", text(activity, R.id.password));
        dialog().findViewById(R.id.dialogButtonOK).performClick();

        type(activity, R.id.password, "1234");
        activity.findViewById(R.id.btn_signin).performClick();
        idle();
        assertTrue(shown(activity) instanceof MainFragment);
        // After sign-in the menu offers changing the password rather than registering one.
        assertEquals(Arrays.asList("Cadastrar veículo", "Alterar senha", "Ajuda"), Screen.menu(activity));
    }

    @Test
    public void wrongCurrentPasswordNeitherChangesNorDisablesIt() {
        pastFirstRun();
        new User(null, "1234", new Date(), new Date()).save();
        vehicle("11999990001", "1234");
        MainActivity activity = start();
        type(activity, R.id.password, "1234");
        activity.findViewById(R.id.btn_signin).performClick();
        idle();
        Screen.choose(activity, "Alterar senha");

        // The wrong current password is refused for a change even with matching new passwords, and
        // again with the disable box ticked. Afterwards 1234 stays valid and the screen stays
        // open.
        type(activity, R.id.password, "9999");
        type(activity, R.id.new_password, "5678");
        type(activity, R.id.confirm_new_password, "5678");
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals(activity.getString(R.string.msg_login_error), text(dialog()));
        dialog().findViewById(R.id.dialogButtonOK).performClick();

        activity.findViewById(R.id.cb_desabled_password).performClick();
        type(activity, R.id.password, "9999");
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals(activity.getString(R.string.msg_login_error), text(dialog()));
        assertTrue(new User(null, "1234", null, null).validateByPassword());
        assertTrue(shown(activity) instanceof AlterPasswordAppFragment);
    }

    @Test
    public void shortOrUnconfirmedPasswordsAreRefusedOnBothRegisterScreens() {
        // Unlike pastFirstRun, only these two flags are set; with FRAGMENT_PASSWORD unset, start
        // opens StartPasswordFragment.
        prefs().edit().putBoolean("FRAGMENT_ADVERTISING", true).putBoolean("eula_74", true).commit();
        vehicle("11999990001", "1234");
        MainActivity activity = start();
        assertTrue(shown(activity) instanceof StartPasswordFragment);
        type(activity, R.id.password, "123");
        type(activity, R.id.confirm_password, "123");
        activity.findViewById(R.id.btn_save_password).performClick();
        // Three characters get the field error "Deve ter 4 caracteres"; a mismatched confirmation
        // then flags the confirmation field instead.
        assertEquals("Deve ter 4 caracteres", error(activity, R.id.password));
        type(activity, R.id.password, "1234");
        type(activity, R.id.confirm_password, "1243");
        activity.findViewById(R.id.btn_save_password).performClick();
        assertEquals("Não confere", error(activity, R.id.confirm_password));
        assertFalse(User.isInserted());
        // A refused save stores no user and leaves FRAGMENT_PASSWORD false.
        assertFalse(prefs().getBoolean("FRAGMENT_PASSWORD", false));

        // Setting the flag and restarting reaches the menu's registration screen, which must
        // refuse the same mismatch.
        prefs().edit().putBoolean("FRAGMENT_PASSWORD", true).commit();
        controller.pause().stop().destroy();
        activity = start();
        Screen.choose(activity, "Cadastrar senha");
        type(activity, R.id.password, "1234");
        type(activity, R.id.confirm_password, "1243");
        activity.findViewById(R.id.btn_save_password).performClick();
        assertEquals("Não confere", error(activity, R.id.confirm_password));
        assertFalse(User.isInserted());
    }

    private static String error(MainActivity activity, int id) {
        // Null when the field shows no error.
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    private static void ok(MainActivity activity, int message) {
        Dialog dialog = dialog();
        assertEquals(activity.getString(message), text(dialog));
        dialog.findViewById(R.id.dialogButtonOK).performClick();
        idle();
        assertTrue(shown(activity) instanceof MainFragment);
    }
}
