package br.com.alritor.trackerlib;

/**
 * Commands sent to the tracker by SMS, each with its code, the string shown
 * while communicating and the response timeout in minutes.
 */
public enum Command {

	/**
	 * The code is the text appended after the password in the SMS, and the timeout is in minutes.
	 */
	BLOCK_VEHICLE ("BV", R.string.generic_communication_message, 2),

	UNBLOCK_VEHICLE ("DV", R.string.generic_communication_message, 2),

	ACTIVATE_TRACKER ("AR", R.string.generic_communication_message, 2),

	DEACTIVATE_TRACKER ("DR", R.string.generic_communication_message, 2),

	ACTIVATE_ELECTRONIC_FENCE ("AC", R.string.generic_communication_message, 2),

	DEACTIVATE_ELECTRONIC_FENCE ("DC", R.string.generic_communication_message, 2),

	BLOCK_AND_ACTIVATE_TRACKER ("BL", R.string.generic_communication_message, 2),

	UNBLOCK_AND_DEACTIVATE_TRACKER ("DL", R.string.generic_communication_message, 2),

	ACTIVATE_TRIGGER_ALERT ("AD", R.string.generic_communication_message, 2),

	DEACTIVATE_TRIGGER_ALERT ("DD", R.string.generic_communication_message, 2),

	CHANGE_PASSWORD ("AS", R.string.change_password_message, 15),

	CHANGE_PHONE_NUMBER("AN", R.string.change_phone_number_message, 15),

	RECEIVE_STATUS("RS", R.string.request_status, 2),

	RECEIVE_HELP("AJ", R.string.generic_communication_message, 2),

	RECEIVE_VERSION("RV", R.string.request_version_message, 2),

	ENABLE_ANTI_JAMMING("RJ", R.string.enable_anti_jamming_message, 2),

	DISABLE_ANTI_JAMMING("DJ", R.string.disable_anti_jamming_message, 2),

	//NO TIMEOUT COMMANDS
	ACTIVATE_TRACKER_NO_TIMEOUT ("AR", R.string.generic_communication_message, 0),

	/**
	 * This shares its code with DEACTIVATE_TRACKER, so fromString("DR") always returns the earlier
	 * DEACTIVATE_TRACKER and never this constant; the same holds for "AR".
	 */
	DEACTIVATE_TRACKER_NO_TIMEOUT ("DR", R.string.generic_communication_message, 0),

	/**
	 * CommandManager.addCallback puts callbacks for this constant on the list notified of every
	 * response.
	 */
	ANY_COMMAND ("ANY", R.string.generic_communication_message, 0);

	private String command;
	private int stringId;
	private int timeoutMinutes;

	private Command(String command, int stringId, int timeoutMinutes, Response... possibleResponses) {
		this.command = command;
		this.stringId = stringId;
		this.timeoutMinutes = timeoutMinutes;
	}

	public int getStringId() {
		return stringId;
	}

	/*
	 * (non-Javadoc)
	 *
	 * Returns the Command code (non formatted style) e.g. "BV".
	 */
	@Override
	public String toString() {
		// This code goes into the SMS text and into the expected-response lookup of
		// CommandCallback, so changing it changes both.
		return this.command;
	}

	/**
     * Returns the Command whose code matches the string provided, ignoring case.
     *
     * @return Matching command, or null if none
     */
	public static Command fromString(String command) {
		// The first match in declaration order wins, and a null argument matches nothing and
		// yields null.
	    for (Command cmd : Command.values()) {
	        if (cmd.command.equalsIgnoreCase(command)) {
	            return cmd;
	        }
	    }
	    return null;
	}

    public int getTimeoutMinutes() {
        return timeoutMinutes;
    }
}
