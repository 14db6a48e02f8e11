/*
 * Drives a vehicle's alert-number screens end to end and checks the SMS exchange behind each
 * change. Saving or deleting first sends a change request, waits for the tracker's go-ahead reply,
 * then sends the number or the position. Only a confirming reply changes the stored AlertNumber
 * rows. A malformed number, an unknown or refused reply and an unanswered request each leave
 * storage as it was and report the failure.
 */
package br.com.alritor.tracker;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import java.util.List;

import br.com.alritor.dao.AlertNumber;
import br.com.alritor.dao.DB;
import br.com.alritor.dao.Vehicle;
import br.com.alritor.trackerlib.formatter.DateFormatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AlertNumberTest extends VehicleTestCase {

    /**
     * Every reply() comes from this number, and the vehicles are created with it; their 1234
     * reappears at the start of each change request.
     */
    private static final String PHONE = "11987654321";

    /** From the vehicle's screen (opened as the credits notification opens it). */
    private void openAlertNumbers(Vehicle v) {
        pastFirstRun();
        start(new Intent(context(), MainActivity.class).putExtra("VehicleCredits", v.getId()));
        click(R.id.btn_alert_number);
        assertTrue(shown(controller.get()) instanceof RegisterAlertNumberFragment);
    }

    /**
     * Positions are 1-based, 1 to 4, one per slot view; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    private View slot(int position) {
        int[] slots = {R.id.alert_number_1, R.id.alert_number_2, R.id.alert_number_3, R.id.alert_number_4};
        return view(slots[position - 1]);
    }

    private static List<AlertNumber> stored() {
        // The cache is cleared first so the list shows what the app has written since the last
        // read.
        DB.clearCache();
        return DB.AlertNumbers.loadAll();
    }

    /**
     * Puts a number straight into storage with no SMS exchange, for a vehicle that already has
     * one.
     */
    private static void number(Vehicle v, int position, String phone) {
        AlertNumber n = new AlertNumber();
        n.setVehicle(v);
        n.setPosition(position);
        n.setPhoneNumber(phone);
        DB.AlertNumbers.insert(n);
    }

    @Test
    public void aNewNumberIsSentAfterTheTrackerStartsTheChangeAndTheNextPositionIsOffered() throws Exception {
        openAlertNumbers(tracker(PHONE, "1234", "TLT 2.0"));
        click(slot(1).findViewById(R.id.btn_register_number));
        assertTrue(shown(controller.get()) instanceof AddAlertNumberFragment);
        type(R.id.et_alert_number, "11955554444");
        click(R.id.btn_save);
        // Saving sends only the change request; the number itself waits for the tracker's answer.
        assertEquals("*1234AN", lastSms().getText());

        reply(PHONE, "ENVIE O NOVO NUMERO\nMSG: AGUARDANDO");
        // The go-ahead reply triggers the second SMS, which ends with the new number.
        assertEquals("*N1011955554444", lastSms().getText());
        reply(PHONE, "NUMERO 1 ALTERADO\nMSG: OK");
        AlertNumber stored = stored().get(0);
        assertEquals(1, stored.getPosition());
        assertEquals("11955554444", stored.getPhoneNumber());

        assertTrue(view(R.id.view_yes_no).isShown());
        assertFalse(view(R.id.view_existent_number).isShown());
        // Answering yes reopens the add screen for the next position, here the second.
        click(R.id.btn_number_success_yes);
        assertTrue(shown(controller.get()) instanceof AddAlertNumberFragment);
        assertTrue(((TextView) view(R.id.tv_add_number_label)).getText().toString().contains("segundo"));
    }

    @Test
    public void aNumberIsDeletedOnTheTrackerThenFromTheVehicle() throws Exception {
        Vehicle v = tracker(PHONE, "1234", "TLT 2.0");
        number(v, 2, "11955554444");
        openAlertNumbers(v);
        // Stored digits are shown formatted: 11955554444 appears as (11) 95555-4444.
        assertEquals("(11) 95555-4444", ((EditText) slot(2).findViewById(R.id.et_alert_number)).getText().toString());

        click(slot(2).findViewById(R.id.btn_delete_number));
        confirm();
        // A reply that is neither go-ahead nor confirmation ends the change with an error and
        // keeps the stored row.
        reply(PHONE, "MENSAGEM: COMANDO DESCONHECIDO");
        awaitDialog("Erro de comunicação ao requisitar mudança: Mensagem recebida é inválida.");
        assertEquals(1, stored().size());

        click(slot(2).findViewById(R.id.btn_delete_number));
        confirm();
        assertEquals("*1234AN", lastSms().getText());
        reply(PHONE, "ENVIE O NOVO NUMERO\nMSG: AGUARDANDO");
        // For a deletion the second SMS carries the slot position, 2, instead of a number.
        assertEquals("*AN2", lastSms().getText());
        reply(PHONE, "NUMERO APAGADO\nMSG: OK");

        assertTrue(stored().isEmpty());
        assertTrue(slot(2).findViewById(R.id.alert_number_add_view).isShown());
    }

    @Test
    public void aBadNumberIsRefusedAndARefusedOrUnansweredChangeIsReported() throws Exception {
        openAlertNumbers(tracker(PHONE, "1234", "TLT 2.0"));
        click(slot(1).findViewById(R.id.btn_register_number));
        type(R.id.et_alert_number, "1195555");
        click(R.id.btn_save);
        // Seven digits are refused by the form itself, so no SMS goes out.
        assertEquals(string(R.string.has_invalid_fields), toast());
        assertNull(lastSms());

        type(R.id.et_alert_number, "11955553333");
        click(R.id.btn_save);
        assertEquals("*1234AN", lastSms().getText());
        // A refusal gets the same invalid-message text as an unknown reply.
        reply(PHONE, "SENHA INVALIDA\nMSG: COMANDO RECUSADO");
        awaitDialog("Erro de comunicação ao requisitar mudança: Mensagem recebida é inválida.");

        // A 5 ms minute makes the wait for a reply expire almost at once; neither failure stores a
        // row.
        DateFormatter.MINUTE_MILLIS = 5;
        click(R.id.btn_save);
        awaitDialog(string(R.string.message_timeout_not_received));
        assertTrue(stored().isEmpty());
    }
}
