/*
 * Sends commands to tracker units by SMS and routes each tracker reply to callbacks, database logs
 * and default handlers. initialize must run first, since the send and register paths use the
 * shared context. sendCommand builds the text, stores a MessagingHistory row, registers one-shot
 * receivers for its own "sent" and "delivered" broadcasts, sends the SMS and appends the callback
 * to awaitingResponses. receiveResponse then loads the vehicle, releases the blocking lock, links
 * the reply to a pending history row, logs it, notifies every general callback and then picks
 * waiting callbacks or a default handler by response type. All state lives in static fields shared
 * by every caller.
 */
package br.com.alritor.trackerlib;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.telephony.SmsManager;
import android.util.Log;

import br.com.alritor.dao.DB;
import br.com.alritor.dao.MessagingHistory;
import br.com.alritor.dao.ReceivedMessage;
import br.com.alritor.dao.TrackerStatus;
import br.com.alritor.dao.TrackerStatusDao;
import br.com.alritor.dao.TrackingHistory;
import br.com.alritor.dao.TrackingHistoryDao;
import br.com.alritor.dao.Vehicle;
import br.com.alritor.trackerlib.controller.BlockingCommandController;
import br.com.alritor.trackerlib.parser.DefaultResponseHandler;
import br.com.alritor.trackerlib.parser.EntityLatLang;
import br.com.alritor.trackerlib.parser.ParseResult;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class CommandManager {

	private static String TAG = "CommandManager";
    /**
     * Set by initialize and read by every send and registration; before initialize runs,
     * context.registerReceiver throws NullPointerException.
     */
    private static Context context;

	// Callbacks waiting for the response of a sent command
    private static LinkedList<CommandCallback> awaitingResponses = new LinkedList<>();

    // Callbacks notified of every received response, set by callers of
    // addOnAnyReceivedCallback(...)
    private static LinkedList<CommandCallback> generalResponses = new LinkedList<CommandCallback>();

    // Numbers the sends: each send's PendingIntents carry its number as request code and extra,
    // so its "sent" and "delivered" receivers hear only its own broadcasts.
    private static final AtomicInteger sendCount = new AtomicInteger();

	/**
	 * Must be called before sendCommand or addCallback, because both register broadcast receivers
	 * on this context.
	 */
	public static void initialize(Context context) {
        CommandManager.context = context;
	}

	/**
	 * Sends a Command to the Tracker unit by SMS and notifies the callback of
	 * the send result and delivery through registered
	 * {@link android.content.BroadcastReceiver}s.
	 *
	 * @param phoneNumber
	 * @param command
	 * @param password
	 * @param callback
	 */
	public static void sendCommand(final String phoneNumber, Command command,
	                               String password, final CommandCallback callback) {

		SmsManager sms = SmsManager.getDefault();
		// The text is "*", then the password, then the command code; for example, password "1234"
		// with BLOCK_VEHICLE gives "*1234BV".
		final StringBuilder message = new StringBuilder("*");
		message.append(password);
        message.append(command.toString());

        // Each PendingIntent uses its sendId as its request code. Without this,
        // FLAG_UPDATE_CURRENT would make two sends share one PendingIntent and overwrite each
        // other's extras.
        final int sendId = sendCount.incrementAndGet();
        Intent sentIntent = new Intent("sent").putExtra("sendId", sendId);
        PendingIntent sentPi = PendingIntent.getBroadcast(context,
                sendId, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The number extra is what the addCallback receivers compare against. sendId is what this
        // method's own receiver checks.
        Intent deliveryIntent = new Intent("delivered").putExtra("sendId", sendId).putExtra("number", phoneNumber);
        PendingIntent deliverPi = PendingIntent.getBroadcast(context,
                sendId, deliveryIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // This row is written before sending. It is null when no vehicle has this number or the
        // insert throws, and the log helpers then do nothing.
        final MessagingHistory mh = createMessageHistory(phoneNumber, command, message.toString());

        //Log sending result
        context.registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Every "sent" broadcast reaches every registered receiver, so those from other
                // sends are ignored. The receiver unregisters itself on its first match, so it
                // acts only once.
                if (intent.getIntExtra("sendId", 0) != sendId) return;
                CommandManager.context.unregisterReceiver(this);
                // getResultCode is the result the SMS layer set on the broadcast. onSendError gets
                // it for every outcome, including a successful send.
                logMessageSend(mh, getResultCode());
                callback.onSendError(getResultCode());
            }
        }, new IntentFilter("sent"));

        //Log message delivered
        context.registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra("sendId", 0) != sendId) return;
                CommandManager.context.unregisterReceiver(this);
                Log.i(TAG, String.format("[%s] received [%s]", phoneNumber, command.toString()));
                logMessageDelivered(mh);
                // Locks the blocking command only once delivery is confirmed. receiveResponse
                // releases the lock through unlockBlockingCommand when the tracker answers.
                BlockingCommandController.lockBlockingCommand(command, phoneNumber);
                callback.onMessageDelivered();
            }
        }, new IntentFilter("delivered"));

		//Send message!
		String logMsg = String.format("Sending [%s] to [%s]",
				command.toString(), phoneNumber);
		Log.i(TAG, logMsg);

		//Set number (for callback's unique identification)
        callback.setNumber(phoneNumber);

        // The callback is appended at the tail, so among sendCommand entries the oldest comes
        // first. addCallback instead puts its entries at the head.
        sms.sendTextMessage(phoneNumber, null, message.toString(), sentPi,
                deliverPi);

		//Add CommandCallback into CommandManager waiting list
		awaitingResponses.add(callback);

	}

    /**
     * The custom command's formatted text is sent as is, with no password added here. The callback
     * is matched by the command's expected Response, and no blocking lock is taken on delivery.
     */
    public static void sendCommand(final String phoneNumber, final CustomCommand command,
                                   final CommandCallback callback) {

        SmsManager sms = SmsManager.getDefault();
        final StringBuilder message = new StringBuilder(command.getFormatted());

        final int sendId = sendCount.incrementAndGet();
        Intent sentIntent = new Intent("sent").putExtra("sendId", sendId);
        PendingIntent sentPi = PendingIntent.getBroadcast(context,
                sendId, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent deliveryIntent = new Intent("delivered").putExtra("sendId", sendId).putExtra("number", phoneNumber);
        PendingIntent deliverPi = PendingIntent.getBroadcast(context,
                sendId, deliveryIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The history row stores the expected response name in its command column, so
        // bindResponseToPendingMessage can match it by name.
        final MessagingHistory mh = createMessageHistory(phoneNumber, command, message.toString());

        //Log sending result
        context.registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra("sendId", 0) != sendId) return;
                CommandManager.context.unregisterReceiver(this);
                logMessageSend(mh, getResultCode());
                callback.onSendError(getResultCode());
            }
        }, new IntentFilter("sent"));

        //Log message delivered
        context.registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra("sendId", 0) != sendId) return;
                CommandManager.context.unregisterReceiver(this);
                Log.i(TAG, String.format("[%s] received [%s]", phoneNumber, command.getResponse()));
                logMessageDelivered(mh);
                callback.onMessageDelivered();
            }
        }, new IntentFilter("delivered"));

        //Send message!
        String logMsg = String.format("Sending [%s] to [%s]",
                command.getResponse(), phoneNumber);
        Log.i(TAG, logMsg);

        //Set phone number!
        callback.setNumber(phoneNumber);

        sms.sendTextMessage(phoneNumber, null, message.toString(), sentPi,
                deliverPi);

        //Add CommandCallback into CommandManager waiting list
        awaitingResponses.add(callback);

    }

	/**
	 * The command code, such as "BV", becomes the row's command. Later it is compared, ignoring
	 * case, with the toString() of a received Response.
	 */
	private static MessagingHistory createMessageHistory(final String phoneNumber,
                                                         Command command, String message) {

        MessagingHistory mh;

        try {

            Vehicle vehicle = Vehicle.loadByPhoneNumber(phoneNumber);

            // A number with no vehicle gets no history row; null is returned and nothing is logged
            // for this send.
            if (vehicle == null) return null;

            mh = new MessagingHistory();

            mh.setCommand(command.toString());
            mh.setCommandText(message);
            mh.setVehicle(vehicle);

            DB.MessagingHistories.insertOrReplace(mh);

        } catch (Exception e) {
            e.printStackTrace();
            mh = null;
        }

        return mh;

    }

    /**
     * This is the same as the Command overload, except that the expected response's name is stored
     * as the command.
     */
    private static MessagingHistory createMessageHistory(final String phoneNumber,
                                                         CustomCommand command, String message) {

        MessagingHistory mh;

        try {

            Vehicle vehicle = Vehicle.loadByPhoneNumber(phoneNumber);

            if (vehicle == null) return null;

            mh = new MessagingHistory();

            mh.setCommand(command.getResponse().toString());
            mh.setCommandText(message);
            mh.setVehicle(vehicle);

            DB.MessagingHistories.insertOrReplace(mh);

        } catch (Exception e) {
            e.printStackTrace();
            mh = null;
        }

        return mh;

    }

    /**
     * Records the send time and result code on the row made before sending. Failures are only
     * printed, so the SMS flow goes on.
     */
    private static void logMessageSend(MessagingHistory mh, int sendResultCode) {

        if (mh == null) return;

        try {
            mh.setSendDate(new Date());
            mh.setSentCode(sendResultCode);
            DB.MessagingHistories.insertOrReplace(mh);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stamps the delivery time. A null row, for a number with no vehicle, is skipped.
     */
    private static void logMessageDelivered(MessagingHistory mh) {

        if (mh == null) return;

        try {
            mh.setDeliveredDate(new Date());
            DB.MessagingHistories.insertOrReplace(mh);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

	/**
	 * Handles a relevant message received from a tracker.
	 *
	 * @param messageText
	 * @param phoneNumber
	 * @param parseResult
	 */
	public static void receiveResponse(String messageText, final String phoneNumber,
	                                   ParseResult parseResult) {

        // vehicle is null for numbers without a vehicle, and each helper below checks for that
        // itself.
        Vehicle vehicle = Vehicle.loadByPhoneNumber(phoneNumber);
		Response response = parseResult.getResponse();
		Map<String, String> entries = parseResult.getEntries();

        // The lock is released on any reply, and only then possibly re-taken below for TLT
        // firmware.
        BlockingCommandController.unlockBlockingCommand(vehicle);

        // The firmware version must contain "TLT" and the reply must confirm a block. Otherwise
        // the lock stays released.
        if (vehicle != null &&
                vehicle.getFirmwareVersion() != null &&
                vehicle.getFirmwareVersion().contains("TLT") &&
                (response == Response.BLOCK_VEHICLE ||
                response == Response.BLOCK_AND_ACTIVATE_TRACKER)) {

            //TLT firmware: keep the blocking command locked for 1 more minute
            Command command = response == Response.BLOCK_VEHICLE ?
                    Command.BLOCK_VEHICLE : Command.BLOCK_AND_ACTIVATE_TRACKER;

            BlockingCommandController.lockBlockingCommand(command, phoneNumber, 1);

        }

        // This runs before logReceivedMessage so the received-message row can point to the matched
        // history row.
        MessagingHistory mh = bindResponseToPendingMessage(response, vehicle);

        //Messages from numbers without a vehicle are not logged
        logReceivedMessage(mh, response, vehicle);

        DefaultResponseHandler.handleStatusFromCommands(phoneNumber, response);

        //GENERAL METHODS CALLBACKS
		for(CommandCallback cb : generalResponses) {
			// Each general callback's number is overwritten with this sender's number. It is
			// notified whatever onResponse returns and stays in the list.
			cb.setNumber(phoneNumber);
			notifyResponse(cb, response, messageText, entries);
		}

		//NON-GENERAL CALLBACKS
		switch (response) {

			// The perimeter is checked only when a new tracking row was inserted: the first
			// position, or a move of more than 10 m.
			case LOCATION:
                boolean inserted = logTrackingHistory(vehicle, entries);
                if (inserted) checkPerimeterViolation(vehicle, entries);
				break;
			case ALARM_ALERT:
			case FENCE_ALERT:
			case BATTERY_ALERT:
                DefaultResponseHandler.handleAlert(response, vehicle, entries);
				break;
			// When no pending row matched the reply by command, the reply is attached to the first
			// pending row of this number.
			case ERROR:
			case INVALID_PASSWORD:
                if (mh == null) handleUntraceableResponse(response, phoneNumber);
				//Notify the first waiting callback of this tracker of the ERROR
				for (CommandCallback cb : awaitingResponses) {
					// The first one whose number the sender contains is taken whatever its expected
					// response: the newest addCallback entry, else the oldest sendCommand entry.
					if (phoneNumber.contains(cb.getNumber())) {
						// The callback is removed before it is notified. The break is needed
						// because the foreach iterator would throw ConcurrentModificationException
						// after the list changed.
						removeCallback(cb);
						notifyResponse(cb, response, messageText, entries);
						break;
					}
				}
				break;
            default:
                // With no waiting callbacks, the reply goes straight to the default handler, once.
                if (awaitingResponses.size() == 0) {

                    DefaultResponseHandler.handle(phoneNumber, response, entries);

                } else {

                    boolean handled = false;
                    LinkedList<CommandCallback> toRemove = new LinkedList<>();

                    // Indexed loop with deferred removal: removing here would shift the indices
                    // and skip entries.
                    for (int count = 0; awaitingResponses.size() > count; count++) {

                        CommandCallback cb = awaitingResponses.get(count);

                        // Both the expected response and the number must match. The number is
                        // matched as a substring, so callback number "11999990000" matches sender
                        // "+5511999990000".
                        if (cb.getResponse() == response && phoneNumber.contains(cb.getNumber())) {

                            //Once a callback handled the response, the remaining ones are not notified
                            if (handled || notifyResponse(cb, response, messageText, entries)) {
                                // After the first true result, handled short-circuits. Later
                                // matches are not notified but are still removed.
                                handled = true;
                            }

                            if (handled) {
                                toRemove.add(cb);
                            } else {
                                // A callback that returned false stays waiting, and the default
                                // handler runs for this reply.
                                DefaultResponseHandler.handle(phoneNumber, response, entries);
                            }

                        }
                    }

                    //Remove handled items
                    for (CommandCallback cb : toRemove) {
                        removeCallback(cb);
                    }

                    // The default handler runs once more here, whatever happened in the loop.
                    DefaultResponseHandler.handle(phoneNumber, response, entries);

                }
		}

	}

    /**
	 * Passes the received response to the callback and returns whether
	 * the callback handled it.
	 */
	private static boolean notifyResponse(CommandCallback cb, Response response,
			String messageText, Map<String, String> entries) {

		// The reply data is stored before onResponse so the callback can read it through its
		// getters.
		cb.setResponse(response, messageText, entries);
		return cb.onResponse();

	}

	/**
	 * Returns true only when a new row is inserted. It returns false for a null vehicle, an update
	 * in place, or an exception thrown before the insert.
	 */
	private static boolean logTrackingHistory(Vehicle vehicle, Map<String, String> entries) {

        boolean inserted = false;

        if (vehicle != null) {

            double distanceInMeters = 0;

            try {

                // The vehicle's newest row by date is the reference for measuring movement.
                TrackingHistory lastPosition = DB.TrackingHistories.queryBuilder()
                        .where(TrackingHistoryDao.Properties.VehicleId.eq(vehicle.getId()))
                        .orderDesc(TrackingHistoryDao.Properties.Date)
                        .limit(1)
                        .unique();

                EntityLatLang entity = new EntityLatLang(entries);

                // With no earlier row, the distance stays 0, but the null check below still forces
                // an insert.
                if (lastPosition != null) {

                    //Calculate distance from currentLocation to lastLocation
                    Location loc1 = new Location("");
                    loc1.setLatitude(lastPosition.getLatitude());
                    loc1.setLongitude(lastPosition.getLongitude());

                    Location loc2 = new Location("");
                    loc2.setLatitude(entity.getLatitude());
                    loc2.setLongitude(entity.getLongitude());

                    distanceInMeters = Haversine.distanceBetweenInMeters(loc1, loc2);

                }

                //New position when moved more than 10 meters, otherwise update the last one
                if (lastPosition == null || distanceInMeters > 10) {

                    TrackingHistory newPosition = new TrackingHistory();
                    newPosition.setVehicle(vehicle);
                    newPosition.setSpeed(entity.getCurrentSpeed());
                    newPosition.setDate(new Date());
                    newPosition.setLatitude(entity.getLatitude());
                    newPosition.setLongitude(entity.getLongitude());

                    DB.TrackingHistories.insert(newPosition);

                    inserted = true;

                } else {

                    lastPosition.setDate(new Date());
                    lastPosition.setSpeed(entity.getCurrentSpeed());
                    lastPosition.setLatitude(entity.getLatitude());
                    lastPosition.setLongitude(entity.getLongitude());

                    DB.TrackingHistories.update(lastPosition);

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return inserted;

    }

    /**
     * Reports a violation only when a TrackerStatus row exists with the perimeter enabled and the
     * vehicle has a center and radius set.
     */
    private static void checkPerimeterViolation(Vehicle vehicle, Map<String, String> entries) {

        if (vehicle != null) {

            try {

                TrackerStatus status = DB.TrackerStatus
                        .queryBuilder()
                        .where(TrackerStatusDao.Properties.VehicleId.eq(vehicle.getId()))
                        .unique();

                if (status != null && status.getPerimeterEnabled()) {

                    Double lat = vehicle.getThresholdCenterLatitude();
                    Double lng = vehicle.getThresholdCenterLongitude();
                    // The radius is taken in kilometres, so a radius of 2 becomes 2000 m below.
                    Integer perimeterRadiusKm = vehicle.getThresholdRadius();

                    if (lat != null && lng != null && perimeterRadiusKm != null) {

                        EntityLatLang entity = new EntityLatLang(entries);

                        //Calculate distance from currentLocation to PerimeterCenterLocation
                        Location loc1 = new Location("");
                        loc1.setLatitude(lat);
                        loc1.setLongitude(lng);

                        Location loc2 = new Location("");
                        loc2.setLatitude(entity.getLatitude());
                        loc2.setLongitude(entity.getLongitude());

                        double distanceInMeters = Haversine.distanceBetweenInMeters(loc1, loc2);

                        // For example, a radius of 2 and a distance of 2500 m gives 2500 > 2000,
                        // which is a violation.
                        if (distanceInMeters > perimeterRadiusKm * 1000) {
                            DefaultResponseHandler.handlePerimeterViolation(vehicle);
                        }

                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Rows are written only for known vehicles. The link to a history row is set only when
     * bindResponseToPendingMessage found one.
     */
    private static void logReceivedMessage(MessagingHistory mh, Response response, Vehicle vehicle) {

        if (vehicle != null) {

            try {

                ReceivedMessage receivedMessage = new ReceivedMessage();
                receivedMessage.setVehicle(vehicle);
                receivedMessage.setResponseType(response.toString());
                receivedMessage.setResponseDate(new Date());

                if (mh != null) {
                    receivedMessage.setMessagingHistory(mh);
                }

                DB.ReceivedMessages.insert(receivedMessage);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Only the first pending row whose command equals the response name, ignoring case, is filled
     * with the response and its date. With no match, or on an exception, it returns null.
     */
    private static MessagingHistory bindResponseToPendingMessage(Response response, Vehicle vehicle) {

        MessagingHistory result;

        if (vehicle == null) return null;

        try {

            //Gets all pending messages by phone number
            List<MessagingHistory> mhis = MessagingHistory.getPendingMessagesByPhoneNumber(
                    vehicle.getPhoneNumber());

            if (mhis == null || mhis.size() == 0) {
                return null;
            }

            result = null;

            //Now lets check what queued message, if any, matches the current response
            for (MessagingHistory mh : mhis) {

                //Command is also stored as Response on custom messages.
                if (mh.getCommand().equalsIgnoreCase(response.toString())) {

                    result = mh;

                    //Fill MessageHistory response attributes
                    result.setResponse(response.toString());
                    result.setResponseDate(new Date());

                    DB.MessagingHistories.insertOrReplace(result);

                    break;

                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }

        return result;

    }

	/**
	 * Removes the callback from both the waiting and the general lists.
	 *
	 * @param cb
	 */
	public synchronized static void removeCallback(CommandCallback cb) {

		// Removes the callback from both lists, since the caller does not say which list holds it;
		// removing an absent callback changes nothing.
		awaitingResponses.remove(cb);
		generalResponses.remove(cb);

	}

	/**
	 * Adds a callback at the head of the callback lists; callbacks for
	 * ANY_COMMAND are notified of every received response.
	 *
	 * @param phoneNumber
	 * @param command
	 * @param callback
	 */
	public synchronized static void addCallback(final String phoneNumber, Command command,
	                                            final CommandCallback callback) {

		//Notify message delivered
		context.registerReceiver(new BroadcastReceiver() {

			// The receiver stays registered until the first delivery broadcast after the callback
			// has left both lists. Until then, it calls onMessageDelivered for every delivery
			// whose number extra equals this number exactly.
			@Override
			public void onReceive(Context context, Intent intent) {
				// Hears the deliveries to this number until the callback is removed, then stops.
				if (!awaitingResponses.contains(callback) && !generalResponses.contains(callback))
					CommandManager.context.unregisterReceiver(this);
				else if (phoneNumber.equals(intent.getStringExtra("number")))
					callback.onMessageDelivered();
			}
		}, new IntentFilter("delivered"));

		String logMsg = String.format("Adding callback for command [%s] on number [%s]",
				command.toString(), phoneNumber);
		Log.i(TAG, logMsg);

		//Set number (for callback's unique identification)
		callback.setNumber(phoneNumber);

		// ANY_COMMAND callbacks go to the general list and hear every reply. Others go to the head
		// of the waiting list, so receiveResponse reaches them before sendCommand entries.
		if (command == Command.ANY_COMMAND) {
			generalResponses.addFirst(callback);
		} else {
			awaitingResponses.addFirst(callback);
		}

	}

    /**
     * Adds a callback notified of any response received.
     *
     * @param phoneNumber
     * @param callback
     */
	public synchronized static void addOnAnyReceivedCallback(String phoneNumber,
	                                                         CommandCallback callback) {

		// Registers the callback in generalResponses through ANY_COMMAND, so it is told of every
		// reply from any sender, since receiveResponse does not filter that list by number.
		addCallback(phoneNumber, Command.ANY_COMMAND, callback);

	}

    /**
     * Binds a response that matches no pending message by command to the first
     * pending message of the phone number.
     *
     * @param response
     * @param phoneNumber
     * @return the updated message, or null if none
     */
    private static MessagingHistory handleUntraceableResponse(Response response,
                                                              String phoneNumber) {

        // Called from receiveResponse on ERROR or INVALID_PASSWORD replies when no pending row
        // matched the reply's name. It looks up pending rows by the raw sender number.
        MessagingHistory result;

        try {

            //Gets all pending messages by phone number
            List<MessagingHistory> mhis = MessagingHistory.getPendingMessagesByPhoneNumber(
                    phoneNumber);

            if (mhis == null || mhis.size() == 0) {
                result = null;
            } else {

                //Take the first pending message
                result = mhis.get(0);

                result.setResponse(response.toString());
                result.setResponseDate(new Date());

                DB.MessagingHistories.insertOrReplace(result);
                
            }

        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }

        return result;

    }

}
