/*
 * Stand-in for the ad SDK com.eiukxdume.gfjzxmaga89526, which no registry here serves. No ads are
 * served here; the settings are taken and not used.
 */
package com.eiukxdume.gfjzxmaga89526;

public class AdConfig {

    public enum AdType {
        smartwall
    }

    public static void setAppId(int appId) {
    }

    public static void setApiKey(String apiKey) {
    }

    public static void setCachingEnabled(boolean cachingEnabled) {
    }

    public static void setPlacementId(int placementId) {
    }
}
