/*
 * Builds the SMS text for commands that carry arguments, together with the Response expected back
 * and a timeout. The constructor is private, so instances come only from the static factories.
 * Each factory fills the format once through build and sets a two-minute timeout.
 */
package br.com.alritor.trackerlib;

public class CustomCommand {

    private int stringId;
    private String format;
    /**
     * Null until build runs; every factory calls build before returning.
     */
    private String formatted;
    private Response response;
    private int timeoutMinutes;

    private CustomCommand(int stringId, String format, Response response) {
        this.stringId = stringId;
        this.format = format;
        this.response = response;
    }

    public int getStringId() {
        return stringId;
    }

    public String getFormatted() {
        return formatted;
    }

    /**
     * String.format fills the placeholders in order and throws if an argument does not fit its
     * conversion.
     */
    private CustomCommand build(Object... args) {
        formatted = String.format(format, args);
        return this;
    }

    public Response getResponse() {
        return response;
    }

    public int getTimeoutMinutes() {
        return timeoutMinutes;
    }

    public CustomCommand withTimeoutMinutesOf(int timeoutMinutes) {
        this.timeoutMinutes = timeoutMinutes;
        return this;
    }

    /*
     * (non-Javadoc)
     *
     * Returns the CustomCommand Message fully formatted and ready to be sent.
     */
    @Override
    public String toString() {
        return this.getFormatted();
    }

    /**
     * For example, index 1 and number "123" give "*N10123".
     */
    public static CustomCommand buildAddPhoneNumberCommand(int index, String newNumber) {
        return new CustomCommand(R.string.change_phone_number_message,
                "*N%d0%s", Response.PHONE_CHANGED).build(index, newNumber).withTimeoutMinutesOf(2);
    }

    /**
     * For example, index 2 gives "*AN2".
     */
    public static CustomCommand buildDeletePhoneNumberCommand(int index) {
        return new CustomCommand(R.string.generic_communication_message,
                "*AN%d", Response.PHONE_DELETED).build(index).withTimeoutMinutesOf(2);
    }

    /**
     * For example, password "abcd" gives "*abcd".
     */
    public static CustomCommand buildNewPasswordCommand(String password) {
        return new CustomCommand(R.string.change_tracker_password_message,
                "*%s", Response.PASSWORD_CHANGED).build(password).withTimeoutMinutesOf(2);
    }

}
