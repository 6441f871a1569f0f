/*
 * A login button that drives the Facebook session and reports each change through SessionEvents.
 * init hands it the Facebook object, permissions and context, sets the first image and attaches
 * the click listener. A click with a valid session signs out at once and wipes SessionStore.
 * Without one, it starts an authorize call whose result arrives later in LoginDialogListener.
 */
package com.talrerio.happypics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;

/**
 * The Facebook login button: it shows "log in" or "log out" by the session's state, and a click
 * signs in with the given permissions or signs out.
 */
public class LoginButton extends ImageButton {

	private Activity mActivity;
	private Context mContext;
	private Facebook mFb;
	private String[] mPermissions;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Call init before relying on the button: the click listener is attached only here, and
	 * updateImage reads mFb, which stays null until this runs.
	 */
	public void init(final Activity activity, final Facebook fb, final String[] permissions,
			final Context context) {
		mActivity = activity;
		mFb = fb;
		mPermissions = permissions;
		mContext = context;

		updateImage();
		setOnClickListener(new ButtonOnClickListener());
	}

	private void updateImage() {
		setImageResource(mFb.isSessionValid() ? R.drawable.logout_button : R.drawable.login_button);
		setContentDescription(mFb.isSessionValid() ? "log out" : "log in");
	}

	private final class ButtonOnClickListener implements View.OnClickListener {

		public void onClick(View arg0) {
			// Logout runs in a fixed order: listeners hear onLogoutBegin first, then the session
			// and stored token are dropped and the image flips, and onLogoutFinish comes last,
			// once the button already shows "log in".
			if (mFb.isSessionValid()) {
				SessionEvents.onLogoutBegin();
				mFb.logout(mContext);
				SessionStore.clear(mContext);
				updateImage();
				SessionEvents.onLogoutFinish();
			} else {
				// authorize returns before the dialog ends, so the image and listeners change only
				// in the callbacks below.
				mFb.authorize(mActivity, mPermissions, new LoginDialogListener());
			}
		}
	}

	private final class LoginDialogListener implements DialogListener {

		public void onComplete(Bundle values) {
			// The token is persisted before listeners hear of the success, so a later launch can
			// restore it through SessionStore.restore.
			SessionStore.save(mFb, mContext);
			updateImage();
			SessionEvents.onLoginSuccess();
		}

		public void onFacebookError(FacebookError error) {
			SessionEvents.onLoginError(error.getMessage());
		}
	}
}
