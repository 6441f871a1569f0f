/*
 * Handles install-referrer broadcasts: it URL-decodes the referrer extra, stores it through
 * SendMeUtil, then hands the same intent to the analytics receiver. Separate try blocks let the
 * analytics step run even when storing fails.
 */
package com.talrerio.apps.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.apps.analytics.AnalyticsReceiver;

import java.net.URLDecoder;

public class SendMeBroadcastReceiver extends BroadcastReceiver implements
		Constants {
	public static final String TAG = "SendMeBroadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// A missing extra makes decode throw, so nothing is stored.
			String referrerString = URLDecoder.decode(intent
					.getStringExtra(INSTALL_REFERRER));
			Log.d(TAG, "Referrer is: " + referrerString
					+ " -- Intent received: " + intent.getAction());

			SendMeUtil.writeReferrerToSharedPreferences(context,
					referrerString);

		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}

		try {
			AnalyticsReceiver googleReceiver = new AnalyticsReceiver();
			googleReceiver.onReceive(context, intent);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}
}
