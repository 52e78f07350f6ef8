// Stand-in for Google Mobile Ads' banner view: the ad service can't be had here. It shows nothing and logs each ad asked for.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Only logs; the real view fetches and shows a banner.
	 */
	public void loadAd(AdRequest adRequest) {
		Log.i("AdView", "loadAd " + adRequest);
	}
}
