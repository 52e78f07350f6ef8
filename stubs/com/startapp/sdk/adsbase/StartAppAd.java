// Stand-in for StartApp's interstitial and splash ads: the ad service can't be had here. It shows nothing and logs what it is asked.
package com.startapp.sdk.adsbase;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.startapp.sdk.ads.splash.SplashConfig;

public class StartAppAd {

	private static final String TAG = "StartAppAd";

	public StartAppAd(Context context) {
	}

	/**
	 * Nothing loads or shows here, only a log line; StartApp's class fetches and displays ads.
	 */
	public void loadAd() {
		Log.i(TAG, "loadAd");
	}

	public void showAd(String adTag) {
		Log.i(TAG, "showAd " + adTag);
	}

	public void onPause() {
		Log.i(TAG, "onPause");
	}

	public void onResume() {
		Log.i(TAG, "onResume");
	}

	public static void onBackPressed(Activity activity) {
		Log.i(TAG, "onBackPressed");
	}

	public static void showSplash(Activity activity, Bundle savedInstanceState, SplashConfig splashConfig) {
		Log.i(TAG, "showSplash");
	}
}
