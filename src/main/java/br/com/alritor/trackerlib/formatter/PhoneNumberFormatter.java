package br.com.alritor.trackerlib.formatter;

import android.text.TextUtils;

public class PhoneNumberFormatter {
    /**
     * Remove the country code or leading 0 from a phone number, e.g.: +55 (DDD) 9XXXX-XXXX or 0 (DDD) 9XXXX-XXXX becomes
     * (DDD) 9XXXX-XXXX
     * @param rawNumber +55 (DDD) 9XXXX-XXXX or 0 (DDD) 9XXXX-XXXX
     * @return (DDD) 9XXXX-XXXX
     */
    public static String toTrackerFormat(String rawNumber) {
        // Null or empty input gives null.
        if (rawNumber == null || TextUtils.isEmpty(rawNumber)) {
            rawNumber = null;
        } else if (rawNumber.startsWith("0")) {
            rawNumber = rawNumber.substring(1);
        } else if (rawNumber.startsWith("+55")) {
            rawNumber = rawNumber.substring(3); // remove +55 country code
        }
        return rawNumber;
    }

    /**
     * Format a phone number as (DDD) 9XXXX-XXXX from (DDD)9XXXXXXXX or 0(DDD)9XXXXXXXX
     * @param rawNumber
     * @return
     */
    public static String toFriendlyDisplayFormat(String rawNumber){
        String result ="";
        if (rawNumber != null && !TextUtils.isEmpty(rawNumber)) {
            String phoneNumber = PhoneNumberFormatter.toTrackerFormat(rawNumber);

            // The first two characters are the area code and the last four the tail; the rest goes
            // in the middle. For example, 11 characters split as 2, 5 and 4. Input shorter than 6
            // characters after toTrackerFormat throws StringIndexOutOfBoundsException.
            String ddd = phoneNumber.substring(0, 2);
            String tail = phoneNumber.substring(phoneNumber.length() - 4);
            String head = phoneNumber.substring(ddd.length(), phoneNumber.length() - tail.length());

            result = String.format("(%s) %s-%s", ddd, head, tail);
        }

        return result;
    }
}
