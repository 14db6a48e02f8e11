/*
 * Turns parsed tracker replies into side effects. Alert responses raise a notification for a
 * vehicle, while status, command and version replies update the stored TrackerStatus or Vehicle
 * row found by the sender's phone number. initialize must be called with a notification helper
 * before any alert method runs, since every alert path uses that static field. The status paths
 * share one pattern: load the vehicle, load or create its single status row, change some flags,
 * then insertOrReplace it.
 */
package br.com.alritor.trackerlib.parser;

import android.os.Bundle;
import android.text.TextUtils;

import br.com.alritor.dao.DB;
import br.com.alritor.dao.TrackerStatus;
import br.com.alritor.dao.TrackerStatusDao;
import br.com.alritor.dao.Vehicle;
import br.com.alritor.trackerlib.INotificationHelper;
import br.com.alritor.trackerlib.R;
import br.com.alritor.trackerlib.Response;

import java.util.Date;
import java.util.Map;

public class DefaultResponseHandler {

    /**
     * Set by initialize and shared by every alert method; it stays null until initialize is
     * called.
     */
    private static INotificationHelper notificationHelper;

    public static void initialize(INotificationHelper notificationHelper) {
        DefaultResponseHandler.notificationHelper = notificationHelper;
    }

    /**
     * Dispatches only the three alert responses; any other response matches no case and does
     * nothing. The entries map is passed on, but the handlers here build their text only from the
     * vehicle.
     */
    public static void handleAlert(Response response, Vehicle vehicle, Map<String, String> entries) {
        switch (response) {
            case BATTERY_ALERT:
                handleBatteryAlert(vehicle, entries);
                break;
            case FENCE_ALERT:
                handleFenceAlert(vehicle, entries);
                break;
            case ALARM_ALERT:
                handleAlarmAlert(vehicle, entries);
                break;
        }
    }

    public static void handleAlarmAlert(Vehicle vehicle, Map<String, String> entries) {
        // A null vehicle, such as one not found for the sender, produces no notification.
        if (vehicle != null) {
            Bundle data = new Bundle();
            // The vehicle id is placed in the notification extras, narrowed to an int with
            // intValue.
            data.putInt(INotificationHelper.EXTRAS_ALERT_VEHICLE_ID_INT, vehicle.getId().intValue());

            notificationHelper.showNotificationToMainActivity(data, R.drawable.alert, "Alarme disparando!",
                    vehicle.getNameNormalized() + " notificou que o alarme está disparando.");
        }
    }

    public static void handleBatteryAlert(Vehicle vehicle, Map<String, String> entries) {
        if (vehicle != null) {
            Bundle data = new Bundle();
            data.putInt(INotificationHelper.EXTRAS_ALERT_VEHICLE_ID_INT, vehicle.getId().intValue());

            notificationHelper.showNotificationToMainActivity(data, R.drawable.alert, "Bateria removida!",
                    vehicle.getNameNormalized() + " notificou que a bateria foi removida.");
        }
    }

    public static void handleFenceAlert(Vehicle vehicle, Map<String, String> entries) {
        if (vehicle != null) {
            // Reads the vehicle's single status row so the notification extras can carry whether
            // the fence is currently enabled.
            TrackerStatus trackerStatus = DB.TrackerStatus.queryBuilder()
                    .where(TrackerStatusDao.Properties.VehicleId.eq(vehicle.getId())).unique();
            Bundle data = new Bundle();
            data.putInt(INotificationHelper.EXTRAS_ALERT_VEHICLE_ID_INT, vehicle.getId().intValue());
            data.putBoolean(INotificationHelper.EXTRAS_CONFIRM_DEACTIVATE_FENCE, trackerStatus.getFenceEnabled());

            notificationHelper.showNotificationToMainActivity(data, R.drawable.alert, "Cerca eletrônica violada!",
                    "O veículo " + vehicle.getNameNormalized() +
                            " ultrapassou o limite da cerca eletrônica.\n" +
                            "Se a cerca eletrônica não for desativada agora, o veículo será bloqueado em dois minutos.");
        }
    }

    /**
     * Routes non-alert replies. RECEIVE_STATUS and RECEIVE_VERSION have their own handlers, and
     * every other response goes to handleStatusFromCommands. The position of default inside the
     * switch does not affect matching, so RECEIVE_VERSION still reaches handleVersion.
     */
    public static void handle(String phoneNumber, Response response, Map<String, String> entries) {
        // Any exception is printed and swallowed here and does not reach the caller. This includes
        // the NullPointerException thrown by switching on a null response.
        try {
            switch (response) {
                case RECEIVE_STATUS:
                    handleStatus(phoneNumber, entries);
                    break;
                default:
                    handleStatusFromCommands(phoneNumber, response);
                    break;
                case RECEIVE_VERSION:
                    handleVersion(phoneNumber, entries);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the state implied by a confirmed command. A response not listed in the switch still
     * loads or creates the status row and saves it after recomputing blockLocateEnabled.
     */
    public static void handleStatusFromCommands(String phoneNumber, Response response) {
        Vehicle vehicle = Vehicle.loadByPhoneNumber(phoneNumber);
        if (vehicle != null) {
            TrackerStatus status = DB.TrackerStatus.queryBuilder()
                    .where(TrackerStatusDao.Properties.VehicleId.eq(vehicle.getId())).unique();
            // When there is no status row yet, this starts a fresh one tied to the vehicle and
            // stamped with the current time; insertOrReplace below persists it.
            if (status == null) {
                status = new TrackerStatus();
                status.setVehicle(vehicle);
                status.setCreated(new Date());
            }
            switch (response) {
                case ACTIVATE_TRACKER:
                    status.setTrackingEnabled(true);
                    break;
                case DEACTIVATE_TRACKER:
                    status.setTrackingEnabled(false);
                    break;
                case BLOCK_VEHICLE:
                    status.setVehicleBlocked(true);
                    break;
                case UNBLOCK_VEHICLE:
                    status.setVehicleBlocked(false);
                    break;
                case BLOCK_AND_ACTIVATE_TRACKER:
                    status.setBlockLocateEnabled(true);
                    status.setVehicleBlocked(true);
                    status.setTrackingEnabled(true);
                    break;
                case UNBLOCK_AND_DEACTIVATE_TRACKER:
                    status.setBlockLocateEnabled(false);
                    status.setVehicleBlocked(false);
                    status.setTrackingEnabled(false);
                    break;
                case ACTIVATE_ELECTRONIC_FENCE:
                    status.setFenceEnabled(true);
                    break;
                case DEACTIVATE_ELECTRONIC_FENCE:
                    status.setFenceEnabled(false);
                    break;
            }
            // blockLocateEnabled is always derived from the other two flags, replacing whatever
            // the cases above set. Example: the vehicle is blocked and ACTIVATE_TRACKER arrives,
            // so tracking becomes true and blockLocateEnabled becomes true even though only
            // tracking was commanded.
            status.setBlockLocateEnabled(status.getTrackingEnabled() && status.getVehicleBlocked());
            DB.TrackerStatus.insertOrReplace(status);
        }
    }

    /**
     * Merges a status report into the stored row. A field is written only when the report carried
     * it, so fields missing from the reply keep their stored values.
     */
    public static void handleStatus(String phoneNumber, Map<String, String> entries) {
        Vehicle vehicle = Vehicle.loadByPhoneNumber(phoneNumber);
        if (vehicle != null) {
            TrackerStatus status = DB.TrackerStatus.queryBuilder()
                    .where(TrackerStatusDao.Properties.VehicleId.eq(vehicle.getId())).unique();
            if (status == null) {
                status = new TrackerStatus();
                status.setVehicle(vehicle);
                status.setCreated(new Date());
            }
            // EntityRS turns the raw label/value entries into typed fields, any of which may be
            // null.
            EntityRS entityRS = new EntityRS(entries);
            if (entityRS.isVehicleBlocked() != null) {
                status.setVehicleBlocked(entityRS.isVehicleBlocked());
            }
            // The battery text is kept only when it is non-empty, so an empty value does not erase
            // the last known status.
            if (!TextUtils.isEmpty(entityRS.getBatteryStatus())) {
                status.setBatteryStatus(entityRS.getBatteryStatus());
            }
            if (entityRS.isFenceEnabled() != null) {
                status.setFenceEnabled(entityRS.isFenceEnabled());
            }
            if (entityRS.isTrackerEnabled() != null) {
                status.setTrackingEnabled(entityRS.isTrackerEnabled());
            }
            DB.TrackerStatus.insertOrReplace(status);
        }
    }

    /**
     * Stores the firmware revision from a version reply on the vehicle row. If the reply lacked
     * the revision label, the stored version becomes null.
     */
    public static void handleVersion(String phoneNumber, Map<String, String> entries) {
        Vehicle vehicle = Vehicle.loadByPhoneNumber(phoneNumber);
        if (vehicle != null) {
            EntityRV entityRV = new EntityRV(entries);
            vehicle.setFirmwareVersion(entityRV.getFirmwareVersion());
            DB.Vehicles.insertOrReplace(vehicle);
        }
    }

    /**
     * Raises a perimeter notification whose extras ask to confirm blocking only when the vehicle
     * is not already blocked. Its text likewise either says the vehicle is already blocked or
     * invites a click to block it.
     */
    public static void handlePerimeterViolation(Vehicle vehicle) {
        if (vehicle != null) {
            TrackerStatus trackerStatus = DB.TrackerStatus.queryBuilder()
                    .where(TrackerStatusDao.Properties.VehicleId.eq(vehicle.getId())).unique();
            Bundle data = new Bundle();
            data.putInt(INotificationHelper.EXTRAS_ALERT_VEHICLE_ID_INT, vehicle.getId().intValue());
            data.putBoolean(INotificationHelper.EXTRAS_CONFIRM_BLOCK, !trackerStatus.getVehicleBlocked());

            notificationHelper.showNotificationToMainActivity(data, R.drawable.marker, "Perímetro violado!",
                    vehicle.getNameNormalized() +
                            " ultrapassou o limite do perímetro. " +
                            (trackerStatus.getVehicleBlocked() ? "O veículo já está bloqueado." : "Clique aqui para bloquear o veículo."));
        }
    }

}
