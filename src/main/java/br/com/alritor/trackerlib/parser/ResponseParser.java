package br.com.alritor.trackerlib.parser;

import br.com.alritor.trackerlib.Response;

import java.util.Map;

/**
 * This class represents a parser of tracker response messages.
 * {@link Response} represents the response codes from tracker.
 * <p>
 * Pass your message to be parsed to {@link #tryParse(String)}. If the response message is
 * known by this parser, then {@link #tryParse(String)} returns the parsed key-values map,
 * otherwise returns null.
 */
abstract class ResponseParser {

    /**
     * @return null if the message couldn't be parsed,
     * otherwise get a map with key-value of the message.
     */
    public abstract Map<String, String> tryParse(String message);

    public abstract Response getResponseHandler();

    /**
     * True only if the message holds every given substring. No substrings gives false, and a null
     * message throws.
     */
    public boolean contains(String message, String... strings) {
        if (strings == null || strings.length == 0) return false;
        //If the string does not contains all the substrings, return false.
        for (String str : strings) if (!message.contains(str)) return false;
        return true;
    }
}
