/*
 * Stand-in for the ad SDK com.eiukxdume.gfjzxmaga89526, which no registry here serves: the
 * callbacks of an ad.
 */
package com.eiukxdume.gfjzxmaga89526;

public interface AdListener {

    enum ErrorType {
        NO_AD
    }

    void onAdLoading();

    void onError(ErrorType errorType, String message);

    void onAdLoaded();

    void onAdCached(AdConfig.AdType adType);

    void onAdExpanded();

    void onAdClicked();

    void onAdClosed();
}
