/*
 * Detects battery-removed replies by phrase alone. It returns null when no phrasing matches and an
 * empty map to signal a match.
 */
package br.com.alritor.trackerlib.parser;

import br.com.alritor.trackerlib.Response;

import java.util.HashMap;
import java.util.Map;

/**
 * Handler for alert battery removed response.
 */
class ParserAlertBattery extends ResponseParser {

    @Override
    public Map<String, String> tryParse(String message) {
        // A message containing any one of the four phrasings counts as a match.
        if (!message.contains(EntityAlertBattery.BATTERY_FORMAT1) &&
                !message.contains(EntityAlertBattery.BATTERY_FORMAT2) &&
                !message.contains(EntityAlertBattery.BATTERY_FORMAT3) &&
                !message.contains(EntityAlertBattery.BATTERY_FORMAT4)) {
            return null;
        }
        return new HashMap<>();
    }

    @Override
    public Response getResponseHandler() {
        return Response.BATTERY_ALERT;
    }

}
