/*
 * Posts an expandable notification that, when tapped, opens MainActivity with the caller's extras
 * under a back stack built from its declared parents.
 */
package br.com.alritor.tracker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import br.com.alritor.trackerlib.INotificationHelper;

public class NotificationHelper implements INotificationHelper {

	private Context context;

	public NotificationHelper(Context context) {
		this.context = context;
	}

	@Override
	public void showNotificationToMainActivity(Bundle extras, int largeIconResourceId, String title, String message) {
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.car_icon)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIconResourceId))
				.setContentTitle(title)
				.setContentText(message)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message).setBigContentTitle(title));

		Intent resultIntent = new Intent(context, MainActivity.class);
		resultIntent.putExtras(extras);

		// Used as the notification id and the request code. A new alert for the same vehicle
		// replaces the old one and its extras, and all notifications without this key share id 0.
		int vehicleId = extras.getInt(EXTRAS_ALERT_VEHICLE_ID_INT, 0);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		// Adds the parent activities declared for MainActivity in the manifest, so Back from the
		// opened screen moves up through them instead of leaving the app.
		stackBuilder.addParentStack(MainActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		// FLAG_UPDATE_CURRENT keeps any existing PendingIntent with the same request code but
		// replaces its extras with this intent's.
		PendingIntent resultPendingIntent =
				stackBuilder.getPendingIntent(
						vehicleId,
						PendingIntent.FLAG_UPDATE_CURRENT
						);

		mBuilder.setContentIntent(resultPendingIntent);

		NotificationManager mNotificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification ntf = mBuilder.build();
		// Auto-cancel removes the notification from the shade once it is tapped.
		ntf.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(vehicleId, ntf);
	}
}
