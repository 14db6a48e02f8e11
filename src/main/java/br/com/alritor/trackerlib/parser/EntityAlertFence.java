/*
 * Reports whether any of six fence-violation phrasings is set in the entries, OR-ing getBoolean
 * over each key with true as its second argument. The first true result short-circuits the
 * remaining lookups.
 */
package br.com.alritor.trackerlib.parser;

import java.util.Map;

public class EntityAlertFence extends TrackerEntity {

    private boolean fenceAlertTriggered;

    /**
     * Formats 3 and 4 differ from formats 5 and 6 only in having two spaces on each side of ALERTA
     * instead of one.
     */
    public static final String FENCE_ALERT_FORMAT1 = "CERCA ELETRONICA: VIOLADA";
    public static final String FENCE_ALERT_FORMAT2 = "CERCA ELETRONICA VIOLADA";
    public static final String FENCE_ALERT_FORMAT3 = "!!  ALERTA  !!\nCERCA ELETRONICA: VIOLADA";
    public static final String FENCE_ALERT_FORMAT4 = "!!  ALERTA  !!\nCERCA ELETRONICA VIOLADA";
    public static final String FENCE_ALERT_FORMAT5 = "!! ALERTA !!\nCERCA ELETRONICA: VIOLADA";
    public static final String FENCE_ALERT_FORMAT6 = "!! ALERTA !!\nCERCA ELETRONICA VIOLADA";

    /**
     * ParserFenceAlert yields an empty map, so every lookup here returns null.
     */
    public EntityAlertFence(Map<String, String> entries) {
        fenceAlertTriggered =
                getBoolean(entries.get(FENCE_ALERT_FORMAT1), true) ||
                getBoolean(entries.get(FENCE_ALERT_FORMAT2), true) ||
                getBoolean(entries.get(FENCE_ALERT_FORMAT3), true) ||
                getBoolean(entries.get(FENCE_ALERT_FORMAT4), true) ||
                getBoolean(entries.get(FENCE_ALERT_FORMAT5), true) ||
                getBoolean(entries.get(FENCE_ALERT_FORMAT6), true);
    }

    public boolean isFenceAlertTriggered() {
        return fenceAlertTriggered;
    }

}
