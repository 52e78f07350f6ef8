// Stand-in for Google Mobile Ads' initialisation: the ad service can't be had here. It logs the call and tells the listener.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

	private MobileAds() {
	}

	public static void initialize(Context context, OnInitializationCompleteListener listener) {
		Log.i("MobileAds", "initialize");
		// Calls back at once; the real SDK calls back later.
		listener.onInitializationComplete(new InitializationStatus() {
		});
	}
}
