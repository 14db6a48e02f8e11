/*
 * Detects fence-violation replies by phrase. It returns null when none of the six phrasings occurs
 * and an empty map otherwise; the response is always FENCE_ALERT.
 */
package br.com.alritor.trackerlib.parser;

import br.com.alritor.trackerlib.Response;

import java.util.HashMap;
import java.util.Map;

/**
 * Handler for alert fence violation response.
 */
class ParserFenceAlert extends ResponseParser {

    @Override
    public Map<String, String> tryParse(String message) {
        // Any one of the six phrasings is enough to count as a match.
        if (!message.contains(EntityAlertFence.FENCE_ALERT_FORMAT1) &&
            !message.contains(EntityAlertFence.FENCE_ALERT_FORMAT2) &&
            !message.contains(EntityAlertFence.FENCE_ALERT_FORMAT3) &&
            !message.contains(EntityAlertFence.FENCE_ALERT_FORMAT4) &&
            !message.contains(EntityAlertFence.FENCE_ALERT_FORMAT5) &&
            !message.contains(EntityAlertFence.FENCE_ALERT_FORMAT6)) {
            return null;
        }
        return new HashMap<>();
    }

    @Override
    public Response getResponseHandler() {
        return Response.FENCE_ALERT;
    }

}
