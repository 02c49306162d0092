// Stand-in for the ad SDK's AdListener (no registry here serves the SDK): only what the app calls.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdLeftApplication() {
	}

	public void onAdClosed() {
	}
}
