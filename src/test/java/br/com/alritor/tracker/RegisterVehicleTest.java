/*
 * Walks through vehicle registration. Step one sends the RV request to the tracker, and its
 * revision reply stores the vehicle and opens step two, where icon, color, dates and options are
 * chosen and saved. It also covers step one's refusals, the AD request after a delivered RV goes
 * unanswered, anti-jamming set on the tracker, the paid-only buttons, the date checks and the form
 * kept when the activity is rebuilt. openRegistration reaches the form from the menu and
 * openVehicle through the VehicleCredits extra, and stored re-reads the saved vehicle.
 */
package br.com.alritor.tracker;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import br.com.alritor.dao.DB;
import br.com.alritor.dao.Vehicle;
import br.com.alritor.tracker.validation.ScreenValidator;
import br.com.alritor.tracker.validation.textFormat.DateMask;
import br.com.alritor.trackerlib.formatter.DateFormatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegisterVehicleTest extends VehicleTestCase {

    private static final String PHONE = "11987654321";

    private void openRegistration() {
        pastFirstRun();
        start();
        // The menu's register-vehicle item shows the vehicle list, and its add button opens an
        // empty form.
        shadowOf(controller.get()).clickMenuItem(R.id.action_register_vehicle);
        idle();
        click(R.id.btn_add_vehicle);
        assertTrue(shown(controller.get()) instanceof RegisterVehicleFragment);
    }

    /** A stored vehicle, opened the way the credits notification opens it. */
    private void openVehicle(Vehicle v) {
        pastFirstRun();
        // The vehicle's id in the VehicleCredits extra opens that vehicle's form directly.
        start(new Intent(context(), MainActivity.class).putExtra("VehicleCredits", v.getId()));
        assertTrue(shown(controller.get()) instanceof RegisterVehicleFragment);
    }

    private void stepOne(String phone, String password) {
        type(R.id.et_phone_number, phone);
        type(R.id.et_tracker_password, password);
        click(R.id.btn_validate_tracker_password);
    }

    private void pickDate(int button, Calendar date) {
        click(button);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar's month field is 0-based, as updateDate expects, so the fields pass straight
        // through.
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static Vehicle stored() {
        // Clearing the DAO cache forces a reload, so values the app wrote are seen instead of a
        // cached entity; the first row is taken.
        DB.clearCache();
        return DB.Vehicles.loadAll().get(0);
    }

    private static Calendar today(int plusDays) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, plusDays);
        return c;
    }

    @Test
    public void stepOneAsksTheTrackerItsRevisionAndStepTwoSavesTheVehicle() throws Exception {
        openRegistration();
        stepOne("11987654321", "1234");
        assertEquals(PHONE, lastSms().getDestinationAddress());
        assertEquals("*1234RV", lastSms().getText());

        // The revision reply alone stores the vehicle with the number, the password and the
        // firmware "TLT 2.0". It also opens step two with the anti-jamming box.
        reply(PHONE, "REVISAO: TLT 2.0\nMSG: VERSAO DO FIRMWARE");
        Vehicle v = stored();
        assertEquals(PHONE, v.getPhoneNumber());
        assertEquals("1234", v.getTrackerPassword());
        assertEquals("TLT 2.0", v.getFirmwareVersion());
        assertTrue(view(R.id.second_step_register_vehicle).isShown());
        assertTrue(view(R.id.cb_anti_jamming).isShown());

        click(R.id.btn_select_car);
        assertTrue(shown(controller.get()) instanceof SelectVehicleFragment);
        click(R.id.btn_truck);
        click(R.id.btn_save);
        // A recharge date five days ahead fails validation with "Data futura".
        pickDate(R.id.btn_recharge_date, today(5));
        click(R.id.btn_save_vehicle);
        assertEquals(string(R.string.has_invalid_fields), toast());
        assertEquals("Data futura", String.valueOf(error(R.id.et_recharge_date)));
        click(R.id.btn_select_color);
        assertTrue(shown(controller.get()) instanceof SelectColorFragment);
        click(R.id.btn_select_red);
        click(R.id.btn_save_select_color);
        assertTrue(shown(controller.get()) instanceof RegisterVehicleFragment);

        type(R.id.et_device_name, "Caminhao");
        // Three days back is accepted; the saved date is compared through DateFormatter.format, so
        // only what that format keeps must match.
        pickDate(R.id.btn_recharge_date, today(-3));
        click(R.id.tb_auto_testing);
        click(R.id.btn_save_vehicle);

        assertEquals(string(R.string.save_success), toast());
        v = stored();
        assertEquals("Caminhao", v.getName());
        assertEquals(VehicleIcon.TRUCK.getId(), v.getIcon());
        assertEquals(VehicleColor.RED.getColorIndex(), v.getColor());
        assertEquals(DateFormatter.format(today(-3).getTime()), DateFormatter.format(v.getRechargeDate()));
        assertTrue(v.getAutoTesting());
        // Anti-jamming was never ticked, so it stays false.
        assertFalse(v.getAntiJamming());
    }

    private CharSequence error(int field) {
        return ((EditText) view(field)).getError();
    }

    @Test
    public void stepOneRefusesBadFieldsAKnownNumberAWrongPasswordAndReportsATimeout() throws Exception {
        tracker("11912345678", "1234", "TLT 2.0");
        openRegistration();

        // "1198765" fails the phone check and "123" the four-character password check, so nothing
        // is sent.
        stepOne("1198765", "1234");
        assertEquals(string(R.string.has_invalid_fields), toast());
        assertEquals(ScreenValidator.PHONE_MSG, String.valueOf(error(R.id.et_phone_number)));
        stepOne("11987654321", "123");
        assertEquals("Deve ter 4 caracteres", String.valueOf(error(R.id.et_tracker_password)));
        assertNull(lastSms());

        // A number already stored is refused before any SMS goes out.
        stepOne("11912345678", "1234");
        awaitDialog(string(R.string.vehicle_already_exist));
        assertNull(lastSms());

        stepOne("11987654321", "4321");
        assertEquals("*4321RV", lastSms().getText());
        // A refused-password reply shows invalid_password and stores nothing; the count stays at
        // the one vehicle from tracker().
        reply(PHONE, "SENHA INVALIDA\nMSG: COMANDO RECUSADO");
        awaitDialog(string(R.string.invalid_password));
        assertEquals(1, DB.Vehicles.count());

        // With a 50 ms minute the unanswered RV times out as not received, and step two stays
        // hidden.
        DateFormatter.MINUTE_MILLIS = 50;
        stepOne("11987654321", "1234");
        assertEquals("*1234RV", lastSms().getText());
        awaitDialog(string(R.string.message_timeout_not_received));
        assertFalse(view(R.id.second_step_register_vehicle).isShown());
    }

    @Test
    public void aDeliveredRequestLeftUnansweredFallsBackToTheTriggerAlert() throws Exception {
        openRegistration();
        // A 1000 ms minute lets the delivered RV go unanswered quickly; the minute is set back to
        // 60000 once it is delivered, before waiting for the AD request.
        DateFormatter.MINUTE_MILLIS = 1000;
        stepOne("11987654321", "1234");
        deliverLastSms();
        DateFormatter.MINUTE_MILLIS = 60000;
        awaitSms("*1234AD");

        // Answering AD stores the vehicle with firmware "Desconhecida" and hides anti-jamming,
        // unlike the RV path.
        reply(PHONE, "ALERTA DE DISPARO: ATIVADO\nMSG: OK");
        Vehicle v = stored();
        assertEquals(PHONE, v.getPhoneNumber());
        assertEquals("1234", v.getTrackerPassword());
        assertEquals("Desconhecida", v.getFirmwareVersion());
        assertTrue(view(R.id.second_step_register_vehicle).isShown());
        assertFalse(view(R.id.cb_anti_jamming).isShown());
    }

    @Test
    public void antiJammingIsSetOnTheTrackerAndRestoredWhenItDoesNotAnswer() throws Exception {
        openVehicle(tracker(PHONE, "1234", "TLT 2.0"));
        // Ticking anti-jamming and saving sends RJ; the ATIVADO reply both toasts success and
        // stores the option as on.
        click(R.id.cb_anti_jamming);
        click(R.id.btn_select_car);
        click(R.id.btn_truck);
        click(R.id.btn_save);
        assertTrue(((CheckBox) view(R.id.cb_anti_jamming)).isChecked());
        click(R.id.btn_save_vehicle);
        assertEquals("*1234RJ", lastSms().getText());
        reply(PHONE, "ANTI-JAMMER: ATIVADO\nMSG: OK");
        assertEquals(string(R.string.save_success), toast());
        assertTrue(stored().getAntiJamming());

        DateFormatter.MINUTE_MILLIS = 50;
        // Reopens the vehicle from the register list and unticks the box, which sends DJ. DJ times
        // out, so the stored value stays true.
        shadowOf(controller.get()).clickMenuItem(R.id.action_register_vehicle);
        idle();
        shadowOf((ListView) view(R.id.list_view_vehicle)).performItemClick(0);
        idle();
        click(R.id.cb_anti_jamming);
        click(R.id.btn_save_vehicle);
        assertEquals("*1234DJ", lastSms().getText());
        awaitDialog(string(R.string.message_timeout_not_received));
        assertTrue(stored().getAntiJamming());
    }

    @Test
    public void paidOnlyButtonsShowThePaidVersionPopup() throws Exception {
        // A tracker with firmware "GT06" gets no anti-jamming box.
        openVehicle(tracker(PHONE, "1234", "GT06"));
        assertFalse(view(R.id.cb_anti_jamming).isShown());

        click(R.id.btn_auto_tracking);
        awaitDialog(string(R.string.get_paid_version_dialog));
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        click(R.id.btn_perimeter_control);
        awaitDialog(string(R.string.get_paid_version_dialog));
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        click(R.id.ckbAutoTracking);
        awaitDialog(string(R.string.get_paid_version_dialog));
        // Behind the paid-version popup the auto-tracking toggle stays unchecked and the form
        // stays open.
        assertFalse(((ToggleButton) view(R.id.ckbAutoTracking)).isChecked());
        assertTrue(shown(controller.get()) instanceof RegisterVehicleFragment);
    }

    @Test
    public void datesMustBeWholeTheRechargeNotAfterTodayAndTheExpirationAfterTheRecharge() throws Exception {
        openVehicle(tracker(PHONE, "1234", "TLT 2.0"));

        // Typing "3102" and then "31/0" leaves "31/0" in the field, which fails as an incomplete
        // date with the "dd/mm/yyyy" error.
        type(R.id.et_recharge_date, "3102");
        type(R.id.et_recharge_date, "31/0");
        assertEquals("31/0", ((EditText) view(R.id.et_recharge_date)).getText().toString());
        click(R.id.btn_save_vehicle);
        assertEquals(string(R.string.has_invalid_fields), toast());
        assertEquals("dd/mm/yyyy", String.valueOf(error(R.id.et_recharge_date)));

        type(R.id.et_recharge_date, DateFormatter.format(today(1).getTime()));
        click(R.id.btn_save_vehicle);
        assertEquals("Data futura", String.valueOf(error(R.id.et_recharge_date)));

        type(R.id.et_recharge_date, DateFormatter.format(today(0).getTime()));
        type(R.id.et_recharge_expiration, DateFormatter.format(today(0).getTime()));
        click(R.id.btn_save_vehicle);
        // An expiration on the recharge day itself is refused with "Requer data futura", and the
        // recharge date is not saved either.
        assertEquals("Requer data futura", String.valueOf(error(R.id.et_recharge_expiration)));
        assertNull(stored().getRechargeDate());

        // Yesterday and thirty days ahead pass both checks and are saved.
        pickDate(R.id.btn_recharge_date, today(-1));
        pickDate(R.id.btn_recharge_expiration, today(30));
        click(R.id.btn_save_vehicle);
        assertEquals(string(R.string.save_success), toast());
        Vehicle v = stored();
        assertEquals(DateFormatter.format(today(-1).getTime()), DateFormatter.format(v.getRechargeDate()));
        assertEquals(DateFormatter.format(today(30).getTime()), DateFormatter.format(v.getRechargeExpiration()));

        DateMask mask = new DateMask();
        // The mask reads "0512" as the number 512, dropping the leading zero.
        mask.accept("0512");
        assertEquals(Long.valueOf(512), mask.getToLong());
    }

    @Test
    public void aScreenOpenWhenTheActivityIsRebuiltGivesWayToTheStartScreen() throws Exception {
        openVehicle(tracker(PHONE, "1234", "TLT 2.0"));
        click(R.id.btn_select_car);
        assertTrue(shown(controller.get()) instanceof SelectVehicleFragment);

        // After recreate the registration form is shown again, not the select-vehicle screen that
        // was open.
        controller.recreate();
        idle();
        assertTrue(shown(controller.get()) instanceof RegisterVehicleFragment);
    }
}
