// Stand-in for StartApp's splash settings: the ad service can't be had here. Only the members that SoundBooster calls.
package com.startapp.sdk.ads.splash;

public class SplashConfig {

	public enum Theme {
		BLAZE
	}

	/**
	 * Setters ignore their argument here; StartApp's store it.
	 */
	public SplashConfig setTheme(Theme theme) {
		return this;
	}

	public SplashConfig setLogo(int logo) {
		return this;
	}
}
