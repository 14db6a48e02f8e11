package br.com.alritor.trackerlib.parser;

import br.com.alritor.trackerlib.formatter.PhoneNumberFormatter;

/**
 * Base for any entity.
 */
public class TrackerEntity {

    /**
     * Null for null input or any unlisted word. The positive and negative words are compared
     * whole, so "DESATIVADO" never matches "ATIVADO".
     */
    Boolean getBoolean(String string) {
        Boolean value = null;

        if (string != null) {
            if (string.equalsIgnoreCase("BLOQUEADO") || string.equalsIgnoreCase("ATIVADO") ||
                    string.equalsIgnoreCase("ATIVADA") || string.equalsIgnoreCase("DISPARANDO"))
                value = true;

            else if (string.equals("DESBLOQUEADO") || string.equalsIgnoreCase("DESATIVADO") ||
                    string.equalsIgnoreCase("DESATIVADA") || string.equalsIgnoreCase("NAO DISPARANDO"))
                value = false;
        }

        return value;
    }

    /**
     * Falls back to defaultValue when the text is null or not a known word.
     */
    boolean getBoolean(String string, boolean defaultValue) {
        Boolean boolValue = getBoolean(string);
        if (boolValue != null) return boolValue;
        else return defaultValue;
    }

    /**
     * Text that is not a plain integer throws NumberFormatException.
     */
    Integer getInteger(String string) {
        return string == null ? null : Integer.parseInt(string);
    }

    Float getFloat(String string) {
        return string == null ? null : Float.parseFloat(extractDigits(string));
    }

    /**
     * Keeps only the leading digits: "85%" gives "85" and "12.5V" gives "12". Text not starting
     * with a digit gives nothing, and parseFloat then throws.
     */
    private String extractDigits(String string) {
        StringBuilder sb = new StringBuilder();
        for (Character c : string.toCharArray()) {
            if (Character.isDigit(c)) sb.append(c);
            else break;
        }
        return sb.toString();
    }

    String getPhoneNumber(String phoneNumber) {
        return phoneNumber == null ? null : PhoneNumberFormatter.toTrackerFormat(phoneNumber);
    }

    /**
     * Set the value to value parameter if it's not null, otherwise retain the value
     *
     * @param value  the value to try override the old
     * @param oldVal the old value to retain in case the new is null
     * @return value parameter if it's not null, otherwise the old value
     */
    <T> T preventOverrideWithNull(T value, T oldVal) {
        return value != null ? value : oldVal;
    }

}
