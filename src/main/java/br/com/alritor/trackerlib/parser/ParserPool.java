/*
 * Hands a raw tracker message to the first parser in the static list whose tryParse returns
 * non-null, and pairs the parsed map with that parser so callers can learn the response type.
 */
package br.com.alritor.trackerlib.parser;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class ParserPool {

    private static LinkedList<ResponseParser> parserList = new LinkedList<>();

    //Add or remove any parser here
    static {
        parserList.add(new ParserFenceAlert());
        parserList.add(new ParserAlertAlarm());
        parserList.add(new ParserAlertBattery());
        parserList.add(new ParserLatLang());
        parserList.add(new ParserRS());
        parserList.add(new ParserRV());
        parserList.add(new ParserBL());
        parserList.add(DefaultMessageParser.getInstance());
    }

    public static ParseResult parseMessage(String message) {
        for (ResponseParser parser : parserList) {
            Map<String, String> parsedMap = parser.tryParse(message);
            if (parsedMap != null) return new ParseResult(parsedMap, parser);
        }

        // When no parser accepts, callers get an empty map and a null parser, not a null result.
        return new ParseResult(new HashMap<String, String>(), null);
    }

}
