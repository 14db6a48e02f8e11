package br.com.alritor.trackerlib.parser;

import br.com.alritor.trackerlib.Response;

import java.util.Map;

/**
 * Handles status replies and reports them as RECEIVE_STATUS.
 */
class ParserRS extends ParserKeyValue {
    @Override
    public Map<String, String> tryParse(String message) {
        //Status messages carry "ALARME:" or "N1:"; messages reporting a change ("ALTERADO") are not status
        if (contains(message, "ALTERADO") || !(contains(message, "ALARME:") || contains(message, "N1:")))
            return null;

        // Reached only for status replies that report no change.
        return mapKeys(message, "VEICULO:", "RASTREADOR:", "ALERTA DE DISPARO:", "ALARME:",
                "CERCA ELETRONICA:", "BATERIA:", "N1:", "N2:", "N3:", "N4:");
    }

    @Override
    public Response getResponseHandler() {
        return Response.RECEIVE_STATUS;
    }
}
