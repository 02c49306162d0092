/*
 * Builds the preferences screen in code with three categories: settings (a startup mode list and a
 * force-use-screen checkbox), extras (a link out) and help (contact, privacy policy, about). Each
 * clickable entry has an anonymous listener that either starts an outside activity through an
 * intent or, for about, calls showDialog, which the activity answers through onCreateDialog. The
 * listeners read mContext and self, so onCreate has to assign both before the screen is shown and
 * clicked.
 */
package com.zalnetro.flashlight;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

public class Settings extends PreferenceActivity {
	private Context mContext;
	/**
	 * Holds this activity so the anonymous click listeners can start activities through it; it is
	 * null until onCreate runs.
	 */
	private Activity self = null;
	/**
	 * showDialog with this id is answered by onCreateDialog.
	 */
	private final int ABOUT_DIALOG_ID = 0;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context is used only for package manager lookups of the version name.
		mContext = getApplicationContext();
		self = this;

		// The whole hierarchy is rebuilt on each creation; stored values survive because the
		// preference manager keeps them under each preference's key.
		setPreferenceScreen(createPreferenceHierarchy());
	}

	@SuppressWarnings("deprecation")
	private PreferenceScreen createPreferenceHierarchy() {
		PreferenceScreen collectSettingsScreen = getPreferenceManager()
				.createPreferenceScreen(this);
		PreferenceCategory inlinePrefCat = new PreferenceCategory(this);
		inlinePrefCat.setTitle(R.string.settings);
		collectSettingsScreen.addPreference(inlinePrefCat);

		ListPreference listPref = new ListPreference(this);
		listPref.setEntries(R.array.startup_modes);
		listPref.setEntryValues(R.array.startup_modes_values);
		listPref.setDialogTitle(R.string.startup_mode);
		listPref.setKey("startup_mode");
		listPref.setTitle(R.string.startup_mode);
		// The default is used only while nothing is stored under "startup_mode".
		listPref.setDefaultValue("0");
		inlinePrefCat.addPreference(listPref);

		CheckBoxPreference checkboxPref = new CheckBoxPreference(this);
		checkboxPref.setTitle(R.string.force_use_screen);
		checkboxPref.setKey("force_use_screen");
		checkboxPref.setDefaultValue(false);
		checkboxPref.setSummary(R.string.force_use_screen_desc);
		inlinePrefCat.addPreference(checkboxPref);

		// The first category is already attached to the screen, so reusing the variable for the
		// next one loses nothing.
		inlinePrefCat = new PreferenceCategory(this);
		inlinePrefCat.setTitle(R.string.extras);
		collectSettingsScreen.addPreference(inlinePrefCat);

		Preference morePref = new Preference(this);
		morePref.setTitle(R.string.more_free_apps);
		morePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				try {
					Intent launchStore = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("market://search?q=pub:SamplePublisher"));
					// If starting fails, for example because no activity handles the link, the
					// exception is swallowed and the click has no visible effect.
					Settings.this.self.startActivity(launchStore);
				} catch (Exception ex) {
				}
				// Returning false leaves the click unconsumed, so the preference's default click
				// handling still runs.
				return false;
			}
		});
		inlinePrefCat.addPreference(morePref);

		inlinePrefCat = new PreferenceCategory(this);
		inlinePrefCat.setTitle(R.string.help);
		collectSettingsScreen.addPreference(inlinePrefCat);

		Preference mailPref = new Preference(this);
		mailPref.setTitle(R.string.contact_dev);
		mailPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				PackageInfo pInfo;
				try {
					// The version name feeds the subject line; a failed lookup or no app to send
					// the mail lands in the catch and nothing opens.
					pInfo = mContext.getPackageManager().getPackageInfo(
							mContext.getPackageName(), 0);

					Intent mail_int = new Intent(android.content.Intent.ACTION_SEND);
					mail_int.setType("text/plain");
					mail_int.putExtra(android.content.Intent.EXTRA_EMAIL,
							new String[] { "developer@mail.example" });
					mail_int.putExtra(android.content.Intent.EXTRA_SUBJECT,
							Settings.this.getString(R.string.app_name) + " " + pInfo.versionName);
					mail_int.putExtra(android.content.Intent.EXTRA_TEXT, "");
					Settings.this.self.startActivity(mail_int);
				} catch (PackageManager.NameNotFoundException | ActivityNotFoundException e) {
					e.printStackTrace();
				}

				return false;
			}
		});
		inlinePrefCat.addPreference(mailPref);

		Preference privacyPref = new Preference(this);
		privacyPref.setTitle(R.string.privacy_policy);
		privacyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				try {
					Intent openPolicy = new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://www.privacy-site.example/privacypolicy/privacy.html?Flashlight"));
					Settings.this.self.startActivity(openPolicy);
				} catch (Exception ex) {
				}
				return false;
			}
		});
		inlinePrefCat.addPreference(privacyPref);

		Preference aboutPref = new Preference(this);
		aboutPref.setTitle(R.string.about);
		aboutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {

				// The first showDialog call with this id makes the activity call onCreateDialog;
				// after that the activity keeps and reshows the same dialog.
				showDialog(ABOUT_DIALOG_ID);

				return false;
			}
		});
		inlinePrefCat.addPreference(aboutPref);

		return collectSettingsScreen;
	}

	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id) {
		// Only the about id builds a dialog; any other id, or a failed package lookup, returns
		// null.
		if (id == ABOUT_DIALOG_ID) {
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(
						mContext.getPackageName(), 0);

				// The neutral button has no listener, so pressing it only dismisses the dialog.
				builder.setMessage(
						Settings.this.getString(R.string.app_name)
								+ " version " + pInfo.versionName
								+ " - by Sample Studio.")
						.setNeutralButton("Close", null);

				return builder.create();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
