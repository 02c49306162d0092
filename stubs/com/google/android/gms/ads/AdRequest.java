// Stand-in for the ad SDK's AdRequest (no registry here serves the SDK): the builder takes what the
// app gives it, and nothing is fetched with it.
package com.google.android.gms.ads;

import android.location.Location;

public class AdRequest {
	public static class Builder {
		/**
		 * Ignores deviceId; the real builder keeps it.
		 */
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public Builder setLocation(Location location) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
