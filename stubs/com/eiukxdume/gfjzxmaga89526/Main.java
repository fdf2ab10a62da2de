/*
 * Stand-in for the ad SDK com.eiukxdume.gfjzxmaga89526, which no registry here serves. No ads are
 * served here: each request is answered with onError, and nothing is ever cached.
 */
package com.eiukxdume.gfjzxmaga89526;

import android.app.Activity;

public class Main {

    private final AdListener listener;

    public Main(Activity activity, AdListener listener) {
        this.listener = listener;
    }

    public void start360BannerAd(Activity activity) {
        listener.onError(AdListener.ErrorType.NO_AD, "No ads are served by this stand-in");
    }

    public void showCachedAd(AdConfig.AdType adType, Activity activity) {
        throw new IllegalStateException("No ad is cached");
    }

    public void startInterstitialAd(AdConfig.AdType adType, Activity activity) {
        listener.onError(AdListener.ErrorType.NO_AD, "No ads are served by this stand-in");
    }
}
