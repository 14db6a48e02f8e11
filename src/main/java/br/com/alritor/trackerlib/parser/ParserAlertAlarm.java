/*
 * Recognises alarm-state replies. It returns null when the label is absent, and otherwise a map
 * holding that one label and the text after it; the response is always ALARM_ALERT.
 */
package br.com.alritor.trackerlib.parser;

import br.com.alritor.trackerlib.Response;

import java.util.Map;

/**
 * Handler for alert alarm response.
 */
class ParserAlertAlarm extends ParserKeyValue {

    @Override
    public Map<String, String> tryParse(String message) {
        if (!contains(message, EntityAlertAlarm.ALARM_STATE)) {
            return null;
        }
        return mapKeys(message, EntityAlertAlarm.ALARM_STATE);
    }

    @Override
    public Response getResponseHandler() {
        return Response.ALARM_ALERT;
    }
}
