/*
 * Stand-in for the Facebook Android SDK's Facebook class, a sign-in service's client that is not
 * served. It keeps the session (token and expiry) as the SDK does, but signs in at once, without
 * the service, the user whose Facebook id the system property facebook.user.id names.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Facebook {

    public static final String USER_PROPERTY = "facebook.user.id";

    /** How long a token that authorize gives stays valid. */
    static final long SESSION_LENGTH = 60L * 24 * 60 * 60 * 1000;

    /** The Facebook user behind each token this stand-in gave out. */
    private static final Map<String, String> usersByToken = new ConcurrentHashMap<String, String>();

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);
    }

    private final String mAppId;
    private String mAccessToken;
    private long mAccessExpires;

    public Facebook(String appId) {
        mAppId = appId;
    }

    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        String userId = System.getProperty(USER_PROPERTY);
        if (userId == null || userId.length() == 0) {
            listener.onFacebookError(new FacebookError("No Facebook user to sign in for app " + mAppId));
            return;
        }
        String token = UUID.randomUUID().toString();
        usersByToken.put(token, userId);
        setAccessToken(token);
        setAccessExpires(System.currentTimeMillis() + SESSION_LENGTH);
        Bundle values = new Bundle();
        values.putString("access_token", token);
        listener.onComplete(values);
    }

    /** authorize finishes at once here, so no activity result is pending. */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    public String logout(Context context) {
        if (mAccessToken != null) {
            usersByToken.remove(mAccessToken);
        }
        setAccessToken(null);
        setAccessExpires(0);
        return "true";
    }

    /** Answers a Graph path for this session: "me" gives the signed-in user's id. */
    String request(String graphPath) {
        String userId = mAccessToken == null ? null : usersByToken.get(mAccessToken);
        if (!isSessionValid() || userId == null) {
            throw new FacebookError("Invalid OAuth access token");
        }
        if (!"me".equals(graphPath)) {
            throw new FacebookError("Unknown path: " + graphPath);
        }
        return "{\"id\":\"" + userId + "\"}";
    }

    public boolean isSessionValid() {
        return mAccessToken != null
                && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public long getAccessExpires() {
        return mAccessExpires;
    }

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    public void setAccessExpires(long time) {
        mAccessExpires = time;
    }
}
