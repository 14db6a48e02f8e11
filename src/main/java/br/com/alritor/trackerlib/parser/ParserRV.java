/*
 * Accepts any message containing the firmware-version marker, maps that one key and tags it
 * RECEIVE_VERSION.
 */
package br.com.alritor.trackerlib.parser;

import br.com.alritor.trackerlib.Response;

import java.util.Map;

class ParserRV extends ParserKeyValue {
    @Override
    public Map<String, String> tryParse(String message) {
        // Returning null sends the message on to ParserBL in the pool.
        if (!contains(message, EntityRV.FIRMWARE_VERSION)) return null;

        return mapKeys(message, EntityRV.FIRMWARE_VERSION);
    }

    @Override
    public Response getResponseHandler() {
        return Response.RECEIVE_VERSION;
    }
}
