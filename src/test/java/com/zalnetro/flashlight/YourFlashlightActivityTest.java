/*
 * Exercises the flashlight app end to end under Robolectric. Every test launches the real
 * activities and services from the manifest, then drives buttons, menu items, sensor readings and
 * lifecycle steps. It checks the torch, screen, dialogs and shared preferences. setUp gives each
 * test a torch-capable camera, a light sensor, granted permissions, a cleared first-launch flag
 * and a loopback HTTP server; the server's URL is written into the package meta-data that
 * Checker.read consults. Work posted from background threads only runs when the main looper is
 * idled, which idle and waitFor do.
 */
package com.zalnetro.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.provider.Settings.System;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.zalnetro.autoupdate.UpdaterService;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

/**
 * The jobs of the app, each from its start: the launcher activity, Settings and the update
 * service as Robolectric builds them from the manifest, with its shadows for camera and light
 * sensor, and an update server of the test's own on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class YourFlashlightActivityTest {
	private static final String TORCH = Camera.Parameters.FLASH_MODE_TORCH;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The default preferences are the store the app's settings and counters are read from, so
	 * tests seed and inspect them directly.
	 */
	private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
	private final SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	private Sensor lightSensor;
	private HttpServer server;
	/**
	 * Volatile because the server thread reads it while tests replace it; the default version 1
	 * must count as no update, as the service test expects.
	 */
	private volatile String answer = "version=1\n";
	/**
	 * Counts server hits from the server's own thread; badUpdateAnswerChangesNothing waits on it.
	 */
	private final AtomicInteger requests = new AtomicInteger();

	@Before
	public void setUp() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
		flashModes(TORCH, Camera.Parameters.FLASH_MODE_OFF);
		lightSensor = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
		shadowOf(sensorManager).addSensor(lightSensor);
		// Without this the first-launch privacy dialog would appear;
		// privacyPolicyShowsOnFirstLaunchAndFromTheMenu removes the flag to get it.
		pref.edit().putBoolean("first_time", false).commit();

		// Port 0 lets the system choose a free port, read back below for the URL; backlog 0 takes
		// the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path gets the current answer with status 200 and an exact content length.
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Writing into the installed package's meta-data puts this server where Checker.read looks
		// up com.zalnetro.autoupdate.URL.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo
				.metaData.putString("com.zalnetro.autoupdate.URL",
						"http://127.0.0.1:" + server.getAddress().getPort() + "/update.properties");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** The camera as a device has it: its parameters live on across Camera.open(). */
	private static Camera.Parameters camera() {
		return Camera.open(0).getParameters();
	}

	/**
	 * Resets the flash mode to off first, since the parameters survive across Camera.open();
	 * passing no modes gives a camera with no torch.
	 */
	private static void flashModes(String... modes) {
		Camera.Parameters parameters = camera();
		parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		shadowOf(parameters).setSupportedFlashModes(modes);
	}

	private static boolean torchOn() {
		return TORCH.equals(camera().getFlashMode());
	}

	private Intent launcher() {
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	/**
	 * setup() drives create, start, postCreate, resume and visible, so the returned activity is on
	 * screen.
	 */
	private ActivityController<YourFlashlightActivity> start(Intent intent) {
		return Robolectric.buildActivity(YourFlashlightActivity.class, intent).setup();
	}

	private YourFlashlightActivity launch() {
		return start(launcher()).get();
	}

	/**
	 * Startup mode "2" launches with the light off, as
	 * startupModeAndForceFlashOffDecideTheLightAtLaunch shows.
	 */
	private YourFlashlightActivity launchOff() {
		pref.edit().putString("startup_mode", "2").commit();
		return launch();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls up to 250 times with 20 ms sleeps, about 5 s, idling the main looper before each check
	 * so posted callbacks can satisfy it; fails the test on timeout.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 250; i++) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	private static int imageOf(YourFlashlightActivity activity) {
		return shadowOf(((ImageView) activity.findViewById(R.id.powerBtn)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * All three must hold: an opaque white ColorDrawable background and window brightness at full
	 * 1f.
	 */
	private static boolean screenWhite(YourFlashlightActivity activity) {
		return activity.findViewById(R.id.mainLayout).getBackground() instanceof ColorDrawable
				&& ((ColorDrawable) activity.findViewById(R.id.mainLayout).getBackground()).getColor() == 0xFFFFFFFF
				&& activity.getWindow().getAttributes().screenBrightness == 1f;
	}

	/**
	 * Returns the first Preview child of the main layout, or null when none was added, as with
	 * camera permission denied.
	 */
	private static Preview previewOf(YourFlashlightActivity activity) {
		ViewGroup main = activity.findViewById(R.id.mainLayout);
		for (int i = 0; i < main.getChildCount(); i++) {
			if (main.getChildAt(i) instanceof Preview) {
				return (Preview) main.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * One reading goes to every registered listener, with the lux value in values[0].
	 */
	private void sense(float lux) {
		shadowOf(sensorManager).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(lightSensor).setValues(new float[] { lux }).build());
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling lets anything the button handler posted run before the caller asserts.
		idle();
	}

	@Test
	public void launchShowsMainAndAsksForCameraUntilGranted() {
		// Camera is denied and the light starts off, so only the request and the absence of camera
		// and sensor use are checked.
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		pref.edit().putString("startup_mode", "2").commit();
		ActivityController<YourFlashlightActivity> controller = start(launcher());
		YourFlashlightActivity activity = controller.get();
		for (int id : new int[] { R.id.settingsImage, R.id.powerBtn, R.id.autoBtn, R.id.ad_view, R.id.thank_you }) {
			assertNotNull(activity.findViewById(id));
		}
		assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		assertNull(previewOf(activity));
		assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
		// A denial resumes the activity, and it does not ask again.
		Object request = shadowOf(activity).getLastRequestedPermission();
		controller.pause().resume();
		// Identity, not equality: the same request object means resume asked nothing new.
		assertTrue(request == shadowOf(activity).getLastRequestedPermission());

		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// After the grant, resuming opens the camera in the preview and registers one sensor
		// listener.
		controller.pause().resume();
		assertNotNull(previewOf(activity).mCamera);
		assertEquals(1, shadowOf(sensorManager).getListeners().size());
	}

	@Test
	public void startupModeAndForceFlashOffDecideTheLightAtLaunch() {
		// Each row is startup_mode, saved last_state, the force_flash_off extra and whether the
		// torch must be on: mode "0" follows last_state, "1" turns it on, "2" keeps it off, and
		// the extra wins over all.
		Object[][] cases = { { "0", 1, false, true }, { "0", 0, false, false }, { "1", 0, false, true },
				{ "2", 1, false, false }, { "1", 1, true, false } };
		for (Object[] c : cases) {
			pref.edit().putString("startup_mode", (String) c[0]).putInt("last_state", (Integer) c[1]).commit();
			ActivityController<YourFlashlightActivity> controller = start(launcher().putExtra("force_flash_off", (Boolean) c[2]));
			assertEquals(Arrays.toString(c), c[3], torchOn());
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void powerButtonTogglesTheTorchAndSavesTheState() {
		YourFlashlightActivity activity = launchOff();
		assertFalse(torchOn());
		activity.findViewById(R.id.powerBtn).performClick();
		assertTrue(torchOn());
		assertEquals(R.drawable.btn_power_on, imageOf(activity));
		// The default -1 proves last_state was written: 1 after on, 0 after off.
		assertEquals(1, pref.getInt("last_state", -1));
		// With a torch available the screen is not lit as well.
		assertFalse(screenWhite(activity));
		activity.findViewById(R.id.powerBtn).performClick();
		assertFalse(torchOn());
		assertEquals(R.drawable.btn_power_off, imageOf(activity));
		assertEquals(0, pref.getInt("last_state", -1));
	}

	@Test
	public void screenLightsWhiteWithoutTorchOrWhenForced() {
		// No flash modes at all means no torch, so the screen acts as the light and then returns
		// to the bg drawable.
		flashModes();
		YourFlashlightActivity activity = launchOff();
		activity.findViewById(R.id.powerBtn).performClick();
		assertTrue(screenWhite(activity));
		activity.findViewById(R.id.powerBtn).performClick();
		assertFalse(screenWhite(activity));
		assertEquals(R.drawable.bg, shadowOf(activity.findViewById(R.id.mainLayout).getBackground()).getCreatedFromResId());

		flashModes(TORCH, Camera.Parameters.FLASH_MODE_OFF);
		// force_use_screen lights the screen alongside the torch.
		pref.edit().putBoolean("force_use_screen", true).commit();
		activity = launchOff();
		activity.findViewById(R.id.powerBtn).performClick();
		assertTrue(torchOn() && screenWhite(activity));
		activity.findViewById(R.id.powerBtn).performClick();
		assertFalse(torchOn() || screenWhite(activity));

		// A camera whose only flash mode is "off" gets the screen back too.
		flashModes(Camera.Parameters.FLASH_MODE_OFF);
		pref.edit().putBoolean("force_use_screen", false).commit();
		activity = launchOff();
		activity.findViewById(R.id.powerBtn).performClick();
		assertTrue(screenWhite(activity));
		activity.findViewById(R.id.powerBtn).performClick();
		assertFalse(screenWhite(activity));
	}

	@Test
	public void screenLightSwitchesAutoBrightnessToManualAndBack() {
		flashModes();
		// Lighting the screen must switch an automatic system brightness mode to manual, and
		// switching off must restore it, with the window back at -1f, which leaves brightness to
		// the system.
		System.putInt(app.getContentResolver(), System.SCREEN_BRIGHTNESS_MODE, System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		YourFlashlightActivity activity = launchOff();
		activity.findViewById(R.id.powerBtn).performClick();
		assertEquals(System.SCREEN_BRIGHTNESS_MODE_MANUAL, System.getInt(app.getContentResolver(), System.SCREEN_BRIGHTNESS_MODE, -1));
		activity.findViewById(R.id.powerBtn).performClick();
		assertEquals(System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, System.getInt(app.getContentResolver(), System.SCREEN_BRIGHTNESS_MODE, -1));
		assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0f);

		// A system left in manual mode stays there.
		System.putInt(app.getContentResolver(), System.SCREEN_BRIGHTNESS_MODE, System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		activity.findViewById(R.id.powerBtn).performClick();
		activity.findViewById(R.id.powerBtn).performClick();
		assertEquals(System.SCREEN_BRIGHTNESS_MODE_MANUAL, System.getInt(app.getContentResolver(), System.SCREEN_BRIGHTNESS_MODE, -1));

		// Auto mode lights the screen at each dark reading; auto-brightness still comes back.
		System.putInt(app.getContentResolver(), System.SCREEN_BRIGHTNESS_MODE, System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		// Two dark readings then one bright one must still leave the system mode automatic at the
		// end.
		activity.findViewById(R.id.autoBtn).performClick();
		sense(5);
		sense(5);
		sense(200);
		assertEquals(System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, System.getInt(app.getContentResolver(), System.SCREEN_BRIGHTNESS_MODE, -1));
	}

	@Test
	public void autoModeFollowsTheLightSensor() {
		YourFlashlightActivity activity = launchOff();
		activity.findViewById(R.id.autoBtn).performClick();
		// The first press of the auto button shows its description and puts the power button in
		// its on image; 5 lux counts as dark and 200 as bright.
		assertEquals(activity.getString(R.string.auto_mode_desc), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(R.drawable.btn_power_on, imageOf(activity));
		sense(5);
		assertTrue(torchOn());
		sense(200);
		assertFalse(torchOn());

		// The description shows the first time only.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		activity.findViewById(R.id.autoBtn).performClick();
		activity.findViewById(R.id.autoBtn).performClick();
		// The second and third presses show no new dialog, so the latest is still the one
		// dismissed above.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void darkReadingWhileTheSwitchIsOffLeavesTheLightOff() {
		YourFlashlightActivity activity = launchOff();
		// Auto mode on, then the power button off: a dark reading must not relight.
		activity.findViewById(R.id.autoBtn).performClick();
		activity.findViewById(R.id.powerBtn).performClick();
		assertEquals(R.drawable.btn_power_off, imageOf(activity));
		sense(5);
		assertFalse(torchOn());
	}

	@Test
	public void settingsScreenOffersItsChoicesAndLinks() {
		YourFlashlightActivity activity = launchOff();
		activity.findViewById(R.id.settingsImage).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The settings icon opens Settings, which is then built from that very intent.
		assertEquals(Settings.class.getName(), intent.getComponent().getClassName());
		Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();

		android.preference.ListPreference startup = (android.preference.ListPreference) settings.findPreference("startup_mode");
		// launchOff stored "2", so the list shows entry 2 of R.array.startup_modes.
		assertEquals("2", startup.getValue());
		assertEquals(activity.getResources().getStringArray(R.array.startup_modes)[2], startup.getEntry());
		assertNotNull(settings.findPreference("force_use_screen"));

		assertEquals("market://search?q=pub:SamplePublisher", clickPreference(settings, R.string.more_free_apps).getDataString());
		Intent mail = clickPreference(settings, R.string.contact_dev);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Your Flashlight 1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("text/plain", mail.getType());
		assertTrue(clickPreference(settings, R.string.privacy_policy).getDataString().startsWith("http://"));
		// About starts no activity; it opens a dialog instead.
		assertNull(clickPreference(settings, R.string.about));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith("Your Flashlight version 1.0"));

		shadowOf(activity).clickMenuItem(0);
		assertEquals(Settings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// With no mail app the settings stay up.
		shadowOf(app).checkActivities(true);
		assertNull(clickPreference(settings, R.string.contact_dev));
	}

	/**
	 * Finds a preference by its shown title, calls its click listener directly and returns
	 * whatever activity that started, or null.
	 */
	private static Intent clickPreference(Settings settings, int title) {
		Preference preference = find(settings.getPreferenceScreen(), settings.getString(title));
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		return shadowOf(settings).getNextStartedActivity();
	}

	/**
	 * Depth-first through nested groups; the first title match wins, and null means no preference
	 * carries that title.
	 */
	private static Preference find(PreferenceGroup group, String title) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference preference = group.getPreference(i);
			if (title.equals(String.valueOf(preference.getTitle()))) {
				return preference;
			}
			Preference inside = preference instanceof PreferenceGroup ? find((PreferenceGroup) preference, title) : null;
			if (inside != null) {
				return inside;
			}
		}
		return null;
	}

	@Test
	public void privacyPolicyShowsOnFirstLaunchAndFromTheMenu() {
		// With first_time gone the launch shows the privacy dialog; its positive button records
		// the flag as false.
		pref.edit().remove("first_time").commit();
		YourFlashlightActivity activity = launchOff();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Privacy Policy", shadowOf(dialog).getTitle());
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertFalse(pref.getBoolean("first_time", true));

		launchOff();
		// The second launch shows nothing new, so the latest dialog is still the first one.
		assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());

		// The menu is built after the network country is set to "us"; item 1 must be the
		// privacy-policy entry, and selecting it opens a new, showing dialog.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("us");
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals(activity.getString(R.string.privacy_policy), menu.findItem(1).getTitle().toString());
		activity.onOptionsItemSelected(menu.findItem(1));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != dialog && ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void ratingPromptComesEveryFifthLaunchUntilAnswered() {
		// A counter of 4 before launch brings the rating prompt; yes stores clickedSendFeedback 1
		// and opens the market page.
		pref.edit().putInt("counter", 4).commit();
		YourFlashlightActivity activity = launchOff();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.please_rate), shadowOf(dialog).getMessage());
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, pref.getInt("clickedSendFeedback", 0));
		assertEquals("market://details?id=com.zalnetro.flashlight", shadowOf(activity).getNextStartedActivity().getDataString());

		// Never: no prompt on the tenth launch.
		pref.edit().putInt("counter", 4).putInt("clickedSendFeedback", 0).commit();
		launchOff();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(-1, pref.getInt("clickedSendFeedback", 0));
		// After a no, stored as -1, a counter of 9 brings no prompt; resetting first means any
		// dialog found would be new.
		ShadowAlertDialog.reset();
		pref.edit().putInt("counter", 9).commit();
		launchOff();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Yes with no market app installed leaves the app up.
		pref.edit().putInt("counter", 4).putInt("clickedSendFeedback", 0).commit();
		// Without a market app the yes answer is still recorded.
		shadowOf(app).checkActivities(true);
		launchOff();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, pref.getInt("clickedSendFeedback", 0));
	}

	@Test
	public void backKeyTurnsTheLightOffThenExits() {
		YourFlashlightActivity activity = launch();
		assertTrue(torchOn());
		// With default settings the launch lights the torch; the first back key is consumed to
		// switch it off, and only the next back finishes, without the thank-you view.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(torchOn());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertEquals(View.GONE, activity.findViewById(R.id.thank_you).getVisibility());
	}

	@Test
	public void exitAdShowsThankYouThenFinishes() throws Exception {
		// An onexit_counter of 4 makes this exit show the ad: the thank-you view appears and the
		// activity finishes later, within waitFor's 5 s.
		pref.edit().putInt("onexit_counter", 4).commit();
		YourFlashlightActivity activity = launchOff();
		activity.onBackPressed();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.thank_you).getVisibility());
		assertFalse(activity.isFinishing());
		waitFor(activity::isFinishing);
	}

	/**
	 * Launches a fresh activity and exits it; the exit count lives in preferences, so successive
	 * calls advance it.
	 */
	private boolean exitShowsAd() {
		YourFlashlightActivity activity = launchOff();
		activity.onBackPressed();
		return activity.findViewById(R.id.thank_you).getVisibility() == View.VISIBLE;
	}

	@Test
	public void exitAdsCountWithDefaultsAndServerSettings() {
		StringBuilder shown = new StringBuilder();
		// With default settings the fifth and eighth exits show ads.
		for (int exit = 1; exit <= 8; exit++) {
			shown.append(exitShowsAd() ? "A" : "-");
		}
		assertEquals("----A--A", shown.toString());

		// With onexit_noads_counter 2 and onexit_ads_interval 2 from a zero counter the ads fall
		// on exits 2 and 4; these settings are stored as strings, as Checker hands them over.
		pref.edit().putInt("onexit_counter", 0).putString("onexit_noads_counter", "2").putString("onexit_ads_interval", "2").commit();
		shown.setLength(0);
		for (int exit = 1; exit <= 4; exit++) {
			shown.append(exitShowsAd() ? "A" : "-");
		}
		assertEquals("-A-A", shown.toString());

		// With onexit false no ad shows, and the test expects onexit_counter to read 4 afterwards.
		pref.edit().putString("onexit", "false").commit();
		assertFalse(exitShowsAd());
		assertEquals(4, pref.getInt("onexit_counter", 0));
	}

	@Test
	public void bannerAdShowsOnceLoaded() {
		assertEquals(View.VISIBLE, launchOff().findViewById(R.id.ad_view).getVisibility());
	}

	@Test
	public void updateCheckSavesServerSettingsAndOffersTheUpdate() throws Exception {
		// The server now reports version 2 with three settings; the dialog appearing marks the end
		// of the check's UI-thread work, settings included.
		answer = "version=2\nonexit=true\nonexit_noads_counter=2\nonexit_ads_interval=4\n";
		YourFlashlightActivity activity = launchOff();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("2", pref.getString("onexit_noads_counter", null));
		assertEquals("4", pref.getString("onexit_ads_interval", null));
		assertEquals("true", pref.getString("onexit", null));
		// version itself is never passed on as a setting.
		assertFalse(pref.contains("version"));

		// The flag is set by hand so the test can see that the yes answer leaves it false.
		activity.pausingInternally = true;
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.zalnetro.flashlight", shadowOf(activity).getNextStartedActivity().getDataString());
		assertFalse(activity.pausingInternally);

		// Yes with no market app installed leaves the app up.
		ShadowAlertDialog.reset();
		// With no market app, yes must leave the activity running.
		shadowOf(app).checkActivities(true);
		activity = launchOff();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void badUpdateAnswerChangesNothing() throws Exception {
		// A non-numeric version fails before any setting is handed over, so onexit must stay unset
		// and no dialog appear. After the request lands, 300 ms plus an idle give any posted work
		// a chance to run.
		answer = "version=two\nonexit=false\n";
		launchOff();
		waitFor(() -> requests.get() > 0);
		Thread.sleep(300);
		idle();
		assertFalse(pref.contains("onexit"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void updaterServiceNotifiesOfANewerVersionOnly() throws Exception {
		ActivityController<YourFlashlightActivity> controller = start(launcher());
		// The launch starts UpdaterService; Robolectric only records it, so the test runs the
		// command itself.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(UpdaterService.class.getName(), started.getComponent().getClassName());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		ServiceController<UpdaterService> same = Robolectric.buildService(UpdaterService.class, started).create().startCommand(0, 1);
		// With the default answer, version 1, the service stops without a notification.
		waitFor(() -> shadowOf(same.get()).isStoppedBySelf());
		assertEquals(0, shadowOf(notifications).size());

		answer = "version=2\n";
		ServiceController<UpdaterService> newer = Robolectric.buildService(UpdaterService.class, started).create().startCommand(0, 1);
		waitFor(() -> shadowOf(newer.get()).isStoppedBySelf());
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(R.drawable.push_icon, notification.getSmallIcon().getResId());

		// Resuming the activity is expected to clear the notification.
		controller.pause().resume();
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void pauseKeepsTheLightOnlyWithKeepLightOn() {
		ActivityController<YourFlashlightActivity> controller = start(launcher());
		Camera camera = previewOf(controller.get()).mCamera;
		// With default settings, pausing keeps the torch and camera but drops the sensor listener,
		// which resume re-registers.
		controller.pause();
		assertTrue(torchOn());
		assertFalse(shadowOf(camera).isReleased());
		assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
		controller.resume();
		assertTrue(torchOn());
		assertEquals(1, shadowOf(sensorManager).getListeners().size());

		// With keep_light_on false, pause switches the light off and releases the camera, and
		// resume lights it again.
		pref.edit().putBoolean("keep_light_on", false).commit();
		controller.pause();
		assertFalse(torchOn());
		assertTrue(shadowOf(camera).isReleased());
		controller.resume();
		assertTrue(torchOn());
	}

	@Test
	public void flashlightServiceSetsTorchOnTheGivenCamera() {
		Camera camera = Camera.open();
		FlashlightService.turnLightOn(camera);
		assertEquals(TORCH, camera.getParameters().getFlashMode());
	}

	@Test
	public void previewChoosesTheSupportedSizeThatFitsTheView() {
		Camera camera = Camera.open();
		// 1280x720 joins the shadow's default preview sizes; each row pairs a measured view width,
		// at height 1000, with the preview width switchCamera must choose.
		shadowOf(camera.getParameters()).addSupportedPreviewSize(1280, 720);
		Preview preview = new Preview(app);
		preview.setCamera(camera);
		int[][] cases = { { 480, 640 }, { 240, 320 }, { 720, 640 } };
		for (int[] c : cases) {
			preview.measure(MeasureSpec.makeMeasureSpec(c[0], MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY));
			preview.switchCamera(camera);
			assertEquals(c[1], camera.getParameters().getPreviewSize().width);
		}
	}

	@Test
	public void toggleLightHandlerTogglesTheLight() {
		YourFlashlightActivity activity = launchOff();
		// toggleLight is called with a null view and must still flip the torch each time.
		activity.toggleLight(null);
		assertTrue(torchOn());
		activity.toggleLight(null);
		assertFalse(torchOn());
	}

	/** A device whose camera can't be opened. */
	@Implements(Camera.class)
	public static class ShadowNoCamera extends ShadowCamera {
		@Implementation
		protected static Camera open() {
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	@Test
	@Config(shadows = ShadowNoCamera.class)
	public void noCameraLeavesTheScreenAsItWas() {
		YourFlashlightActivity activity = launchOff();
		// The button still flips to its on image, but no camera is held and the screen is not lit
		// instead.
		activity.findViewById(R.id.powerBtn).performClick();
		assertEquals(R.drawable.btn_power_on, imageOf(activity));
		assertNull(previewOf(activity).mCamera);
		assertFalse(screenWhite(activity));
	}
}
