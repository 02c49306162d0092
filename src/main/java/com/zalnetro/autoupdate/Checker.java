/*
 * Checks an update server for a newer version: startCheck reads the server's properties on a new
 * thread. Back on the UI thread, it passes each setting except version to the listener. When the
 * server's version beats the installed versionCode, it asks the user to update through a dialog
 * whose answer also goes to the listener. The static helpers are shared with UpdaterService, and
 * nothing is kept between checks.
 */
package com.zalnetro.autoupdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * Asks the update server, named by the manifest's meta-data com.zalnetro.autoupdate.URL, for the
 * newest versionCode ("version") and the remote settings (every other attribute=value line).
 */
public class Checker {
	private static final String TAG = "AutoUpdate";

	public void startCheck(final Activity activity, final AutoUpdateListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Properties answer;
				final int newest;
				try {
					answer = read(activity);
					// Parsing here, before anything is handed over, means a missing or non-numeric
					// version also drops every setting; any failure only logs.
					newest = version(answer);
				} catch (Exception ex) {
					// No server or a bad answer: the app goes on as it was.
					Log.v(TAG, "Update check failed: " + ex);
					return;
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						for (String attribute : answer.stringPropertyNames()) {
							if (!attribute.equals("version")) {
								listener.OnAttributeSet(attribute, answer.getProperty(attribute));
							}
						}
						// isFinishing keeps the dialog off an activity that closed while the check
						// ran.
						if (newest > installedVersion(activity) && !activity.isFinishing()) {
							offerUpdate(activity, listener);
						}
					}
				});
			}
		}).start();
	}

	private void offerUpdate(final Activity activity, final AutoUpdateListener listener) {
		new AlertDialog.Builder(activity)
				.setMessage("A new version is available. Update now?")
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							activity.startActivity(marketIntent(activity));
						} catch (ActivityNotFoundException e) {
							Log.v(TAG, "No market app: " + e);
						}
						// The listener hears YES even when no market app could open the page.
						listener.OnDialogClick(AutoUpdateListener.DialogButton.YES);
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.OnDialogClick(AutoUpdateListener.DialogButton.NO);
					}
				})
				.show();
	}

	static int version(Properties answer) {
		// Properties.load keeps trailing blanks, so trim turns "2  " into 2; a missing key throws
		// NullPointerException and "two" throws NumberFormatException, both caught by the callers.
		return Integer.parseInt(answer.getProperty("version").trim());
	}

	static Intent marketIntent(Context context) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
	}

	static int installedVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// No server version exceeds Integer.MAX_VALUE, so an unknown package is never offered
			// an update.
			return Integer.MAX_VALUE;
		}
	}

	/** Reads the update server's answer; off the UI thread. */
	static Properties read(Context context) throws Exception {
		String url = context.getPackageManager()
				.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
				.metaData.getString("com.zalnetro.autoupdate.URL");
		Properties answer = new Properties();
		InputStream in = new URL(url).openStream();
		try {
			answer.load(in);
		} finally {
			in.close();
		}
		return answer;
	}
}
