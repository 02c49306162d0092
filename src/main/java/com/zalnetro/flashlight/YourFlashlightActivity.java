/*
 * Runs a flashlight screen that lights the camera flash in torch mode when the hardware offers it,
 * and otherwise turns the screen white at full brightness. The power button flips flashlightOn,
 * the user's wish, while turnLightOn and turnLightOff drive the actual light and track it in
 * lightOn; in auto mode the light-sensor listener switches the light by ambient level, and
 * lastDarkState keeps the latest verdict. The camera is opened in initApp on each resume once
 * camera permission is granted, and onPause releases it unless the light is being kept on.
 * SharedPreferences hold the last light state, settings, prompt counters and the counters that
 * decide when an interstitial ad appears on exit.
 */
package com.zalnetro.flashlight;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalnetro.autoupdate.AutoUpdateListener;
import com.zalnetro.autoupdate.Checker;
import com.zalnetro.autoupdate.UpdaterService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class YourFlashlightActivity extends Activity {
    private static final int COLOR_DARK = 0xCC000000;
    private static final int COLOR_LIGHT = 0xCCBFBFBF;
    /**
     * Opaque white (alpha FF) painted behind the layout whenever the screen itself serves as the
     * light.
     */
    private static final int COLOR_WHITE = 0xFFFFFFFF;
    private AdView adView;
    private InterstitialAd mInterstitialAd;
    private AlertDialog mFirstTimeDialog;
	SharedPreferences pref;
	Activity self;
    private String TAG = "Flashlight";
    
    private Preview mPreview;
    private Camera mCamera;
    /**
     * True once turnLightOn has got a camera; turnLightOff does nothing unless this is set, so it
     * is the guard against double switching.
     */
    private boolean lightOn;
	private boolean previewOn;
	private boolean resumedWithLightOn = false;
	/**
	 * The user's on/off choice from the power button, distinct from lightOn: in auto mode this can
	 * stay true while a bright reading keeps the light off.
	 */
	private boolean flashlightOn = false;
	private boolean autoModeOn = false;
	private boolean lastDarkState = false;
	/**
	 * -1 means no system brightness mode is saved; any other value is the mode captured when
	 * setBrightness switched system auto-brightness to manual.
	 */
	int brightnessMode = -1;
	private boolean pausing;
	/**
	 * Set before the activity leaves for one of its own screens (settings, an ad click, a dialog,
	 * back); onPause copies it into restoreLightOnResume.
	 */
	boolean pausingInternally = false;
	private boolean restoreLightOnResume = false;
	/**
	 * Set once turnLightOn sees a non-null flash mode list; if the list later comes back null,
	 * turnLightOff and powerButtonClicked relaunch the activity with the flash forced off.
	 */
	private boolean flashModesWasntNull = false;
	/**
	 * Per instance, so a new instance of the activity asks for the permission again.
	 */
	private boolean permissionRequested = false;

    private SensorManager mSensorManager;
    private Sensor mSensor;
	private float[] mValues;
	private boolean mClosing = false;
	private final SensorEventListener mListener = new SensorEventListener() {
		
		@Override
		public void onSensorChanged(SensorEvent event) {
			// Readings arrive while the flashlight is off too; turnLightOff returns at once unless
			// lightOn is set, so this is cheap.
			if(!flashlightOn){
				turnLightOff();
			}
			mValues = event.values;
		    
		    // values[0] of a light sensor is illuminance in lux, and 10 or less counts as dark;
		    // e.g. a 5 lux reading with auto mode and the flashlight on calls turnLightOn, while
		    // 50 lux with auto mode calls turnLightOff.
		    if(mValues[0] <= 10){
		    	if(autoModeOn && flashlightOn){
					turnLightOn();
		    	}
		    	lastDarkState = true;
		    }
		    else{
		    	// A bright reading switches the light off but leaves flashlightOn true, so the
		    	// next dark reading lights it again.
		    	if(autoModeOn){
					turnLightOff();
		    	}
		    	lastDarkState = false;
		    }
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		// requestWindowFeature must run before setContentView, which happens inside initLayout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		getWindow().addFlags(flags);

        // initLayout assigns pref, so it has to run before the preference reads below.
        initLayout();
        
        int lastState = pref.getInt("last_state", 1);
        
        // startup_mode "0" restores the last state and "1" forces the light on; last_state
        // defaults to 1, so a first launch in mode "0" starts lit. With mode "0" and last_state 0
        // the light stays off. A relaunch carrying force_flash_off skips this, and initApp lights
        // the torch on resume whenever flashlightOn is true.
        String startupMode = pref.getString("startup_mode", "0");
        if(((startupMode.equals("0") && lastState == 1) || startupMode.equals("1")) && 
        		(getIntent() == null || !getIntent().getBooleanExtra("force_flash_off", false))){
            // light was on last time, or startup mode forces it on
        	powerButtonClicked();
        }
        tryWhatsNew();
        trySendFeedback();
        
        pausingInternally = false;
        // Values pushed by the update checker are stored as strings under their attribute names,
        // which is where showInterstitial reads "onexit" and its "_noads_counter" and
        // "_ads_interval" settings.
        new Checker().startCheck(YourFlashlightActivity.this, new AutoUpdateListener() {
			
			@Override
			public void OnDialogClick(DialogButton dialogButton) {
				if (dialogButton == DialogButton.YES) {
					pausingInternally = false;
				}
			}
			
			@Override
			public void OnAttributeSet(String attribute, String value) {
				Log.v("DEVLOG5", "attribute=" + attribute + " value=" + value);
				SharedPreferences.Editor edit = pref.edit();
	    		edit.putString(attribute, value);
	    		edit.commit();
			}
		});
        
        Log.v("DEVLOG", "starting service");
        startService(new Intent(this, UpdaterService.class));
        // With false, the privacy dialog appears only while the first_time preference is unset or
        // true.
        firstTimeMessage(false);
    }
    

	private void initLayout() {
        setContentView(R.layout.main);
        pref = PreferenceManager.getDefaultSharedPreferences(this);

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

        self = this;
        
        findViewById(R.id.settingsImage).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent settings = new Intent(self, Settings.class);
    			self.startActivity(settings);
			}
		});

        findViewById(R.id.powerBtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		    	powerButtonClicked();
			}
		});
        
        findViewById(R.id.autoBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	autoModeButtonClicked();
			}
		});
        // The banner is made visible only after an ad loads; a click that leaves the app sets
        // pausingInternally, so onPause marks the light for restoring on return.
        adView = findViewById(R.id.ad_view);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            	adView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAdLeftApplication() {
            	pausingInternally = true;
            }
          });
        AdRequest adRequest = generateAdRequest();
        adView.loadAd(adRequest);
        
        loadInterstitial();
	}
	
	/**
	 * Each request carries the last known location, which is null when no enabled provider has a
	 * fix; the listed devices receive test ads.
	 */
	private AdRequest generateAdRequest(){
		return new AdRequest.Builder()
	    	.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
	    	.addTestDevice("42CDE4941192B9FADBBA573F6C6B0FD2")
	    	.addTestDevice("B4C748CF654386EADF6E5C531609AD5C")
	    	.addTestDevice("CF73111CD66A6EEBC826DC332D070107")
	    	.addTestDevice("6BD361939361879EBFEA4C464E557A04")
	    	.setLocation(getLastKnownLocation())
	    	.build();
	}
	
	/**
	 * Returns false when no interstitial has finished loading, so callers can fall back to
	 * finishing at once. With finishOnClose, the thank-you view shows one second after the ad
	 * opens, and once the ad is closed the activity finishes one second later; Timer tasks run off
	 * the main thread, hence runOnUiThread. Without it, closing the ad loads a fresh one for the
	 * next call.
	 */
	public boolean displayInterstitial(final boolean finishOnClose) {
	    // If ads have loaded, display.
		if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
			mInterstitialAd.setAdListener(new AdListener() {
	            @Override
	            public void onAdClosed() {
	                if (finishOnClose) {
	                	findViewById(R.id.thank_you).setVisibility(View.VISIBLE);
		                Timer t = new Timer();
		                t.schedule(new TimerTask() {
							public void run() {
			                	self.runOnUiThread(new Runnable() {
					                @Override
					                public void run() {
				    	                finish();
					                }
			                	});
							}
		                }, 1000);
	                }
	                else {
	                	loadInterstitial();
	                }
	            }
		    });
			if (finishOnClose) {
                Timer t = new Timer();
                t.schedule(new TimerTask() {
					public void run() {
	                	self.runOnUiThread(new Runnable() {
			                @Override
			                public void run() {
		    	                findViewById(R.id.thank_you).setVisibility(View.VISIBLE);			    	                
			                }
	                	});
					}
                }, 1000);
			}
			mInterstitialAd.show();
			return true;
		}
		return false;
	}
	
    /**
     * Replaces any earlier interstitial with a new object; isLoaded stays false until this request
     * completes, so displayInterstitial returns false in that window.
     */
    public void loadInterstitial() {
    	// Create an interstitial.
	    mInterstitialAd = new InterstitialAd(this);
	    mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
	 
	    // Load the interstitial with an AdRequest.
		AdRequest adRequest = generateAdRequest();
	    mInterstitialAd.loadAd(adRequest);
	}
    
    /**
     * Finishes at once unless the onexit counter calls for an ad and one is loaded; if so, the
     * ad's close handler finishes the activity.
     */
    public void goBack() {
	    boolean showInters = showInterstitial("onexit");
	    if (!showInters) {
	    	finish();
	    }
	    else {
	    	boolean success = displayInterstitial(true);
	    	if (!success) {
	    		finish();
	    	}
	    }
    }
    
    @Override
    public void onBackPressed() {
    	goBack();
    }
    
    /**
     * Defaults used when the preferences hold no value: exit ads enabled, the first 5 exits
     * without an ad, then one ad every 3 exits.
     */
    private String getDefaultValue(String attr) {
    	if (attr.equals("onexit")){
    		return "true";
    	}
    	else if (attr.contains("_noads_counter")) {
    		return "5"; // 5 no ads times
    	}
    	else if (attr.contains("_ads_interval")) {
    		return "3"; // 3 times between
    	}
    	return "0";
	}
	/**
	 * Every call while enabled raises and saves the counter, then compares it with the two
	 * settings. With defaults 5 and 3: counters 1 to 4 give false, 5 gives (5-5)%3 == 0 so true, 6
	 * and 7 false, 8 true, 11 true. A stored value that is not a whole number makes parseInt
	 * throw, and an interval of 0 makes the modulo throw.
	 */
	private boolean showInterstitial(String attribute) {
    	String enabled = pref.getString(attribute, getDefaultValue(attribute));
    	if (!enabled.equals("true")) {
    		return false;
    	}

    	int counter = pref.getInt(attribute + "_counter", 0) + 1;
    	SharedPreferences.Editor edit = pref.edit();
    	edit.putInt(attribute + "_counter", counter);
    	edit.commit();
    	
    	int noAdsCounter = Integer.parseInt(pref.getString(attribute + "_noads_counter", getDefaultValue(attribute + "_noads_counter")));
    	int adsInterval = 	Integer.parseInt(pref.getString(attribute + "_ads_interval", getDefaultValue(attribute + "_ads_interval")));
    	
    	if ( counter < noAdsCounter) {
    		return false;
    	}
    	
		return ((counter - noAdsCounter) % adsInterval == 0);
	}
	/**
	 * fromMenu bypasses the first_time check so the policy can be reread from the menu; the
	 * isShowing check keeps two copies from stacking. pausingInternally stays true while the
	 * dialog is up and OK clears it and records first_time as false.
	 */
	private void firstTimeMessage(final boolean fromMenu) {
		if (!fromMenu && !pref.getBoolean("first_time", true)) {
			return;
		}
		if (mFirstTimeDialog != null && mFirstTimeDialog.isShowing()) {
			return;
		}
		pausingInternally = true;
		
		final ObservableScrollView scrollView = new ObservableScrollView(this);
		
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		final TextView text = new TextView(this);
		text.setText(Html.fromHtml("We care about your privacy!<br><br>To read about how your privacy is protected, please click this link:<br><br><a href=\"http://www.app-developer.example/privacypolicy/privacy2.html?Flashlight\">Privacy Policy</a><br>"));
		text.setMovementMethod(LinkMovementMethod.getInstance());
		text.setTextSize(15);
		text.setPadding(10, 10, 10, 10);
		linearLayout.addView(text);
		
		scrollView.addView(linearLayout);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(self)
				.setView(scrollView)
			    .setCancelable(false)
			    .setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("Privacy Policy")
			    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {                
			        public void onClick(DialogInterface dialog, int which) {
			        	pausingInternally = false;
			    		SharedPreferences.Editor edit = pref.edit();
			    		edit.putBoolean("first_time", false);
			    		edit.commit();
					}
			    })
			    .setOnCancelListener(new DialogInterface.OnCancelListener(){
	
					@Override
				    public void onCancel(DialogInterface dialog){
				    	self.finish();
				    }
			    });
		Log.v(TAG, "Showing privacy policy message...");
		mFirstTimeDialog = builder.create();
		mFirstTimeDialog.setCanceledOnTouchOutside(false);
   		// A failure to show is only logged, so startup continues without the dialog.
   		try{
   			mFirstTimeDialog.show();
   		} catch(Exception ex){Log.v(TAG, "Failed to show first time dialog.");}

		// Attached after show(), when getButton can return the dialog's positive button.
		scrollView.setScrollViewListener(new ScrollViewListener() {
		    
            @Override
            public void onScrollChanged(ObservableScrollView changedView, int x, int y,int oldx, int oldy) {
                // the end of the text has been scrolled into view
                if (y + scrollView.getHeight() >= text.getMeasuredHeight()) {
			        mFirstTimeDialog
			                .getButton(AlertDialog.BUTTON_POSITIVE)
			                .setEnabled(true);
	
                }
            }
        });
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		try {
			getPackageManager().getPackageInfo(getPackageName(), 0);
			// Item ids 0 and 1 are the ones onOptionsItemSelected switches on.
			menu.add(0, 0, 0, R.string.settings);
			menu.add(0, 1, 1, R.string.privacy_policy);
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			String countryCode = tm.getNetworkCountryIso();
			Log.v("DEVLOG", "countryCode=" + countryCode);
			if (countryCode.toLowerCase().equals("us")) {
			}

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			// Marked as an internal pause so onPause sets restoreLightOnResume and initApp
			// restarts the preview on return.
			pausingInternally = true;
			Intent settingsIntent = new Intent(this, Settings.class);
			startActivity(settingsIntent);
			return true;
		case 1:
			{
		      	// true bypasses the first_time check, so the dialog opens even after it was
		      	// accepted.
		      	firstTimeMessage(true);
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Counts calls in widget_counter and asks on every third one while clickedSuggestWidget is
	 * still 0; e.g. a stored 2 becomes 3 and the dialog appears. Yes stores 1 and opens the store
	 * page, Never stores -1, and Not now leaves 0 so the question returns three calls later.
	 */
	private boolean trySuggestWidget() {		
        int counter = pref.getInt("widget_counter", 0);
        int clickedSuggestWidget = pref.getInt("clickedSuggestWidget", 0);
        
        counter++;
		SharedPreferences.Editor edit = pref.edit();
		edit.putInt("widget_counter", counter);
		edit.commit();

		if(counter != 0 && (counter % 3 == 0) && clickedSuggestWidget == 0){
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Would you like to try the new flashlight widget?")
		       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   SharedPreferences.Editor edit = pref.edit();
		        	   edit.putInt("clickedSuggestWidget", 1);
		        	   edit.commit();  
		        	   
		        	   // The preference is saved before the launch, so a device with no store app
		        	   // still counts as having answered yes; the missing-activity exception is
		        	   // swallowed.
		        	   Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.developer.yourflashlightwidget2"));
		           	   try {
		           		   startActivity(intent);
		           	   } catch (ActivityNotFoundException e) {
		           	   }
		           }
		       }).setNeutralButton(R.string.not_now, null).setNegativeButton(R.string.never, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   SharedPreferences.Editor edit = pref.edit();
		        	   edit.putInt("clickedSuggestWidget", -1);
		        	   edit.commit();  
		           }
		       });
			// Create the AlertDialog object and show it
			AlertDialog dialog = builder.create();
			dialog.show();
			return true;
		}
		return false;
	}
	
	/**
	 * Called once per onCreate, so the rating prompt appears on every fifth launch while
	 * clickedSendFeedback is 0; e.g. a stored 4 becomes 5 and the dialog shows, and after Not now
	 * the next prompt comes at 10.
	 */
	private boolean trySendFeedback() {		
        int counter = pref.getInt("counter", 0);
        int clickedSendFeedback = pref.getInt("clickedSendFeedback", 0);
        
        counter++;
		SharedPreferences.Editor edit = pref.edit();
		edit.putInt("counter", counter);
		edit.commit();
		
		
		if(counter != 0 && (counter % 5 == 0) && clickedSendFeedback == 0){
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.please_rate)
		       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   SharedPreferences.Editor edit = pref.edit();
		        	   edit.putInt("clickedSendFeedback", 1);
		        	   edit.commit();
		        	   
		        	   Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + self.getPackageName()));
		        	   try {
		        		   startActivity(intent);
		        	   } catch (ActivityNotFoundException e) {
		        	   }
		           }
		       }).setNeutralButton(R.string.not_now, null).setNegativeButton(R.string.never, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   SharedPreferences.Editor edit = pref.edit();
		        	   edit.putInt("clickedSendFeedback", -1);
		        	   edit.commit();
		           }
		       });
			// Create the AlertDialog object and show it
			AlertDialog dialog = builder.create();
			dialog.show();
			return true;
		}
		return false;
	}
	
	/**
	 * Flips flashlightOn and the button image. In auto mode, switching on follows lastDarkState
	 * and does not write last_state; in manual mode it stores 1 and lights. Switching off always
	 * stores 0 so the next manual-mode start stays dark.
	 */
	public void powerButtonClicked(){
		flashlightOn = !flashlightOn;
		Log.e(TAG, "flashlightOn="+flashlightOn);
		((ImageView)findViewById(R.id.powerBtn)).setImageResource(flashlightOn ? R.drawable.btn_power_on : R.drawable.btn_power_off);

		if(flashlightOn){
			if(autoModeOn){
				if(lastDarkState){
					turnLightOn();
				}
				else{
					turnLightOff();
				}
			}
			else{
	    		SharedPreferences.Editor edit = pref.edit();
	    		edit.putInt("last_state", 1);
	    		edit.commit();
	    		turnLightOn();
			}
		}
		else{
    		SharedPreferences.Editor edit = pref.edit();
    		edit.putInt("last_state", 0);
    		edit.commit();
			turnLightOff();
			// The camera reported flash modes before but has lost them. The activity is relaunched
			// with the flash forced off, unless turnLightOff has relaunched it already.
			if(mCamera != null && flashModesWasntNull && !isFinishing()){
				Camera.Parameters params = mCamera.getParameters();
				if (params == null || params.getSupportedFlashModes() == null) {
					finish();
					overridePendingTransition(0, 0);
			        startActivity(new Intent(this, getClass()).
			        		setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION).
			        		putExtra("force_flash_off", true));

				}
			}

		}
	}
	
	/**
	 * Reads the toggle's new checked state; the description dialog appears only the first time,
	 * tracked by the auto_mode preference. Enabling auto mode switches the flashlight on if
	 * needed, then applies the latest sensor verdict; disabling it returns the light to whatever
	 * flashlightOn says.
	 */
	public void autoModeButtonClicked(){
		autoModeOn = ((ToggleButton)findViewById(R.id.autoBtn)).isChecked();
		try {
			self.getPackageManager().getPackageInfo(self.getPackageName(), 0);
			int autoModeDescSeen = pref.getInt("auto_mode", 0);
			if (autoModeDescSeen != 1) {
				SharedPreferences.Editor edit = pref.edit();
				edit.putInt("auto_mode", 1);
				edit.commit();

				AlertDialog.Builder builder = new AlertDialog.Builder(self);
				builder
			    .setMessage(R.string.auto_mode_desc)
			    .setNeutralButton(R.string.close, null);
			  
			    AlertDialog dialog = builder.create();
				dialog.show();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if(autoModeOn){
			if(!flashlightOn){
				powerButtonClicked();
			}
			if(lastDarkState){
				turnLightOn();
			}
			else{
				turnLightOff();
			}
		}
		else{
			if(flashlightOn){
				turnLightOn();
			}
			else{
				turnLightOff();
			}
		}
	}
	/**
	 * Walks the enabled providers from last to first and returns the first non-null fix, or null
	 * when none has one.
	 */
	public Location getLastKnownLocation() {
	    LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
	    List<String> providers = locationManager.getProviders(true);
	    Location bestLocation = null;
	    for (int i=providers.size()-1; i>=0; i--) {
	        Location l = locationManager.getLastKnownLocation(providers.get(i));
	        if (l != null) {
	        	bestLocation = l;
	        	break;
	        }
	    }
	    return bestLocation;
	}
    /**
     * previewOn changes only when the call succeeds; a failed start is ignored and leaves it as it
     * was.
     */
    private void startPreview() {
    	if(mCamera != null){
	        try {
	        	mCamera.startPreview();
	        	previewOn = true;
	        } catch (Exception e) {
	        }
    	}
	}
    private void stopPreview() {
    	if(mCamera != null){
	        try {
	        	mCamera.stopPreview();
	        	previewOn = false;
	        } catch (Exception e) {
	        }
    	}
	}

	/**
	 * Opens a camera only when none is held, so repeated calls reuse the same one; when opening
	 * fails mCamera stays null and the light methods fall back to the screen.
	 */
	private void getCamera() {
		if (mCamera == null) {
			try {
				mCamera = Camera.open();
				mPreview.setCamera(mCamera);
			} catch (RuntimeException e) {
				Log.i(TAG, "Camera.open() failed: " + e.getMessage());
			}
		}
		Log.v("DEVLOG", "mCamera=" + mCamera);
		Log.v("DEVLOG", "mPreview=" + mPreview);
	}
	
    public void setBrightness(float screenBrightness) {
    	try {

        	// A non-negative value, such as BRIGHTNESS_OVERRIDE_FULL (1.0), switches system
        	// auto-brightness to manual and saves the old mode in brightnessMode, unless a mode is
        	// saved already. A negative value, such as BRIGHTNESS_OVERRIDE_NONE (-1), puts auto
        	// mode back only when it was switched off here, and clears the saved mode.
        	if (screenBrightness >= 0) {
        		// The set_brightness preference (default true) lets the user keep the system mode
        		// untouched, and the -1 check captures the original mode only once across repeated
        		// calls.
        		if(pref.getBoolean("set_brightness", true) && brightnessMode == -1){
	    	        try
	    	        {
			            brightnessMode = android.provider.Settings.System.getInt(getContentResolver(),android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE);
		    	        if(brightnessMode == android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC){
				            android.provider.Settings.System.putInt(getContentResolver(),android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
			            }
		            	else{
		            		// Manual mode was already set, so there is nothing to put back later.
		            		brightnessMode = -1;
		            	}
	    	        }
	    	        catch (android.provider.Settings.SettingNotFoundException e) {
	    	            e.printStackTrace();
	    	        }
        		}
        	}
        	else if (brightnessMode > -1) {
        		// need to reset auto brightness
    	        android.provider.Settings.System.putInt(getContentResolver(),android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
    	        brightnessMode = -1;
        	}
	        // The window override applies either way: 1.0 drives this window to full brightness
	        // and -1 hands it back to the system value.
	        Window mywindow = getWindow();
	        WindowManager.LayoutParams lp = mywindow.getAttributes();
	        lp.screenBrightness = screenBrightness;
	        mywindow.setAttributes(lp);
		} catch (Exception e) {
			e.printStackTrace();
		}

    }

	public void toggleLight(View view) {
		toggleLight();
	}

	private void toggleLight() {
		if (lightOn) {
			turnLightOff();
		} else {
			turnLightOn();
		}
	}

	/**
	 * Acquires the camera and starts its preview before touching the flash; with no camera it
	 * resets the background and releases the brightness override, leaving lightOn unchanged.
	 * lightOn is set before the flash attempt so turnLightOff will act later. If the mode is
	 * already torch nothing changes. On a device with no flash the mode list is null, contains()
	 * throws, and the catch lights the screen white at full brightness instead.
	 */
	private void turnLightOn() {
		getCamera();
		startPreview();
		if(mCamera == null){
			findViewById(R.id.mainLayout).setBackgroundResource(R.drawable.bg);
			setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
			return;
		}
		boolean forceUseScreen = pref.getBoolean("force_use_screen", false);
		lightOn = true;
		Camera.Parameters params = mCamera.getParameters();
		List<String> flashModes = params.getSupportedFlashModes();
		
		if (flashModes != null) {
			flashModesWasntNull = true;
		}
		String flashMode = params.getFlashMode();
		Log.i(TAG, "Flash mode: " + flashMode);
		Log.i(TAG, "Flash modes: " + flashModes);
		if (!Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
			try {
				// Turn on the flash
				if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
					params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					mCamera.setParameters(params);
					// Also light the screen when the settings force it
					if (forceUseScreen) {
						findViewById(R.id.mainLayout).setBackgroundColor(COLOR_WHITE);
						setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL);
					}
					
				} else {
						findViewById(R.id.mainLayout).setBackgroundColor(COLOR_WHITE);
						setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL);
				}
			}
			catch(Exception ex){
				findViewById(R.id.mainLayout).setBackgroundColor(COLOR_WHITE);
				setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL);
			}
		}
	}

	/**
	 * Acts only when lightOn is set and clears it first. After the relaunch check, a missing
	 * parameter set or mode list just restores the background and brightness. The flash branch is
	 * skipped only when the mode is already off and torch is supported; e.g. mode "off" with modes
	 * [off] and no torch still enters, sets off again and restores the screen because there is no
	 * torch.
	 */
	private void turnLightOff() {
		boolean forceUseScreen = pref.getBoolean("force_use_screen", false);
		if (lightOn) {
			lightOn = false;

			if(mCamera == null){
				findViewById(R.id.mainLayout).setBackgroundResource(R.drawable.bg);
				setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
				return;
			}
			Camera.Parameters params = null;
			try{
				params = mCamera.getParameters();
			}
			catch(Exception ex){
				
			}
			// finish() does not return early, so the checks below still run on this instance while
			// the relaunched one starts.
			if (flashModesWasntNull && (params == null || params.getSupportedFlashModes() == null)) {
				finish();
				overridePendingTransition(0, 0);
		        startActivity(new Intent(this, getClass()).
		        		setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION).
		        		putExtra("force_flash_off", true));

			}

			if(params == null){
				findViewById(R.id.mainLayout).setBackgroundResource(R.drawable.bg);
				setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
				return;				
			}
			List<String> flashModes = params.getSupportedFlashModes();
			String flashMode = params.getFlashMode();
			
			if (flashModes == null) {
				findViewById(R.id.mainLayout).setBackgroundResource(R.drawable.bg);
				setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
				return;
			}
			Log.i(TAG, "Flash mode: " + flashMode);
			Log.i(TAG, "Flash modes: " + flashModes);
			try {
				if (!Camera.Parameters.FLASH_MODE_OFF.equals(flashMode) || !flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
					// Turn off the flash
					if (flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
						params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
						mCamera.setParameters(params);
						stopPreview();
						startPreview();
						// Also restore the screen when the settings force it, or when there is no torch
						if (forceUseScreen || !flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
							findViewById(R.id.mainLayout).setBackgroundResource(R.drawable.bg);
							setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
						}
					} else {
						findViewById(R.id.mainLayout).setBackgroundResource(R.drawable.bg);
						setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
						Log.e(TAG, "FLASH_MODE_OFF not supported");
					}
				}
			}
			catch(Exception ex){
				findViewById(R.id.mainLayout).setBackgroundResource(R.drawable.bg);
				setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
			}
		}
	}

	/**
	 * With the light on, the first Back press switches it off through powerButtonClicked and
	 * consumes the event; a later press reaches onBackPressed and goBack. In auto mode lightOn can
	 * be false while flashlightOn is true, and then Back goes straight to exit.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			pausingInternally = true;
			if(lightOn){
				powerButtonClicked();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onRestart() {
		super.onRestart();
		Log.i(TAG, "onRestart");
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.i(TAG, "onStart");

		
	}

	/**
	 * Called when the activity is resumed.
	*/
	@Override
	public void onResume() {
		super.onResume();

		// initApp only runs once the camera permission is granted; until then the camera and
		// sensor stay unused. The permission is asked once, so a denial does not bring the prompt
		// back at every resume.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			if (!permissionRequested) {
				permissionRequested = true;
				ActivityCompat.requestPermissions(this,
				        new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION},
				        1);
			}
		}
		else{
			initApp();
		}
	}
	/**
	 * Each resume adds a fresh 1x1 Preview, which onPause removes again. setCamera is called
	 * before getCamera because a camera kept through the pause is not reopened, and getCamera only
	 * hands a newly opened camera to the preview.
	 */
	private void initApp() {
		if(mClosing){
	    	findViewById(R.id.thank_you).setVisibility(View.VISIBLE);
	    	mClosing = false;
		}
		
        mPreview = new Preview(this);
        ((RelativeLayout)findViewById(R.id.mainLayout)).addView(mPreview,new RelativeLayout.LayoutParams(1, 1));
        mPreview.setCamera(mCamera);


        getCamera();
        startPreview();
        
		// Registered at game rate and unregistered in every onPause, so auto mode reacts only
		// while the activity is in front.
		mSensorManager.registerListener(mListener, mSensor, SensorManager.SENSOR_DELAY_GAME);
		pausingInternally = false;
		// Set by onPause for internal pauses or when the light is not kept on; restarting the
		// preview here brings the camera back to a running state.
		if(restoreLightOnResume){
        		stopPreview();
        		startPreview();
        	restoreLightOnResume = false;
		}
		if (flashlightOn) {
			turnLightOn();
		}
		((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancelAll();
    	Log.i(TAG, "onResume");
	}
	
	/**
	 * keep_light_on defaults to true. With it off, the light is switched off and the camera
	 * released; with it on, the camera is released only when the flashlight is off, so a lit torch
	 * keeps running in the background. restoreLightOnResume becomes true when the light is not
	 * kept on or the pause was internal.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log.i(TAG, "onPause, pausingInternally=" + pausingInternally);
		if(mPreview != null) ((RelativeLayout)findViewById(R.id.mainLayout)).removeView(mPreview);
		restoreLightOnResume = !pref.getBoolean("keep_light_on", true) || pausingInternally;
		
		if(!pref.getBoolean("keep_light_on", true)){
			turnLightOff();
		}
		if(!pref.getBoolean("keep_light_on", true) || !flashlightOn){
			stopPreview();
	    	if (mCamera != null) {
				mCamera.release();
				mCamera = null;
			}
		}
		mSensorManager.unregisterListener(mListener);
	}
	
	/**
	 * Returns true when the package manager knows the package, false when lookup throws
	 * NameNotFoundException.
	 */
	public boolean applicationExists(String packageName){
        boolean installed =false;
        try {
        getPackageManager().getApplicationInfo(packageName, 0);
        installed =true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return installed;
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i(TAG, "onStop");
	}

	/**
	 * Switches the light off and releases a camera still held, for example one kept lit through
	 * onPause; any exception is ignored because the activity is going away.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
        try {
            if (mCamera != null) {
    	    	turnLightOff();
    	    	stopPreview();
            	mCamera.release();

            }
        } catch(Exception ex){}
		Log.i(TAG, "onDestroy");
	}
	
	public void tryWhatsNew(){
	}
}
