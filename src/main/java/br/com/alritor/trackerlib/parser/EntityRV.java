/*
 * Pulls the raw firmware revision text out of a version reply's entries; it is null when the
 * revision label was absent.
 */
package br.com.alritor.trackerlib.parser;

import java.util.Map;

public class EntityRV  extends TrackerEntity {

    public static final String FIRMWARE_VERSION = "REVISAO:";

    private String firmwareVersion;

    public EntityRV(Map<String, String> entries) {
        firmwareVersion = entries.get(FIRMWARE_VERSION);
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }
}
