/*
 * Checks every stored vehicle's credit expiration date and posts a notification for each vehicle
 * whose credits expire within three days or have already expired. checkCredits then always arms
 * the next run for the following midnight through scheduleNextCheck. The alarm broadcasts an
 * intent with the action "AUTO_CHECK_CREDITS". Each vehicle's notification and tap intent are
 * keyed by its id.
 */
package br.com.alritor.tracker;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import br.com.alritor.dao.DB;
import br.com.alritor.dao.Vehicle;
import br.com.alritor.trackerlib.INotificationHelper;
import br.com.alritor.trackerlib.formatter.DateFormatter;

import java.util.Calendar;
import java.util.List;

public class CheckCreditsSchedule {
    private static final String TAG = CheckCreditsSchedule.class.getSimpleName();

    public static void checkCredits(Context context) {
        List<Vehicle> vehicleList = DB.Vehicles.loadAll();

        for (Vehicle vehicle : vehicleList) {
            // Vehicles with no expiration date are skipped and get no notification.
            if (vehicle.getRechargeExpiration() == null) {
                continue;
            }

            // Today's local midnight is the reference point, so the time of day when the check
            // runs does not change the result.
            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);

            // The difference is divided by DateFormatter.DAY_MILLIS and rounded half up. A
            // quotient of 2.5 becomes 3, and -0.5 becomes 0, which reports "expires today".
            long days = Math.round(1d * (vehicle.getRechargeExpiration().getTime() - today.getTime().getTime()) / DateFormatter.DAY_MILLIS);
            // Positive counts get the "expires in N days" text, zero gets "expires today", and
            // negative counts get "expired".
            if (days <= 3) {
                if (days > 0) {
                    showNotification("Validade dos Créditos",
                            "Os créditos do veículo " + vehicle.getNameNormalized() + " vencerão dentro de " + days + " dia" + (days > 1 ? "s." : "."), vehicle, context);
                } else if (days == 0) {
                    showNotification("Validade dos Créditos",
                            "Os créditos do veículo " + vehicle.getNameNormalized() + " vencem hoje. Por favor, recarregue os créditos para continuar utilizando o rastreador.", vehicle, context);
                } else {
                    showNotification("Validade dos Créditos",
                            "Os créditos do veículo " + vehicle.getNameNormalized() + " venceram. Por favor, recarregue os créditos para continuar utilizando o rastreador.", vehicle, context);
                }
            }
        }

        // Runs after the loop whether or not any notification was shown, so the daily check keeps
        // rearming itself.
        scheduleNextCheck(1, context);
    }

    /**
     * The alarm time is today's midnight plus the given number of days; days = 1 means the next
     * midnight.
     */
    public static void scheduleNextCheck(int days, Context context) {
        Intent intent = new Intent("AUTO_CHECK_CREDITS");
        Bundle extras = new Bundle();
        intent.putExtras(extras);

        Calendar scheduledTime = Calendar.getInstance();
        scheduledTime.set(Calendar.HOUR_OF_DAY, 0);
        scheduledTime.set(Calendar.MINUTE, 0);
        scheduledTime.set(Calendar.SECOND, 0);
        scheduledTime.set(Calendar.MILLISECOND, 0);
        scheduledTime.add(Calendar.DATE, days);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Alarms are matched by an intent with the same action and the same request code 0, and
        // extras are ignored. Cancelling first leaves only one pending credit check.
        if (PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT) != null) {
            alarmManager.cancel(PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        Log.i(TAG, "Setting next credit check to " + scheduledTime.getTime());

        // From KitKat on, set() may be delayed or batched by the system, so setExact is used to
        // fire at midnight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, scheduledTime.getTimeInMillis(), PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, scheduledTime.getTimeInMillis(), PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    /**
     * vehicle.getId() must be non-null. Its int value is the request code of the tap intent and
     * also the notification id, so a later check replaces a vehicle's earlier notification without
     * touching other vehicles' notifications.
     */
    public static void showNotification(CharSequence title, String message, Vehicle vehicle, Context context) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.car_icon)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.car_icon))
                        .setContentTitle(title)
                        .setContentText("Veículo " + vehicle.getName() + ": " + message);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.bigText(message);
        bigTextStyle.setSummaryText("Veículo " + vehicle.getName());
        mBuilder.setStyle(bigTextStyle);

        Intent resultIntent = new Intent(context, MainActivity.class);
        Bundle extras = new Bundle();
        extras.putLong(INotificationHelper.EXTRAS_CREDITS_VEHICLE, vehicle.getId());
        resultIntent.putExtras(extras);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        // Adds MainActivity's declared parent activities, so going back after opening from the
        // notification follows that hierarchy.
        stackBuilder.addParentStack(MainActivity.class);

        stackBuilder.addNextIntent(resultIntent);

        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        vehicle.getId().intValue(),
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = mBuilder.build();
        // Dismisses the notification when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        mNotificationManager.notify(vehicle.getId().intValue(), notification);
    }
}
