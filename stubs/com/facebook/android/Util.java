/*
 * Stand-in for the Facebook Android SDK's Util (the SDK is not served).
 */
package com.facebook.android;

import android.app.AlertDialog;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

    public static JSONObject parseJson(String response) throws JSONException {
        return new JSONObject(response);
    }

    public static void showAlert(Context context, String title, String text) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(text).create().show();
    }
}
