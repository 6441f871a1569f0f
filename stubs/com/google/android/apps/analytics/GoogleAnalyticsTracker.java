/*
 * Stand-in for Google Analytics for Mobile's GoogleAnalyticsTracker, which is not served. It keeps
 * the session's hits, and dispatch hands them to the log (tag GoogleAnalyticsTracker) instead of
 * sending them to Google.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

    static final String TAG = "GoogleAnalyticsTracker";

    private static GoogleAnalyticsTracker instance;

    private String accountId;
    private final List<String> hits = new ArrayList<String>();

    public static synchronized GoogleAnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new GoogleAnalyticsTracker();
        }
        return instance;
    }

    public synchronized void startNewSession(String accountId, int dispatchPeriod, Context context) {
        this.accountId = accountId;
        hits.clear();
    }

    public synchronized void trackPageView(String pageUrl) {
        hits.add("pageview " + pageUrl);
    }

    public synchronized void trackEvent(String category, String action, String label, int value) {
        hits.add("event " + category + "/" + action + "/" + label + "/" + value);
    }

    /** Hands the hits kept so far to the log; false when no session is started. */
    public synchronized boolean dispatch() {
        if (accountId == null) {
            return false;
        }
        for (String hit : hits) {
            Log.i(TAG, accountId + " " + hit);
        }
        hits.clear();
        return true;
    }

    public synchronized void stopSession() {
        accountId = null;
    }
}
