/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics), which no registry here
 * serves. A hit is written to the log with the current screen name; nothing is sent anywhere.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i("Analytics", hit.get("hit") + ": " + screenName);
    }
}
