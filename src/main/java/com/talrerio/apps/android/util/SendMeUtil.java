/*
 * Static helpers for default shared preferences, device identifiers and analytics events. The
 * install referrer written by the broadcast receiver is read back and split into a name-to-value
 * map, which can also carry device identifiers. The campaign and source values are looked up from
 * that map. A first-launch flag in the same preferences decides which event trackLaunch sends.
 * Device service lookups swallow exceptions and return null.
 */
package com.talrerio.apps.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class SendMeUtil implements Constants {

	static final String TAG = "SendMeUtil";

	public static void trackLaunch(Context context, GoogleAnalyticsTracker tracker, String appName) {

		// The flag defaults to true and is set false on the first call, so only that call sends
		// 1stLaunch and later calls send AppLaunch.
		boolean isFirstLaunch = SendMeUtil.readBooleanFromSharedPreferences(context,
				"isFirstLaunch", true);

		if (isFirstLaunch) {
			SendMeUtil.writeBooleanToSharedPreferences(context, "isFirstLaunch",
					false);
		}

		String launchType = isFirstLaunch ? "1stLaunch" : "AppLaunch";

		SendMeUtil.trackEvent(tracker, appName, launchType, "launched");

	}

	public static void trackEvent(GoogleAnalyticsTracker tracker, String category, String action, String label) {
		// Records the event with value 1, then dispatches queued events at once.
		tracker.trackEvent(category, // Category
				action, // Action
				label, // Label
				1); // Value
		tracker.dispatch();

		Log.d(TAG, "Successfully tracked Click event: " + action);
	}

	public static String getReferrerFromSharedPreferences(Context context) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Falls back to the organic string when no referrer was stored.
		return settings.getString(INSTALL_REFERRER, ORGANIC_REFERRER);
	}

	public static Map<String, String> getParamsFromReferrer(
			Context context, boolean encoded, boolean shouldIncludeDeviceId) {
		Map<String, String> referrerParams = new HashMap<String, String>();

		String referrer = getReferrerFromSharedPreferences(context);
		// For example, utm_campaign=c1&utm_source=t9 gives {utm_campaign=c1, utm_source=t9}.
		// Values are not URL-decoded here, and a later duplicate name overwrites an earlier one in
		// the HashMap.
		String[] params = referrer.split("&");

		for (String param : params) {
			// A value holding = keeps only its first part, e.g. a=b=c gives a mapped to b.
			String[] pair = param.split("=");
			String name = pair[0];
			// a parameter without a value is kept with an empty one
			String value = pair.length > 1 ? pair[1] : "";

			try {
				// With encoded true, both the name and the value are URL-encoded before they are
				// stored.
				if (encoded) {
					referrerParams.put(URLEncoder.encode(name, "UTF-8"),
							URLEncoder.encode(value, "UTF-8"));
				} else {
					referrerParams.put(name, value);
				}
			} catch (UnsupportedEncodingException ex) {
				ex.printStackTrace();
			}
		}

		// Identifiers go in under phoneid and androidid, overwriting referrer parameters with
		// those names. Null identifiers are skipped.
		if (shouldIncludeDeviceId) {
			String deviceId = getTelephonyDeviceId(context);
			String androidId = getAndroidDeviceId(context);

			if (deviceId != null) {
				referrerParams.put(TELEPHONY_DEVICE_ID, deviceId);
			}

			if (androidId != null) {
				referrerParams.put(ANDROID_DEVICE_ID, androidId);
			}
		}

		return referrerParams;
	}

	public static String getCIDFromReferrer(Context context) {
		// Returns the utm_campaign value, or null when it is absent. The organic default yields
		// Organic.
		return getParamsFromReferrer(context, false, false).get(CAMPAIGN_PARAM);
	}

	public static String getTokenFromReferrer(Context context) {
		// Returns the utm_source value, or null when the referrer lacks it.
		return getParamsFromReferrer(context, false, false).get(TOKEN_PARAM);
	}

	public static void writeReferrerToSharedPreferences(Context context,
			String referrer) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString(INSTALL_REFERRER, referrer);

		// commit writes synchronously before returning.
		editor.commit();
	}

	public static void writeBooleanToSharedPreferences(Context context,
			String name, Boolean value) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean(name, value);

		editor.commit();
	}

	public static boolean readBooleanFromSharedPreferences(
			Context context, String name, boolean defaultValue) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);

		return settings.getBoolean(name, defaultValue);
	}

	public static String getTelephonyDeviceId(Context context) {
		String deviceId = null;

		try {
			// Any exception, such as a missing permission, yields null.
			TelephonyManager manager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = manager.getDeviceId();
		} catch (Exception ex) {
			deviceId = null;
		}

		return deviceId;

	}
	
	public static String getDevicePhoneNumber(Context context) {
		String phoneNumber = null;
		try {
			TelephonyManager manager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			phoneNumber = manager.getLine1Number();
		} catch (Exception ex) {
			phoneNumber = null;
		}
		return phoneNumber;
	}

	public static String getAndroidDeviceId(Context context) {
		String deviceId = null;

		try {
			deviceId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		} catch (Exception ex) {
			deviceId = null;
		}

		return deviceId;
	}

	// checks for an online network connection
	public static boolean isDeviceOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// A null active network counts as offline.
		return cm.getActiveNetworkInfo() != null
				&& cm.getActiveNetworkInfo().isConnected();
	}

}
