/*
 * Runs the same check as Checker.startCheck without a screen. On a worker thread it reads the
 * server's answer and compares its version with the installed versionCode. When the server's
 * version is newer, it posts a notification that opens the market page. Settings in the answer are
 * ignored here, and the service stops after every attempt, whether it worked or failed.
 */
package com.zalnetro.autoupdate;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.zalnetro.flashlight.R;

/**
 * Started at each launch: posts a notification when the update server has a newer version, then
 * stops itself.
 */
public class UpdaterService extends Service {
	private static final String CHANNEL = "updates";

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (Checker.version(Checker.read(UpdaterService.this)) > Checker.installedVersion(UpdaterService.this)) {
						notifyUpdate();
					}
				} catch (Exception ex) {
					Log.v("AutoUpdate", "Update check failed: " + ex);
				}
				// stopSelf(startId) stops only if no later start has arrived, so an overlapping
				// command keeps the service alive for its own thread.
				stopSelf(startId);
			}
		}).start();
		return START_NOT_STICKY;
	}

	private void notifyUpdate() {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.app_name),
				NotificationManager.IMPORTANCE_DEFAULT));
		Notification notification = new Notification.Builder(this, CHANNEL)
				.setSmallIcon(R.drawable.push_icon)
				.setContentTitle(getString(R.string.app_name))
				.setContentText("An update is ready to install.")
				.setContentIntent(PendingIntent.getActivity(this, 0, Checker.marketIntent(this),
						PendingIntent.FLAG_IMMUTABLE))
				.setAutoCancel(true)
				.build();
		// The fixed id 1 makes a repeated check replace the earlier notification instead of
		// stacking another.
		manager.notify(1, notification);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
