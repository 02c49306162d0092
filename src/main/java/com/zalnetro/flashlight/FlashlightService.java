package com.zalnetro.flashlight;

import android.app.Service;
import android.content.Intent;
import android.hardware.Camera;
import android.os.IBinder;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class FlashlightService extends Service {
	private static Camera mCamera;	
	private static boolean lightOn = false;

	/**
	 * lightOn is cleared again when the camera refuses torch mode, so a later call retries. The
	 * first call that does not fail starts the 500 ms logging timer; later calls only replace
	 * mCamera.
	 */
	public static void turnLightOn(Camera camera) {
		mCamera = camera;
		if (!lightOn) {
			lightOn = true;
			if (mCamera != null) {
				Camera.Parameters p = mCamera.getParameters();

				p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				try {
					mCamera.setParameters(p);
					mCamera.startPreview();
				} catch (Exception ex) {
					lightOn = false;
					return;
				}
			}
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					Log.v("TORCH", "Service running...");
				}
			}, 500, 500);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
