/*
 * Logs the message of a failed Facebook request under the tag "Facebook"; onComplete is left for
 * subclasses to implement.
 */
package com.talrerio.happypics;

import android.util.Log;

import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.FacebookError;

/**
 * Logs a failed Facebook request; subclasses handle the answer in onComplete.
 */
public abstract class BaseRequestListener implements RequestListener {

	public void onFacebookError(FacebookError e, final Object state) {
		Log.e("Facebook", e.getMessage());
	}
}
