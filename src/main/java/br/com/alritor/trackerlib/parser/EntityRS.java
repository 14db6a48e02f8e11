/*
 * Typed view of a status reply: vehicle block state, tracker, alarm, fence, battery text and up to
 * four alert numbers, each read from its labelled entry. All fields are boxed types or strings, so
 * a field can stay null. DefaultResponseHandler.handleStatus checks for null to skip a field.
 */
package br.com.alritor.trackerlib.parser;

import java.util.Map;

public class EntityRS extends TrackerEntity {

    public static final String ALARM_ALERT = "ALERTA DE DISPARO:";
    public static final String VEHICLE_STATE = "VEICULO:";
    public static final String TRACKER_STATE = "RASTREADOR:";
    public static final String ALARM = "ALARME:";
    public static final String FENCE_ENABLED = "CERCA ELETRONICA:";
    public static final String BATTERY = "BATERIA:";
    public static final String CHANGED = "ALTERADO";
    public static final String NUMBER_N1 = "N1:";
    public static final String NUMBER_N2 = "N2:";
    public static final String NUMBER_N3 = "N3:";
    public static final String NUMBER_N4 = "N4:";

    private Boolean vehicleBlocked;
    private Boolean trackerEnabled;
    private Boolean alarmAlertEnabled;
    private Boolean alarm;
    private Boolean fenceEnabled;
    private String batteryStatus;
    private String alertNumber1;
    private String alertNumber2;
    private String alertNumber3;
    private String alertNumber4;

    public EntityRS(Map<String, String> entries) {
        readEntries(entries);
    }

    /**
     * Each new value is passed to preventOverrideWithNull together with the field's current value.
     * On the first call, from the constructor, every current value is still null. Because the
     * method is public, it can be called again with a further map on the same instance.
     */
    public void readEntries(Map<String, String> entries) {
        vehicleBlocked = preventOverrideWithNull(getBoolean(entries.get(VEHICLE_STATE)), vehicleBlocked);
        trackerEnabled = preventOverrideWithNull(getBoolean(entries.get(TRACKER_STATE)), trackerEnabled);
        alarmAlertEnabled = preventOverrideWithNull(getBoolean(entries.get(ALARM_ALERT)), alarmAlertEnabled);
        alarm = preventOverrideWithNull(getBoolean(entries.get(ALARM)), alarm);
        fenceEnabled = preventOverrideWithNull(getBoolean(entries.get(FENCE_ENABLED)), fenceEnabled);
        // Battery status is kept as raw text, not converted, so handleStatus stores it exactly as
        // received.
        batteryStatus = preventOverrideWithNull(entries.get(BATTERY), batteryStatus);
        // Alert numbers are converted with getPhoneNumber before being combined with the current
        // value.
        alertNumber1 = preventOverrideWithNull(getPhoneNumber(entries.get(NUMBER_N1)), alertNumber1);
        alertNumber2 = preventOverrideWithNull(getPhoneNumber(entries.get(NUMBER_N2)), alertNumber2);
        alertNumber3 = preventOverrideWithNull(getPhoneNumber(entries.get(NUMBER_N3)), alertNumber3);
        alertNumber4 = preventOverrideWithNull(getPhoneNumber(entries.get(NUMBER_N4)), alertNumber4);
    }

    public Boolean isVehicleBlocked() {
        return vehicleBlocked;
    }

    public Boolean isTrackerEnabled() {
        return trackerEnabled;
    }

    public Boolean isAlarmAlertEnabled() {
        return alarmAlertEnabled;
    }

    public Boolean isAlarm() {
        return alarm;
    }

    public String getBatteryStatus() {
        return batteryStatus;
    }

    public Boolean isFenceEnabled() {
        return fenceEnabled;
    }

    public String getAlertNumber1() {
        return alertNumber1;
    }

    public String getAlertNumber2() {
        return alertNumber2;
    }

    public String getAlertNumber3() {
        return alertNumber3;
    }

    public String getAlertNumber4() {
        return alertNumber4;
    }
}
