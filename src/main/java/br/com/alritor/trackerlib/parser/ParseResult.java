/*
 * Bundles a parser's entries with the response that parser reports. The response is read once, at
 * construction, so for parsers that set it in tryParse this must be built right after that call. A
 * null parser yields ERROR.
 */
package br.com.alritor.trackerlib.parser;

import br.com.alritor.trackerlib.Response;

import java.util.Map;

public class ParseResult {

    private Map<String, String> entries;
    private ResponseParser parser;
    private Response response;

    public ParseResult(Map<String, String> entries, ResponseParser parser) {
        this.entries = entries;
        this.parser = parser;
        if (parser == null) {
            response = Response.ERROR;
        } else {
            response = parser.getResponseHandler();
        }
    }

    public Map<String, String> getEntries() {
        return entries;
    }

    public ResponseParser getParser() {
        return parser;
    }

    public Response getResponse() {
        return response;
    }
}
