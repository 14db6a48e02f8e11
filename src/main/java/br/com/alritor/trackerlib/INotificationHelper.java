/*
 * Declares one callback that shows a notification from an extras Bundle, a notification id, a
 * title and a message, plus string constants named as keys for those extras.
 */
package br.com.alritor.trackerlib;

import android.os.Bundle;

public interface INotificationHelper {
    String EXTRAS_AUTO_TEST_SCHEDULE_VEHICLE_ID_LONG = "NotificationMessageAutoTesting";
    String EXTRAS_AUTO_TRACKING_SCHEDULE_VEHICLE_ID_LONG = "NotificationMessageAutoTracking";
    String EXTRAS_CONFIRM_DEACTIVATE_FENCE = "ConfirmDeactivateFence";
    String EXTRAS_ALERT_VEHICLE_ID_INT =  "NotificationAlert";
    String EXTRAS_CONFIRM_BLOCK = "ConfirmBlock";
    String EXTRAS_CREDITS_VEHICLE = "VehicleCredits";

    void showNotificationToMainActivity(Bundle extras, int notificationId, String title, String message);
}
