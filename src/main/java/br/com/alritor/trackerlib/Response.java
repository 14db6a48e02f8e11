/*
 * Maps the short codes found in tracker replies to enum constants, and each constant's toString
 * returns its code rather than its name. A static block fills a code-to-constant map once the
 * constants exist, and getResponse looks codes up in it.
 */
package br.com.alritor.trackerlib;

import java.util.HashMap;
import java.util.Map;

/**
 * Possible responses from a command or status message sent by the tracker
 */
public enum Response {
    BLOCK_VEHICLE("BV"),
    UNBLOCK_VEHICLE("DV"),
    ACTIVATE_TRACKER("AR"),
    DEACTIVATE_TRACKER("DR"),
    ACTIVATE_ELECTRONIC_FENCE("AC"),
    DEACTIVATE_ELECTRONIC_FENCE("DC"),
    BLOCK_AND_ACTIVATE_TRACKER("BL"),
    UNBLOCK_AND_DEACTIVATE_TRACKER("DL"),
    ACTIVATE_TRIGGER_ALERT("AD"),
    DEACTIVATE_TRIGGER_ALERT("DD"),
    CHANGE_PASSWORD("AS"),
    RECEIVE_STATUS("RS"),
    RECEIVE_HELP("AJ"),
    RECEIVE_VERSION("RV"),
    LOCATION("LOC"),
    ALARM_ALERT("ALERT"),
    PASSWORD_CHANGED("PASS"),
    PHONE_CHANGED("PHONE_CHANGE"),
    PHONE_DELETED("PHONE_DELETE"),
    CHANGE_PHONE_NUMBER_STARTED("AN"),
    ENABLE_ANTI_JAMMING("RJ"),
    DISABLE_ANTI_JAMMING("DJ"),
    PHONE_ERROR("PHONE_ERROR"),
    BATTERY_ALERT("BATTERY_ALERT"),
    FENCE_ALERT("FENCE_ALERT"),
    INVALID_PASSWORD("INVALID_PASSWORD"),
    WAITING_SIGNAL("WAITING_SIGNAL"),
    ERROR("ERROR"),
    ANY_RESPONSE("ANY");

    /**
     * Keyed by toString(), that is the code, so lookups take "BV", not "BLOCK_VEHICLE".
     */
    protected static Map<String, Response> items = new HashMap<String, Response>();
    static {
        for (Response item : Response.values()) {
            items.put(item.toString(), item);
        }
    }

    private final String response;

    Response(String response) {
        this.response = response;
    }

    public String toString() {
        return response;
    }

    /**
     * Exact, case-sensitive match; unknown codes and null map to ERROR, so "bv" gives ERROR.
     */
    public static Response getResponse(String value) {
        if (!items.containsKey(value)) {
            return Response.ERROR;
        } else {
            return items.get(value);
        }
    }
}
