// Stand-in for StartApp's SDK settings: the ad service can't be had here. It logs the consent and settings it is given.
package com.startapp.sdk.adsbase;

import android.content.Context;
import android.util.Log;

public class StartAppSDK {

	private static final String TAG = "StartAppSDK";

	private StartAppSDK() {
	}

	/**
	 * Only logs, dropping the timestamp; StartApp records the consent.
	 */
	public static void setUserConsent(Context context, String consentType, long timestamp, boolean enabled) {
		Log.i(TAG, "setUserConsent " + consentType + " " + enabled);
	}

	public static void setTestAdsEnabled(boolean enabled) {
		Log.i(TAG, "setTestAdsEnabled " + enabled);
	}
}
