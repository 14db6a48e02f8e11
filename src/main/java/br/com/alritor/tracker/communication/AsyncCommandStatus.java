/*
 * States that a CommunicationHelper.AsyncCommand moves through, starting at WAITING_RESPONSE.
 */
package br.com.alritor.tracker.communication;

public enum AsyncCommandStatus {
    WAITING_RESPONSE,
    RECEIVING_RESPONSES,
    TIMEOUT,
    CANCELED
}
