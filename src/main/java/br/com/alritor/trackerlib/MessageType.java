/*
 * Immutable pair of a response code and the reply phrase that marks it; both are fixed by the
 * constructor and only read afterwards.
 */
package br.com.alritor.trackerlib;

/**
 * One entry of raw/messages_latest.xml: the Response code (id) and the phrase of the tracker's
 * reply that identifies it (message).
 */
public class MessageType {

    private String id;
    private String message;

    public MessageType(String id, String message) {
        this.id = id;
        this.message = message;
    }

    public String getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }
}
