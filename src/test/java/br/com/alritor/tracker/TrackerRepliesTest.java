/*
 * Feeds tracker replies in as incoming texts and checks what follows. Positions, statuses and
 * firmware versions are stored for the sending vehicle, alerts become notifications, pending
 * commands are answered, and old records go when space runs short. The tests rely on state kept
 * across replies: CommandManager's callbacks and waiting commands, the stored TrackerStatus, and
 * each vehicle's last position. A sender is matched to a vehicle by phone number, and a number
 * with no vehicle reaches only callbacks registered for every sender.
 */
package br.com.alritor.tracker;

import android.app.Notification;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import br.com.alritor.dao.DB;
import br.com.alritor.dao.MessagingHistory;
import br.com.alritor.dao.ReceivedMessage;
import br.com.alritor.dao.TrackingHistory;
import br.com.alritor.dao.Vehicle;
import br.com.alritor.trackerlib.Command;
import br.com.alritor.trackerlib.CommandCallback;
import br.com.alritor.trackerlib.CommandManager;
import br.com.alritor.trackerlib.controller.BlockingCommandController;
import br.com.alritor.trackerlib.parser.ParserPool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tracker's replies through MessageReceiver, ParserPool and CommandManager. */
public class TrackerRepliesTest extends ReplyTestCase {

    /**
     * The coordinates are degrees and minutes: -23 30.0000 is -(23 + 30/60) = -23.5 and -46
     * 15.0000 is -46.25, the values the first test expects.
     */
    static final String LOCATION = "MSG:\nLOC: -23 30.0000 -46 15.0000\nSAT: 8\nVEL: 42 KM/H\n"
            + "http://maps.google.com/?q=-23.5,-46.25";

    @Test
    public void locationReplyIsStoredAsTheVehiclesPosition() throws Exception {
        Vehicle car = vehicle(PHONE, "1234");

        reply(PHONE, LOCATION);

        TrackingHistory position = DB.TrackingHistories.loadAll().get(0);
        assertEquals(car.getId().longValue(), position.getVehicleId());
        assertEquals(-23.5, position.getLatitude(), 1e-9);
        assertEquals(-46.25, position.getLongitude(), 1e-9);
        assertEquals(42f, position.getSpeed(), 0);
        assertEquals("LOC", DB.ReceivedMessages.loadAll().get(0).getResponseType());
    }

    @Test
    public void everyReplyKindIsRecognised() throws Exception {
        // MessageReceiver loads raw/messages_latest.xml on its first text.
        reply(PHONE, "MSG: AGUARDANDO SINAL");
        // Each row pairs a reply text with the response code ParserPool must give; two differently
        // shaped texts both map to RS because a full status arrives split over two texts.
        String[][] replies = {
                {"MSG: VEICULO: BLOQUEADO", "BV"},
                {"MSG: VEICULO: DESBLOQUEADO", "DV"},
                {"MSG: RASTREADOR: ATIVADO", "AR"},
                {"MSG: RASTREADOR: DESATIVADO", "DR"},
                {"MSG: CERCA ELETRONICA: ATIVADA", "AC"},
                {"MSG: CERCA ELETRONICA: DESATIVADA", "DC"},
                {"MSG:\nVEICULO: BLOQUEADO\nRASTREADOR: ATIVADO", "BL"},
                {"MSG:\nVEICULO: DESBLOQUEADO\nRASTREADOR: DESATIVADO", "DL"},
                {"MSG: ALERTA DE DISPARO: ATIVADO", "AD"},
                {"MSG: ALERTA DE DISPARO: DESATIVADO", "DD"},
                {"MSG: ANTI-JAMMER: ATIVADO", "RJ"},
                {"MSG: ANTI-JAMMER: DESATIVADO", "DJ"},
                {"MSG: ENVIE A NOVA SENHA", "AS"},
                {"MSG: SENHA ALTERADA", "PASS"},
                {"MSG: SENHA INVALIDA", "INVALID_PASSWORD"},
                {"MSG: ENVIE O NOVO NUMERO", "AN"},
                {"MSG: N1: 11911110001 ALTERADO", "PHONE_CHANGE"},
                {"MSG: N2: NUMERO APAGADO", "PHONE_DELETE"},
                {"MSG: NUMERO INVALIDO", "PHONE_ERROR"},
                {"MSG: COMANDOS DISPONIVEIS: BV DV AR DR", "AJ"},
                {"MSG: AGUARDANDO SINAL", "WAITING_SIGNAL"},
                {"MSG:\nVEICULO: BLOQUEADO\nRASTREADOR: ATIVADO\nALARME: NAO DISPARANDO", "RS"},
                {"MSG:\nN1: 11911110001\nN2: 11911110002", "RS"},
                {"MSG:\nREVISAO: TLT-V2.1", "RV"},
                {LOCATION, "LOC"},
                {"MSG:\nLOCALIZACAO DO VEICULO: -23 30 -46 15\nSATELITES EM USO: 7\nVELOCIDADE: 0", "LOC"},
                {"MSG: !! ALERTA !!\nALARME DO VEICULO: DISPARANDO", "ALERT"},
                {"MSG: !! ALERTA !!\nBATERIA DO VEICULO: REMOVIDA", "BATTERY_ALERT"},
                {"MSG: !! ALERTA !!\nCERCA ELETRONICA: VIOLADA", "FENCE_ALERT"},
                {"MENSAGEM: COMANDO DESCONHECIDO", "ERROR"},
        };
        for (String[] r : replies) {
            // The reply text is the assertion message, so a failure names its row.
            assertEquals(r[0], r[1], ParserPool.parseMessage(r[0]).getResponse().toString());
        }
    }

    @Test
    public void commandConfirmationsUpdateTheStatusAndAnswerThePendingCommand() throws Exception {
        Vehicle car = vehicle(PHONE, "1234");
        // Steps run in order on one vehicle and the flags carry over, so each expected set depends
        // on the steps before it. For example, BLOCK then ACTIVATE gives "blocked tracking
        // blockLocate", and UNBLOCK then leaves only "tracking". The trigger-alert steps leave the
        // flags unchanged because flags() has no entry for them.
        Object[][] steps = {
                {Command.BLOCK_VEHICLE, "VEICULO: BLOQUEADO", "blocked"},
                {Command.ACTIVATE_TRACKER, "RASTREADOR: ATIVADO", "blocked tracking blockLocate"},
                {Command.UNBLOCK_VEHICLE, "VEICULO: DESBLOQUEADO", "tracking"},
                {Command.ACTIVATE_ELECTRONIC_FENCE, "CERCA ELETRONICA: ATIVADA", "tracking fence"},
                {Command.ACTIVATE_TRIGGER_ALERT, "ALERTA DE DISPARO: ATIVADO", "tracking fence"},
                {Command.DEACTIVATE_TRACKER, "RASTREADOR: DESATIVADO", "fence"},
                {Command.BLOCK_AND_ACTIVATE_TRACKER, "VEICULO: BLOQUEADO\nRASTREADOR: ATIVADO",
                        "blocked tracking fence blockLocate"},
                {Command.DEACTIVATE_ELECTRONIC_FENCE, "CERCA ELETRONICA: DESATIVADA",
                        "blocked tracking blockLocate"},
                {Command.DEACTIVATE_TRIGGER_ALERT, "ALERTA DE DISPARO: DESATIVADO",
                        "blocked tracking blockLocate"},
                {Command.UNBLOCK_AND_DEACTIVATE_TRACKER, "VEICULO: DESBLOQUEADO\nRASTREADOR: DESATIVADO", ""},
        };
        for (Object[] step : steps) {
            Command command = (Command) step[0];
            CommandManager.sendCommand(PHONE, command, "1234", answered(command));
            // The text sent is an asterisk, the password and the command code, e.g. "*1234BV".
            assertEquals("*1234" + command, lastSms().getText());

            reply(PHONE, "MSG:\n" + step[1]);

            MessagingHistory sent = last(DB.MessagingHistories.loadAll());
            assertEquals(command.toString(), sent.getResponse());
            assertNotNull(sent.getResponseDate());
            ReceivedMessage received = last(DB.ReceivedMessages.loadAll());
            assertEquals(command.toString(), received.getResponseType());
            // The reply is stored as a ReceivedMessage linked to the history row of the command it
            // answered.
            assertEquals(sent.getId(), received.getMessagingHistoryId());
            assertEquals(command.toString(), step[2], flags(car));
        }
    }

    @Test
    public void statusInTwoTextsAndVersionRepliesAreStored() throws Exception {
        Vehicle car = vehicle(PHONE, "1234");

        reply(PHONE, "MSG:\nVEICULO: BLOQUEADO\nRASTREADOR: ATIVADO\nALERTA DE DISPARO: ATIVADO\n"
                + "ALARME: NAO DISPARANDO\nCERCA ELETRONICA: ATIVADA\nBATERIA: CONECTADA");
        // This is the second half of the status, carrying the phone numbers.
        reply(PHONE, "MSG:\nN1: 11911110001\nN2: 11911110002\nN3:\nN4:");
        reply(PHONE, "MSG:\nREVISAO: TLT-V2.1");

        assertEquals("blocked tracking fence blockLocate", flags(car));
        assertEquals("CONECTADA", status(car).getBatteryStatus());
        // The version is written on the vehicle row, so the local object must be refreshed before
        // it is read.
        DB.Vehicles.refresh(car);
        assertEquals("TLT-V2.1", car.getFirmwareVersion());
    }

    @Test
    public void positionsWithinTenMetresRefreshTheLastOne() throws Exception {
        vehicle(PHONE, "1234");

        reply(PHONE, LOCATION);
        // The latitude differs by 0.004 minutes, or 0.004/60 ≈ 0.0000667 degrees, about 7.4 m.
        // That is within ten metres, so the existing row takes the new latitude and speed instead
        // of a new row being added.
        reply(PHONE, "MSG:\nLOCALIZACAO DO VEICULO: -23 30.0040 -46 15.0000\nSATELITES EM USO: 7\n"
                + "VELOCIDADE: 5 KM/H");
        List<TrackingHistory> positions = DB.TrackingHistories.loadAll();
        assertEquals(1, positions.size());
        assertEquals(-23.5 - 0.004 / 60, positions.get(0).getLatitude(), 1e-9);
        assertEquals(5f, positions.get(0).getSpeed(), 0);

        // Against the updated 30.0040 this differs by 0.007 minutes, about 13 m, so a second row
        // is added.
        reply(PHONE, "MSG:\nLOCALIZACAO DO VEICULO: -23 30.0110 -46 15.0000\nSATELITES EM USO: 7\n"
                + "VELOCIDADE: 9 KM/H");
        assertEquals(2, DB.TrackingHistories.loadAll().size());

        Vehicle other = vehicle("11987650002", "1234");
        // The same place as the first vehicle's first position still adds a row, because the
        // distance is measured only against the sender's own last position.
        reply("11987650002", LOCATION);
        positions = DB.TrackingHistories.loadAll();
        assertEquals(3, positions.size());
        assertEquals(other.getId().longValue(), last(positions).getVehicleId());
    }

    @Test
    public void alertsNotifyAndTheirTapOpensTheVehicle() throws Exception {
        Vehicle car = vehicle(PHONE, "1234");
        int id = car.getId().intValue();
        reply(PHONE, "MSG: CERCA ELETRONICA: ATIVADA");
        String[][] alerts = {
                {"MSG: !! ALERTA !!\nALARME DO VEICULO: DISPARANDO", "Alarme disparando!"},
                {"MSG: !! ALERTA !!\nBATERIA DO VEICULO: REMOVIDA", "Bateria removida!"},
                {"MSG: !! ALERTA !!\nCERCA ELETRONICA: VIOLADA", "Cerca eletrônica violada!"},
        };
        for (String[] alert : alerts) {
            reply(PHONE, alert[0]);

            // Every alert uses the vehicle id as its notification id, so each one replaces the
            // previous one and the latest is read.
            Notification shown = notifications().getNotification(id);
            assertEquals(alert[1], shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            Intent tap = shadowOf(shown.contentIntent).getSavedIntents()[0];
            assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
            assertEquals(id, tap.getIntExtra("NotificationAlert", 0));
            // Only the fence alert asks the opened screen to confirm switching the fence off.
            assertEquals(alert[1].startsWith("Cerca"), tap.getBooleanExtra("ConfirmDeactivateFence", false));
        }
    }

    @Test
    public void senderIsMatchedWithoutPrefixesAndUnknownNumbersOnlyReachCallbacks() throws Exception {
        Vehicle car = vehicle(PHONE, "1234");
        final List<String> heard = new ArrayList<>();
        // Registered with an empty number, this callback hears replies from every sender,
        // including one with no vehicle.
        CommandManager.addOnAnyReceivedCallback("", new CommandCallback(Command.ANY_COMMAND) {
            @Override
            public boolean onResponse() {
                heard.add(getNumber() + " " + getResponse());
                return false;
            }
        });

        reply("11900000000", LOCATION);
        reply("11900000000", "MSG: !! ALERTA !!\nALARME DO VEICULO: DISPARANDO");
        reply("11900000000", "MSG: VEICULO: BLOQUEADO");
        // A sender with no vehicle leaves no position, reply, status or notification behind.
        assertTrue(DB.TrackingHistories.loadAll().isEmpty());
        assertTrue(DB.ReceivedMessages.loadAll().isEmpty());
        assertTrue(DB.TrackerStatus.loadAll().isEmpty());
        assertTrue(notifications().getAllNotifications().isEmpty());

        // Senders with a leading 0 or a +55 prefix are both matched to the vehicle, so both
        // replies update its flags.
        reply("0" + PHONE, "MSG: VEICULO: BLOQUEADO");
        replyInternational("55" + PHONE, "MSG: RASTREADOR: ATIVADO");
        assertEquals("blocked tracking blockLocate", flags(car));
        assertEquals(2, DB.ReceivedMessages.loadAll().size());
        // Callbacks fire in reply order, and the prefixed senders are reported as the bare vehicle
        // number.
        assertEquals("[11900000000 LOC, 11900000000 ALERT, 11900000000 BV, " + PHONE + " BV, "
                + PHONE + " AR]", heard.toString());
    }

    @Test
    public void errorRepliesGoToTheOldestWaitingCommandOfTheirTracker() throws Exception {
        vehicle(PHONE, "1234");
        final List<String> heard = new ArrayList<>();
        // A command to a number with no vehicle gets no MessagingHistory row, so in the list below
        // index 0 is AR and index 1 is BV.
        CommandManager.sendCommand("11987650002", Command.DEACTIVATE_TRACKER, "1234", answered(Command.DEACTIVATE_TRACKER));
        for (final Command command : new Command[]{Command.ACTIVATE_TRACKER, Command.BLOCK_VEHICLE}) {
            CommandManager.sendCommand(PHONE, command, "1234", new CommandCallback(command) {
                @Override
                public boolean onResponse() {
                    heard.add(command + " " + getResponse());
                    return true;
                }
            });
        }

        // An error reply answers only the oldest waiting command of this sender: AR gets
        // INVALID_PASSWORD and BV keeps waiting.
        reply(PHONE, "MSG: SENHA INVALIDA");
        List<MessagingHistory> sent = DB.MessagingHistories.loadAll();
        assertEquals("[AR INVALID_PASSWORD]", heard.toString());
        assertEquals("INVALID_PASSWORD", sent.get(0).getResponse());
        assertNull(sent.get(1).getResponse());

        // The next error goes to the next waiting command, BV, and is recorded as ERROR.
        reply(PHONE, "MSG: ERRO DE SINTAXE");
        assertEquals("[AR INVALID_PASSWORD, BV ERROR]", heard.toString());
        assertEquals("ERROR", sent.get(1).getResponse());
    }

    @Test
    public void aDeliveryReachesOnlyItsOwnSendAndTheCallbacksWaitingOnItsNumber() throws Exception {
        Vehicle car = vehicle(PHONE, "1234");
        final List<String> heard = new ArrayList<>();
        CommandCallback waiting = new CommandCallback(Command.ACTIVATE_TRACKER) {
            @Override
            public boolean onResponse() {
                return true;
            }

            @Override
            public void onMessageDelivered() {
                heard.add("delivered");
            }
        };
        // Waits for an ACTIVATE_TRACKER sent to PHONE without sending anything itself.
        CommandManager.addCallback(PHONE, Command.ACTIVATE_TRACKER, waiting);
        CommandManager.sendCommand("11987650002", Command.ACTIVATE_TRACKER, "1234", answered(Command.ACTIVATE_TRACKER));
        // Delivery of a text sent to another number does not reach a callback waiting on PHONE.
        deliverLastSms();
        assertEquals("[]", heard.toString());

        CommandManager.sendCommand(PHONE, Command.BLOCK_VEHICLE, "1234", answered(Command.BLOCK_VEHICLE));
        CommandManager.sendCommand(PHONE, Command.ACTIVATE_TRACKER, "1234", answered(Command.ACTIVATE_TRACKER));
        // Only the last send, ACTIVATE_TRACKER to PHONE, is delivered, so the waiting callback
        // hears it while BLOCK_VEHICLE stays undelivered.
        deliverLastSms();
        assertEquals("[delivered]", heard.toString());
        List<MessagingHistory> sent = DB.MessagingHistories.loadAll();
        assertNull(sent.get(0).getDeliveredDate());
        assertNotNull(sent.get(1).getDeliveredDate());
        // With the BLOCK_VEHICLE send undelivered, no blocking command is reported for the car.
        assertNull(BlockingCommandController.getBlockingCommand(car));

        CommandManager.removeCallback(waiting);
        CommandManager.sendCommand(PHONE, Command.ACTIVATE_TRACKER, "1234", answered(Command.ACTIVATE_TRACKER));
        // After removeCallback, later deliveries no longer reach the removed callback.
        deliverLastSms();
        assertEquals("[delivered]", heard.toString());
    }

    @Test
    public void oldRepliesMessagesAndPositionsAreClearedOnceADayWhenTheDatabaseOutgrowsFreeSpace()
            throws Exception {
        Vehicle car = vehicle(PHONE, "1234");
        // Two months back counts as old and today as recent for the clean-up.
        Date old = monthsAgo(2), recent = monthsAgo(0);
        MessagingHistory oldAnswered = history(car, old, old);
        MessagingHistory oldPending = history(car, old, null);
        MessagingHistory recentAnswered = history(car, recent, recent);
        received(car, oldAnswered, old);
        position(car, old);
        position(car, recent);

        // With the roomy disk from ReplyTestCase nothing is removed.
        reply(PHONE, "MSG: AGUARDANDO SINAL");
        assertEquals(2, DB.TrackingHistories.count());

        // One block each of total, free and available space, so the database outgrows the free
        // space.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1, 1, 1);
        reply(PHONE, "MSG: AGUARDANDO SINAL");
        // Still nothing is removed, since the check runs at most once a day.
        assertEquals(2, DB.TrackingHistories.count());

        // Moves the last check back 25 hours (25 × 3,600,000 ms), more than a day, so the next
        // reply runs the clean-up.
        prefs().edit().putLong("LAST_DB_SIZE_CHECK_DATE_LONG", monthsAgo(0).getTime() - 25 * 3600000L)
                .commit();
        reply(PHONE, "MSG: AGUARDANDO SINAL");
        // The old position is removed and the recent one is kept.
        assertEquals(1, DB.TrackingHistories.count());
        assertEquals(recent, DB.TrackingHistories.loadAll().get(0).getDate());
        // Four replies had been stored: the inserted old one and the three AGUARDANDO SINAL
        // replies. Only the old one goes, leaving 3.
        assertEquals(3, DB.ReceivedMessages.count());
        List<Long> kept = new ArrayList<>();
        for (MessagingHistory mh : DB.MessagingHistories.loadAll()) kept.add(mh.getId());
        // The old answered history row goes, while the old unanswered row and the recent one stay.
        assertEquals("[" + oldPending.getId() + ", " + recentAnswered.getId() + "]", kept.toString());
    }

    private static Date monthsAgo(int months) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -months);
        return c.getTime();
    }

    private static MessagingHistory history(Vehicle car, Date sent, Date answered) {
        MessagingHistory mh = new MessagingHistory();
        mh.setCommand("AR");
        mh.setCommandText("*1234AR");
        mh.setSendDate(sent);
        // Response and response date are set only for an answered command; null marks it as still
        // waiting.
        mh.setResponse(answered == null ? null : "AR");
        mh.setResponseDate(answered);
        mh.setVehicle(car);
        DB.MessagingHistories.insert(mh);
        return mh;
    }

    private static void received(Vehicle car, MessagingHistory mh, Date date) {
        ReceivedMessage rm = new ReceivedMessage();
        rm.setResponseType("AR");
        rm.setResponseDate(date);
        rm.setVehicle(car);
        rm.setMessagingHistory(mh);
        DB.ReceivedMessages.insert(rm);
    }

    private static void position(Vehicle car, Date date) {
        TrackingHistory th = new TrackingHistory();
        th.setLatitude(-23.5);
        th.setLongitude(-46.25);
        th.setSpeed(0f);
        th.setDate(date);
        th.setVehicle(car);
        DB.TrackingHistories.insert(th);
    }
}
