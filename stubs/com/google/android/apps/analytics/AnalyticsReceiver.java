/*
 * Stand-in for Google Analytics for Mobile's AnalyticsReceiver, which is not served: it hands the
 * install referrer to the log instead of keeping it for campaign tracking.
 */
package com.google.android.apps.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AnalyticsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(GoogleAnalyticsTracker.TAG, "referrer " + intent.getStringExtra("referrer"));
    }
}
