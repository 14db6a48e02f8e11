package br.com.alritor.trackerlib;

import java.util.Map;

/*
 * A wrapper for generic callbacks to commands in an non-blocking way.
 */
public abstract class CommandCallback {

	/**
	 * Response expected by this callback, set by its constructor and replaced
	 * by the received one in setResponse.
	 */
	private Response response;
	/**
	 * This stays null until setResponse is called.
	 */
	private String messageText;

	/**
	 * The phone number which message was sent to, set by CommandManager class.
	 */
	private String number;

	private Map<String, String> entries;

	/**
	 * @param command
	 *            Command bound to the callback; the expected response is
	 *            inferred from it.
	 */
	public CommandCallback(Command command) {
		// The expected response is looked up by the command code, e.g. "BV" for BLOCK_VEHICLE, and
		// CommandManager matches waiting callbacks against it.
		this.response = Response.getResponse(command.toString());
	}

    /**
     * The expected response is taken from the custom command.
     *
     * @param command
     * @see Command
     * @see Response
     */
	public CommandCallback(CustomCommand command) {
		this.response = command.getResponse();
	}

	/**
	 * Called with the result code of the "sent" broadcast of the SMS.
	 *
	 * @param sendStatusCode
	 *            Result code of the send operation
	 */
	public void onSendError(int sendStatusCode) {

	}

	/**
	 * Called once the SMS has been delivered.
	 */
	public void onMessageDelivered() {

	}

	/**
	 * Called when a response for this callback is received.
	 *
	 * @return True when the response has been handled successfully, False
	 *         otherwise
	 */
	public abstract boolean onResponse();

	/**
	 * Updates the response, messageText and entries with the data of the
	 * received message.
	 */
	protected void setResponse(Response response, String messageText,
	                           Map<String, String> entries) {

		// From here on getResponse returns the received response instead of the expected one,
		// which may be ERROR or INVALID_PASSWORD.
		this.response = response;
		this.messageText = messageText;
		this.entries = entries;

	}

	public String getMessageText() {
		return messageText;
	}

	public Response getResponse() {
		return response;
	}

	/**
	 * Returns the phone number targeted by the very SMS that
	 * is currently being handled.
	 */
	public String getNumber() {
		return number;
	}

	/**
	 * Sets the phone number targeted by the current message.
	 */
	public void setNumber(String number) {
		// CommandManager matches with sender.contains(number), so a stored number that is a suffix
		// of the sender's number still matches.
		this.number = number;
	}

	public Map<String, String> getEntries() {
		return entries;
	}

	@Override
	public String toString() {
		return String.format(getResponse().name());
	}

}
