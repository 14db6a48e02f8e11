/*
 * Reports this build as not paid.
 */
package br.com.alritor.tracker;

public class ApplicationType {
    public static boolean isPaid() { return false; }
}
