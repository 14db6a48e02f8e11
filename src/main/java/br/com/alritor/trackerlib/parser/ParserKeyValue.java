/*
 * Gives key/value parsers a helper that pulls the text following each given label out of a
 * multi-line reply.
 */
package br.com.alritor.trackerlib.parser;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Base parser for key values.
 */
abstract class ParserKeyValue extends ResponseParser {

    /**
     * Returns null on an empty message or when no keys are given. Otherwise every key gets an
     * entry, which is null when no line starts with that key. A label followed by a space and CRLF
     * is joined to the value on the next line, so "LOC: \r\n1,2" becomes the line "LOC:1,2" with
     * the value "1,2".
     */
    Map<String, String> mapKeys(String message, String... keys) {
        if (TextUtils.isEmpty(message) || keys == null || keys.length == 0) {
            return null;
        }
        String cleanMessage = message.replace(": \r\n", ":");
        String[] lines = cleanMessage.split("\r\n|\r|\n");

        HashMap<String, String> map = new HashMap<>();
        for (String key : keys) {
            loadEntry(lines, key, map);
        }
        return map;
    }

    private void loadEntry(String[] lines, String key, HashMap<String, String> map) {
        String value = getValue(key, lines);
        map.put(key, value);
    }

    /**
     * The first line starting with the key wins, and the text after the key is trimmed.
     */
    private String getValue(String key, String[] lines) {
        for (String line : lines) {
            if (line.startsWith(key)) {
                return line.substring(key.length()).trim();
            }
        }
        return null;
    }

}
