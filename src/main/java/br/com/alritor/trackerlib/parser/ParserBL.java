/*
 * Tells combined block-and-track confirmations from unblock-and-untrack ones by requiring the
 * vehicle state phrase together with the tracker label. tryParse stores the chosen response in a
 * field that getResponseHandler returns, so read it after each tryParse.
 */
package br.com.alritor.trackerlib.parser;

import br.com.alritor.trackerlib.MessageType;
import br.com.alritor.trackerlib.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ParserBL extends ParserKeyValue {

    private static ParserBL instance;

    private Response response;
    private List<MessageType> messageTypes;

    private static String BLOCKED = "VEICULO: BLOQUEADO";
    private static String UNBLOCKED = "VEICULO: DESBLOQUEADO";
    private static String TRACKER = "RASTREADOR:";

    @Override
    public Map<String, String> tryParse(String message) {
        Map<String, String> map = null;
        // Reset to ERROR on every call; when nothing matches, the map stays null and ERROR is
        // reported.
        response = Response.ERROR;
        // The blocked phrase is not a substring of the unblocked one, because extra letters follow
        // the label before the state word, so the checks cannot both match.
        if (message.contains(BLOCKED) && message.contains(TRACKER)) {
            response = Response.BLOCK_AND_ACTIVATE_TRACKER;
            map = new HashMap<>();
        } else if (message.contains(UNBLOCKED) && message.contains(TRACKER)) {
            response = Response.UNBLOCK_AND_DEACTIVATE_TRACKER;
            map = new HashMap<>();
        }
        return map;
    }

    @Override
    public Response getResponseHandler() {
        return response;
    }
}
