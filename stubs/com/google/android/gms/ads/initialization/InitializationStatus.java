// Stand-in for Google Mobile Ads' InitializationStatus: the ad service can't be had here.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
