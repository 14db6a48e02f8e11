/*
 * Matches a raw message against a configurable list of message types and keeps the response of the
 * first type whose text the message contains. pump must supply the list before tryParse runs.
 * getResponseHandler returns whatever the latest tryParse stored on the shared singleton.
 */
package br.com.alritor.trackerlib.parser;

import br.com.alritor.trackerlib.MessageType;
import br.com.alritor.trackerlib.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultMessageParser extends ResponseParser {

    private static DefaultMessageParser instance;
    private Response response;
    private List<MessageType> messageTypes;

    public static synchronized DefaultMessageParser getInstance() {
        if (instance == null) {
            instance = new DefaultMessageParser();
        }
        return instance;
    }

    private DefaultMessageParser() {

    }

    public void pump(List<MessageType> messageTypes) {
        this.messageTypes = messageTypes;
    }

    @Override
    public Map<String, String> tryParse(String message) {
        // Reset to ERROR on every call, so a message with no matching type never reports the
        // previous message's response; the returned map is always empty.
        response = Response.ERROR;
        for (MessageType msg : messageTypes) {
            if (message.contains(msg.getMessage())) {
                response = Response.getResponse(msg.getId());
                break;
            }
        }
        return new HashMap<>();
    }

    @Override
    public Response getResponseHandler() {
        return response;
    }

}
