/*
 * Reports whether any of four battery-removed phrasings is set in the entries, OR-ing getBoolean
 * over each key with true as its second argument.
 */
package br.com.alritor.trackerlib.parser;

import java.util.Map;

public class EntityAlertBattery extends TrackerEntity {

    public static final String BATTERY_FORMAT1 = "BATERIA REMOVIDA";
    public static final String BATTERY_FORMAT2 = "BATERIA: REMOVIDA";
    public static final String BATTERY_FORMAT3 = "BATERIA DO VEICULO: REMOVIDA";
    public static final String BATTERY_FORMAT4 = "!! ALERTA !!\nBATERIA DO VEICULO: REMOVIDA";

    private boolean isBatteryRemoved;

    /**
     * ParserAlertBattery returns an empty map on a match, so each lookup here yields null. The
     * outcome then rests on how getBoolean treats null with true.
     */
    public EntityAlertBattery(Map<String, String> dictionary) {
        isBatteryRemoved =
                getBoolean(dictionary.get(BATTERY_FORMAT1), true) ||
                        getBoolean(dictionary.get(BATTERY_FORMAT2), true) ||
                        getBoolean(dictionary.get(BATTERY_FORMAT3), true) ||
                        getBoolean(dictionary.get(BATTERY_FORMAT4), true);
    }

    public boolean isBatteryRemoved() {
        return isBatteryRemoved;
    }

}
