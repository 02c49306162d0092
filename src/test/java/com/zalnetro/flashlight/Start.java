/*
 * Launches the app as the home screen would and prints a summary of the resulting state: layout,
 * torch, banner ad, open dialogs, settings taken from the update server and notifications. It
 * resolves the launcher activity from the manifest instead of naming it. It runs any service the
 * launch started by hand. It then polls the main looper so work posted from background threads
 * lands before anything is printed.
 */
package com.zalnetro.flashlight;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.zalnetro.autoupdate.UpdaterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start under Robolectric, as a tap on its icon: `mvn test -Dtest=Start`. It launches
 * the manifest's launcher activity on a device with a torch, with the permissions granted, and
 * prints what the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Granting up front keeps the launch from stopping at a permission request.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
		Camera camera = Camera.open();
		// Camera parameters persist across Camera.open() here, so the torch mode set now is what
		// the activity later sees; the camera is released so the app can open it.
		shadowOf(camera.getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_TORCH,
				Camera.Parameters.FLASH_MODE_OFF);
		camera.release();

		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(main, launcher).setup().get();

		// The update check and the update service answer from the server stand-in, when it is up.
		Intent service = shadowOf(app).getNextStartedService();
		if (service != null) {
			// Robolectric only records started services, so the command is run here with flags 0
			// and start id 1.
			Robolectric.buildService(UpdaterService.class, service).create().startCommand(0, 1);
		}
		NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		// Polls at most 30 times at 100 ms, about 3 s, stopping early once two dialogs have shown
		// and a notification is posted; each idle runs what runOnUiThread queued.
		for (int i = 0; i < 30 && (ShadowDialog.getShownDialogs().size() < 2
				|| shadowOf(notifications).size() == 0); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}

		System.out.println("== " + activity.getString(R.string.app_name) + " ==");
		System.out.println("Screen: " + activity.getResources().getResourceEntryName(
				shadowOf(activity).getContentView().getId()) + " (layout main)");
		System.out.println("Light: " + (Camera.Parameters.FLASH_MODE_TORCH.equals(
				Camera.open().getParameters().getFlashMode()) ? "on (torch)" : "off"));
		System.out.println("Banner ad: " + (activity.findViewById(R.id.ad_view).getVisibility() == View.VISIBLE
				? "shown" : "hidden"));
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog instanceof AlertDialog) {
				CharSequence title = shadowOf((AlertDialog) dialog).getTitle();
				// Dialogs with an empty title are identified by their message instead.
				System.out.println("Dialog up: " + (title.length() > 0 ? title : shadowOf((AlertDialog) dialog).getMessage()));
			}
		}
		for (String attribute : new String[] { "onexit", "onexit_noads_counter", "onexit_ads_interval" }) {
			System.out.println("Setting from the update server: " + attribute + "="
					+ PreferenceManager.getDefaultSharedPreferences(app).getString(attribute, "(not set)"));
		}
		for (Notification notification : shadowOf(notifications).getAllNotifications()) {
			System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
	}
}
