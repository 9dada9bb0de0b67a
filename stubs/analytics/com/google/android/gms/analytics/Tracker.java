/*
 * Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics, not served by any
 * registry this project reaches). It sends nothing anywhere: it records the screen name it is
 * given and every hit sent to it, so that what the app reports can be read back.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final List<Map<String, String>> hits = new ArrayList<>();
    private String screenName;

    public synchronized void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** Records the hit; a hit without a screen name of its own gets the current one ("&cd"). */
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        if (screenName != null && !hit.containsKey("&cd")) {
            hit.put("&cd", screenName);
        }
        hits.add(Collections.unmodifiableMap(hit));
    }

    /** The hits sent so far, oldest first. */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<>(hits);
    }
}
