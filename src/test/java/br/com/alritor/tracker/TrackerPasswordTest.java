/*
 * Tests changing the tracker's password from the vehicle screen, a two-step text exchange. The app
 * sends the old password with AS, the tracker asks for the new one, and the app sends it. Only the
 * tracker's confirmation makes the app store the new password. Wrong fields, a refusal, an
 * unreadable reply or no reply all leave the stored password unchanged.
 */
package br.com.alritor.tracker;

import android.content.Intent;

import org.junit.Test;

import br.com.alritor.dao.DB;
import br.com.alritor.dao.Vehicle;
import br.com.alritor.trackerlib.formatter.DateFormatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TrackerPasswordTest extends VehicleTestCase {

    private static final String PHONE = "11987654321";

    /** From the vehicle's screen (opened as the credits notification opens it). */
    private void openAlterPassword(Vehicle v) {
        pastFirstRun();
        // Starts with the extra a credits notification carries, which opens the vehicle screen for
        // that id.
        start(new Intent(context(), MainActivity.class).putExtra("VehicleCredits", v.getId()));
        click(R.id.btn_alter_password_tracker);
        assertTrue(shown(controller.get()) instanceof AlterPasswordTrackerFragment);
    }

    private void fill(String password, String newPassword, String confirmation) {
        type(R.id.et_password, password);
        type(R.id.et_new_password, newPassword);
        type(R.id.et_new_password_confirm, confirmation);
        click(R.id.btn_save);
    }

    private static String storedPassword() {
        // Clears the cache first so the password comes from the database and not from an object
        // loaded before the reply.
        DB.clearCache();
        return DB.Vehicles.loadAll().get(0).getTrackerPassword();
    }

    @Test
    public void theTrackerAsksForTheNewPasswordWhichIsSentAndStored() throws Exception {
        openAlterPassword(tracker(PHONE, "1234", "TLT 2.0"));
        fill("1234", "5678", "5678");
        assertEquals("*1234AS", lastSms().getText());

        reply(PHONE, "ENVIE A NOVA SENHA\nMSG: AGUARDANDO");
        assertEquals("*5678", lastSms().getText());
        // Sending the new password does not store it; the old one stays until the tracker
        // confirms.
        assertEquals("1234", storedPassword());

        reply(PHONE, "SENHA ALTERADA\nMSG: OK");
        assertEquals("5678", storedPassword());
        assertEquals(string(R.string.alter_password_tracker_success), toast());
        assertTrue(shown(controller.get()) instanceof RegisterVehicleFragment);
    }

    @Test
    public void aBadFieldAWrongPasswordAndNoAnswerChangeNothing() throws Exception {
        openAlterPassword(tracker(PHONE, "1234", "TLT 2.0"));
        fill("1234", "5678", "8765");
        assertEquals(string(R.string.has_invalid_fields), toast());
        // A mismatched confirmation fails validation before any text is sent.
        assertNull(lastSms());

        fill("4321", "5678", "5678");
        // A wrong current password is still sent; only the tracker's reply reveals the error.
        assertEquals("*4321AS", lastSms().getText());
        reply(PHONE, "SENHA INVALIDA\nMSG: COMANDO RECUSADO");
        awaitDialog(string(R.string.invalid_password));

        fill("1234", "5678", "5678");
        reply(PHONE, "MENSAGEM: COMANDO DESCONHECIDO");
        // An unrecognised reply at the first step gives this error text, which differs from the
        // one given at the second step.
        awaitDialog("Erro de comunicação ao requisitar mudança: Mensagem recebida é inválida.");

        // Lowering this static value lets the wait for a reply time out within the test, and it
        // stays lowered for the rest of the test.
        DateFormatter.MINUTE_MILLIS = 5;
        fill("1234", "5678", "5678");
        assertEquals("*1234AS", lastSms().getText());
        awaitDialog(string(R.string.message_timeout_not_received));
        assertEquals("1234", storedPassword());
    }

    @Test
    public void theNewPasswordIsNotStoredWhenTheTrackerDoesNotConfirmIt() throws Exception {
        openAlterPassword(tracker(PHONE, "1234", "TLT 2.0"));
        fill("1234", "5678", "5678");
        reply(PHONE, "ENVIE A NOVA SENHA\nMSG: AGUARDANDO");
        reply(PHONE, "MENSAGEM: COMANDO DESCONHECIDO");
        awaitDialog("Erro de comunicação ao alterar a senha: Mensagem recebida é inválida.");

        fill("1234", "5678", "5678");
        DateFormatter.MINUTE_MILLIS = 5;
        // The value was lowered before the tracker asked, so the new password is sent but its
        // confirmation never arrives in time.
        reply(PHONE, "ENVIE A NOVA SENHA\nMSG: AGUARDANDO");
        assertEquals("*5678", lastSms().getText());
        awaitDialog(string(R.string.message_timeout_not_received));
        assertEquals("1234", storedPassword());
    }
}
