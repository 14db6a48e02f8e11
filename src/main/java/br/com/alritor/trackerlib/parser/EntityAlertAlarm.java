/*
 * Reads the alarm-state value from parsed entries into a boolean, passing false as getBoolean's
 * second argument.
 */
package br.com.alritor.trackerlib.parser;

import java.util.Map;

public class EntityAlertAlarm extends TrackerEntity {

    public static final String ALARM_STATE = "ALARME DO VEICULO:";

    private boolean alarmTriggered;

    public EntityAlertAlarm(Map<String, String> entries) {
        String value = entries.get(ALARM_STATE);
        alarmTriggered = getBoolean(value, false);
    }

    public boolean isAlarmTriggered() {
        return alarmTriggered;
    }

}
