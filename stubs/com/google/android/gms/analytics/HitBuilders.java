/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics), which no registry here
 * serves: builds the hits that Tracker logs.
 */
package com.google.android.gms.analytics;

import java.util.Collections;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {

        public Map<String, String> build() {
            return Collections.singletonMap("hit", "screenview");
        }
    }
}
