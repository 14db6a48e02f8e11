/*
 * Exercises the main screen's command buttons against simulated tracker replies. Each click must
 * send "*" plus the vehicle's password plus a command code by SMS and show that button's progress
 * bar while the command is pending. On the reply the bar hides, the selected buttons change, a
 * toast appears and the vehicle's status flags are stored. pending and selected turn the visible
 * bars and selected buttons into space-separated names, so whole screen states compare as strings.
 * They read the activity field, which mainScreen or start must set first.
 */
package br.com.alritor.tracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Date;

import br.com.alritor.dao.DB;
import br.com.alritor.dao.MessagingHistory;
import br.com.alritor.dao.Vehicle;
import br.com.alritor.trackerlib.formatter.DateFormatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's commands. */
public class MainScreenTest extends ReplyTestCase {

    private MainActivity activity;

    @Test
    public void trackerButtonActivatesTrackingWhenTheTrackerConfirms() throws Exception {
        Vehicle car = mainScreen();

        click(R.id.btn_enable_tracker);
        // The text is "*" plus the password given to vehicle() plus the code, e.g. "*1234" + "AR".
        assertEquals("*1234AR", lastSms().getText());
        assertEquals("progressBar1", pending());

        // Only the reply from the vehicle's number hides the bar and changes the selection.
        reply(PHONE, "MSG: RASTREADOR: ATIVADO");

        assertEquals("", pending());
        assertEquals("tracker", selected());
        assertEquals("Rastreador ativado", ShadowToast.getTextOfLatestToast());
        assertEquals("tracking", flags(car));
    }

    @Test
    public void eachCommandButtonFollowsTheTrackersReply() throws Exception {
        Vehicle car = mainScreen();
        // Each row holds the button, a piece of the confirmation question (null when none is
        // asked), the command code, the reply body, the bar shown while pending, the buttons
        // selected after the reply, the toast and the stored flags. Rows run in order on one
        // vehicle, so each expects the state the rows before it left. The same button sends
        // opposite codes depending on that state: the fence button sends AC first and DC once the
        // fence is on.
        Object[][] steps = {
                {R.id.btn_enable_cerca, "ativar a cerca", "AC", "CERCA ELETRONICA: ATIVADA", "progressBar2",
                        "fence", "Cerca eletrônica ativada", "fence"},
                {R.id.btn_enable_cerca, "desativar a cerca", "DC", "CERCA ELETRONICA: DESATIVADA", "progressBar2",
                        "", "Cerca eletrônica desativada", ""},
                {R.id.btn_block_vehicle, "deseja bloquear", "BV", "VEICULO: BLOQUEADO", "progressBar4",
                        "block", "Veículo bloqueado", "blocked"},
                {R.id.btn_block_vehicle, "deseja desbloquear", "DV", "VEICULO: DESBLOQUEADO", "progressBar4",
                        "", "Veículo desbloqueado", ""},
                {R.id.btn_block_locate_vehicle, "deseja bloquear", "BL", "VEICULO: BLOQUEADO\nRASTREADOR: ATIVADO",
                        "progressBar5", "tracker block blockLocate", "Veículo bloqueado e rastreador ativado",
                        "blocked tracking blockLocate"},
                {R.id.btn_enable_tracker, null, "DR", "RASTREADOR: DESATIVADO", "progressBar1",
                        "block", "Rastreador desativado", "blocked"},
                {R.id.btn_block_vehicle, "deseja desbloquear", "DV", "VEICULO: DESBLOQUEADO", "progressBar4",
                        "", "Veículo desbloqueado", ""},
                {R.id.btn_block_locate_vehicle, "deseja bloquear", "BL", "VEICULO: BLOQUEADO\nRASTREADOR: ATIVADO",
                        "progressBar5", "tracker block blockLocate", "Veículo bloqueado e rastreador ativado",
                        "blocked tracking blockLocate"},
                {R.id.btn_block_locate_vehicle, "deseja desbloquear", "DL",
                        "VEICULO: DESBLOQUEADO\nRASTREADOR: DESATIVADO", "progressBar5", "",
                        "Veículo desbloqueado e rastreador desativado", ""},
        };
        // State carries across rows. After BL leaves tracker, block and blockLocate on, DR drops
        // tracker and blockLocate but keeps block, so the flags read "blocked".
        for (Object[] step : steps) {
            click((Integer) step[0]);
            if (step[1] != null) assertTrue(yes().contains((String) step[1]));
            assertEquals("*1234" + step[2], lastSms().getText());
            assertEquals(step[4], pending());

            // Replies are "MSG:" and a line break, then the body; the BL and DL bodies report both
            // the vehicle and the tracker on two lines.
            reply(PHONE, "MSG:\n" + step[3]);

            assertEquals("", pending());
            // The command code prefixes each failure message so the failing row can be identified.
            assertEquals(step[2] + " buttons", step[5], selected());
            assertEquals(step[6], ShadowToast.getTextOfLatestToast());
            assertEquals(step[2] + " status", step[7], flags(car));
        }
    }

    @Test
    public void vehicleSpinnerShowsEachVehiclesStoredStateAndPendingCommands() throws Exception {
        pastFirstRun();
        vehicle(PHONE, "1234");
        vehicle("11987650002", "4321");
        // The second vehicle's reply arrives before the screen opens, so the spinner must show its
        // stored blocked state.
        reply("11987650002", "MSG: VEICULO: BLOQUEADO");
        activity = start();
        Spinner spinner = (Spinner) activity.findViewById(R.id.spn_vehicle);

        // The AR command stays pending on the first vehicle while the spinner moves away from it.
        click(R.id.btn_enable_tracker);
        choose(spinner, 1);
        // Pending bars and selections belong to the chosen vehicle: the second shows no bar and
        // only its block.
        assertEquals("", pending());
        assertEquals("block", selected());

        choose(spinner, 0);
        assertEquals("progressBar1", pending());
        assertEquals("", selected());

        choose(spinner, 1);
        // A reply for the first vehicle while the second is shown leaves the second's buttons
        // alone; it appears once the first is chosen again.
        reply(PHONE, "MSG: RASTREADOR: ATIVADO");
        assertEquals("block", selected());
        choose(spinner, 0);
        assertEquals("", pending());
        assertEquals("tracker", selected());
    }

    @Test
    public void unansweredCommandsTimeOutSayingWhetherTheTrackerGotThem() throws Exception {
        mainScreen();
        // A 50 ms minute lets the unanswered commands time out within awaitDialog's 10-second
        // limit.
        DateFormatter.MINUTE_MILLIS = 50;

        click(R.id.btn_enable_tracker);
        // AR was never delivered, so the timeout says the tracker did not receive it, and the
        // button is left unselected.
        awaitDialog(activity.getString(R.string.message_timeout_not_received));
        assertEquals("", pending());
        assertEquals("", selected());

        click(R.id.btn_enable_cerca);
        yes();
        // This time the SMS is marked delivered, so the timeout message says the tracker got it.
        deliverLastSms();
        awaitDialog(activity.getString(R.string.message_timeout_received));
        assertEquals("", pending());
    }

    @Test
    public void blockingCommandsLockTheVehicleUntilItReplies() throws Exception {
        Vehicle car = mainScreen();
        click(R.id.btn_block_vehicle);
        yes();
        deliverLastSms();

        // The newest MessagingHistory row records BV's code, its full SMS text, RESULT_OK as the
        // send result, and both the send and delivery dates.
        MessagingHistory sent = last(DB.MessagingHistories.loadAll());
        assertEquals("BV *1234BV", sent.getCommand() + " " + sent.getCommandText());
        assertEquals(Activity.RESULT_OK, sent.getSentCode().intValue());
        assertNotNull(sent.getSendDate());
        assertNotNull(sent.getDeliveredDate());

        Object blockSms = lastSms();
        // While BV has no reply, another command is refused with a wait dialog and sends no SMS,
        // so lastSms stays the very same object.
        click(R.id.btn_enable_tracker);
        idle();
        String wait = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The regex accepts 110 to 120 seconds; for example "115 segundos" matches.
        assertTrue(wait, wait.matches("Aguarde a finalização do comando BV por aproximadamente (1[01]\\d|120) segundos"));
        assertSame(blockSms, lastSms());
        assertEquals("progressBar4", pending());

        // After the reply the vehicle is free again and AR goes out.
        reply(PHONE, "MSG: VEICULO: BLOQUEADO");
        click(R.id.btn_enable_tracker);
        assertEquals("*1234AR", lastSms().getText());
        Date blockDelivered = sent.getDeliveredDate();
        deliverLastSms();
        // Delivering AR leaves BV's delivery date untouched; assertSame checks that it is the same
        // Date object.
        assertSame(blockDelivered, sent.getDeliveredDate());
        click(R.id.btn_enable_cerca);
        yes();
        assertEquals("*1234AC", lastSms().getText());

        // With firmware "TLT-V2.1", a block reply followed by another click shows the BV wait
        // message with 50 to 69 seconds instead.
        car.setFirmwareVersion("TLT-V2.1");
        DB.Vehicles.update(car);
        reply(PHONE, "MSG: VEICULO: BLOQUEADO");
        click(R.id.btn_enable_tracker);
        wait = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(wait, wait.matches("Aguarde a finalização do comando BV por aproximadamente [56]\\d segundos"));
    }

    @Test
    public void perimeterButtonOffersThePaidVersion() throws Exception {
        mainScreen();

        Object before = lastSms();
        // The perimeter button opens the paid-version dialog and sends nothing, so the last SMS is
        // unchanged.
        click(R.id.btn_enable_control_perimeter);

        assertEquals(activity.getString(R.string.get_paid_version_dialog),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertSame(before, lastSms());
    }

    @Test
    public void alertsOpenTheScreenOfferingToBlockOrToDeactivateTheFence() throws Exception {
        pastFirstRun();
        Vehicle car = vehicle(PHONE, "1234");
        // The NotificationAlert extra (the vehicle's id) together with ConfirmBlock opens the
        // screen straight on a block confirmation naming the vehicle.
        activity = start(new Intent(context(), MainActivity.class)
                .putExtra("NotificationAlert", car.getId().intValue()).putExtra("ConfirmBlock", true));
        assertEquals("Tem certeza que deseja bloquear o veículo Carro 01?", yes());
        assertEquals("*1234BV", lastSms().getText());
        // The block confirmed from the alert shows progressBar5. On the reply it selects tracker,
        // block and blockLocate, just as BL does from its button.
        assertEquals("progressBar5", pending());
        reply(PHONE, "MSG: VEICULO: BLOQUEADO");
        assertEquals("", pending());
        assertEquals("tracker block blockLocate", selected());
        assertEquals("Veículo bloqueado e rastreador ativado", ShadowToast.getTextOfLatestToast());
        assertEquals("blocked tracking blockLocate", flags(car));
        // The first screen is torn down so the next start opens from the notification's intent
        // alone.
        controller.pause().stop().destroy();

        reply(PHONE, "MSG: CERCA ELETRONICA: ATIVADA");
        // The fence is turned on and then a violation alert arrives. The alert posts a
        // notification under the vehicle's id, and its content intent, replayed, offers to
        // deactivate the fence.
        reply(PHONE, "MSG: !! ALERTA !!\nCERCA ELETRONICA: VIOLADA");
        activity = start(shadowOf(notifications().getNotification(car.getId().intValue()).contentIntent)
                .getSavedIntents()[0]);
        assertEquals("Tem certeza que deseja desativar a cerca eletrônica no veículo Carro 01?", yes());
        assertEquals("*1234DC", lastSms().getText());
        reply(PHONE, "MSG: CERCA ELETRONICA: DESATIVADA");
        assertEquals("Cerca eletrônica desativada", ShadowToast.getTextOfLatestToast());
        // Deactivating the fence keeps the block and tracking flags from before.
        assertEquals("blocked tracking blockLocate", flags(car));
    }

    // -------------------------------------------------------------------------------------------

    private Vehicle mainScreen() {
        // After pastFirstRun, adds one vehicle on PHONE with password 1234, opens the activity
        // into the field and checks that it landed on the main fragment.
        pastFirstRun();
        Vehicle car = vehicle(PHONE, "1234");
        activity = start();
        assertTrue(shown(activity) instanceof MainFragment);
        return car;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // idle() runs right after the click so the next check sees what the click started.
        idle();
    }

    /** Answers yes to the confirmation shown; returns its question. */
    private static String yes() {
        // Idles first so the confirmation is shown before it is read, and returns the question so
        // callers can check its wording.
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String question = shadowOf(dialog).getMessage().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return question;
    }

    private static void choose(Spinner spinner, int position) {
        spinner.setSelection(position);
        // idleFor advances the main looper's clock by 100 ms, so the spinner's selection callbacks
        // run before the caller checks the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The progress bars shown. */
    private String pending() {
        // For example, with only progressBar4 visible the result is "progressBar4", and with none
        // visible it is "".
        StringBuilder shown = new StringBuilder();
        int[] bars = {R.id.progressBar1, R.id.progressBar2, R.id.progressBar3, R.id.progressBar4, R.id.progressBar5};
        for (int bar : bars) {
            if (activity.findViewById(bar).getVisibility() == View.VISIBLE) {
                shown.append(' ').append(activity.getResources().getResourceEntryName(bar));
            }
        }
        return shown.toString().trim();
    }

    /** The command buttons shown as on. */
    private String selected() {
        // Names follow the fixed button order, so tracker and block on give "tracker block"
        // whatever order they were set in.
        StringBuilder on = new StringBuilder();
        int[] buttons = {R.id.btn_enable_tracker, R.id.btn_enable_cerca, R.id.btn_enable_control_perimeter,
                R.id.btn_block_vehicle, R.id.btn_block_locate_vehicle};
        String[] names = {"tracker", "fence", "perimeter", "block", "blockLocate"};
        for (int i = 0; i < buttons.length; i++) {
            if (activity.findViewById(buttons[i]).isSelected()) on.append(' ').append(names[i]);
        }
        return on.toString().trim();
    }

    /** Waits for the command's timer to show the given message. */
    private static void awaitDialog(String message) throws Exception {
        // Polls every 10 ms, idling each time, until the latest AlertDialog's message equals the
        // text exactly; fails after 10 seconds.
        long until = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && message.equals(shadowOf(dialog).getMessage().toString())) return;
            assertTrue("no dialog: " + message, System.currentTimeMillis() < until);
            Thread.sleep(10);
        }
    }
}
