/*
 * Recognizes tracker status replies and extracts their key-values, which are reported as
 * RECEIVE_STATUS.
 */
package br.com.alritor.trackerlib.parser;

import br.com.alritor.trackerlib.Response;

import java.util.Map;

class ParserRS extends ParserKeyValue {
    @Override
    public Map<String, String> tryParse(String message) {
        //Status messages carry "ALARME:" or "N1:"; messages reporting a change ("ALTERADO") are not status
        if (contains(message, EntityRS.CHANGED) || !(contains(message, EntityRS.ALARM) || contains(message, EntityRS.NUMBER_N1)))
            return null;

        // Reached only after the gate, e.g. a message carrying NUMBER_N1 but not CHANGED; a
        // message carrying both returns null, and ParserPool then tries ParserRV.
        return mapKeys(message, EntityRS.VEHICLE_STATE, EntityRS.TRACKER_STATE, EntityRS.ALARM_ALERT, EntityRS.ALARM,
                EntityRS.FENCE_ENABLED, EntityRS.BATTERY, EntityRS.NUMBER_N1, EntityRS.NUMBER_N2, EntityRS.NUMBER_N3, EntityRS.NUMBER_N4);
    }

    @Override
    public Response getResponseHandler() {
        return Response.RECEIVE_STATUS;
    }
}
