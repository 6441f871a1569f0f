/*
 * Tests for the launcher screen: analytics on the first and later launches, sign-in through the
 * login button, which saves Facebook and server ids and shows the party buttons, restoring a saved
 * session on a new launch, and sign-out. Also covered are an expired session, a failed sign-in and
 * a Facebook user the server does not know. The party buttons stay invisible whenever there is no
 * valid session.
 */
package com.talrerio.happypics;

import static com.talrerio.happypics.TestFlows.await;
import static com.talrerio.happypics.TestFlows.hits;
import static com.talrerio.happypics.TestFlows.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;

import com.facebook.android.Facebook;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(HostRunner.class)
public class HappypicsActivityTest {

	@Before
	public void servers() throws Exception {
		TestFlows.startServers();
	}

	private static void assertPartyButtons(HappypicsActivity launcher, int visibility) {
		assertEquals(visibility, launcher.findViewById(R.id.startTheParty).getVisibility());
		assertEquals(visibility, launcher.findViewById(R.id.joinTheParty).getVisibility());
	}

	/**
	 * The first launch tracks 1stLaunch and every later one AppLaunch, so some marker of the first
	 * launch persists between launches. The txt view is visible while signed out.
	 */
	@Test
	public void launchTracksFirstLaunchThenAppLaunchAndHidesPartyButtonsWhenSignedOut() throws Exception {
		HappypicsActivity launcher = launch();
		assertTrue(hits().contains("UA-00000000-2 pageview HappyPics"));
		assertTrue(hits().contains("UA-00000000-2 event HappyPics/1stLaunch/launched/1"));
		assertPartyButtons(launcher, View.INVISIBLE);
		assertEquals(View.VISIBLE, launcher.findViewById(R.id.txt).getVisibility());
		// no install referrer: the offers API has no offer, so none is shown
		await(() -> hits().contains("UA-00000000-2 event CoReg/CoRegNotDisplayed/CoRegNotDisplayed/1"));

		launch();
		assertTrue(hits().contains("UA-00000000-2 event HappyPics/AppLaunch/launched/1"));
	}

	/**
	 * Sign-in fills the "happypics" preferences: the token, the Facebook id, the server user URI,
	 * and a user id of "2" that matches the number inside "/api/v1/user/2/". The login button's
	 * description switches to "log out".
	 */
	@Test
	public void signInSavesIdsAndShowsPartyButtonsUntilSignOut() throws Exception {
		HappypicsActivity launcher = TestFlows.signedIn("100002");
		SharedPreferences prefs = launcher.getSharedPreferences("happypics", 0);
		assertTrue(prefs.getString("fb_token", "").length() > 0);
		assertEquals("100002", prefs.getString("fb_id", null));
		assertEquals("/api/v1/user/2/", prefs.getString("user_uri", null));
		assertEquals("2", prefs.getString("user_id", null));
		assertPartyButtons(launcher, View.VISIBLE);
		assertEquals("log out", launcher.findViewById(R.id.login).getContentDescription());

		// a new launch restores the saved session
		HappypicsActivity again = launch();
		assertPartyButtons(again, View.VISIBLE);

		// Signing out hides the party buttons at once and also on the next launch, since
		// SessionStore was cleared.
		again.findViewById(R.id.login).performClick();
		assertPartyButtons(again, View.INVISIBLE);
		assertEquals("log in", again.findViewById(R.id.login).getContentDescription());
		assertPartyButtons(launch(), View.INVISIBLE);
	}

	@Test
	public void expiredSavedSessionKeepsPartyButtonsHidden() {
		// Writes straight into SessionStore's keys an expiry 1000 ms in the past; restore then
		// reports an invalid session and the buttons stay hidden.
		RuntimeEnvironment.getApplication().getSharedPreferences("facebook-session", 0).edit()
				.putString("access_token", "old").putLong("expires_in", System.currentTimeMillis() - 1000).commit();
		assertPartyButtons(launch(), View.INVISIBLE);
	}

	@Test
	public void failedSignInKeepsPartyButtonsHidden() {
		// With Facebook.USER_PROPERTY cleared, clicking login does not sign in: the buttons stay
		// hidden and no fb_token is saved.
		System.clearProperty(Facebook.USER_PROPERTY);
		HappypicsActivity launcher = launch();
		launcher.findViewById(R.id.login).performClick();
		assertPartyButtons(launcher, View.INVISIBLE);
		assertFalse(launcher.getSharedPreferences("happypics", 0).contains("fb_token"));
	}

	@Test
	public void facebookUserUnknownToTheServerGetsNoServerIds() throws Exception {
		// A Facebook id the server does not know: the app keeps the Facebook id, logs an error
		// under the "HappyPics" tag and saves no user_uri.
		System.setProperty(Facebook.USER_PROPERTY, "999999");
		HappypicsActivity launcher = launch();
		launcher.findViewById(R.id.login).performClick();
		await(() -> ShadowLog.getLogsForTag("HappyPics").stream().anyMatch(l -> l.msg.startsWith("error")));
		SharedPreferences prefs = launcher.getSharedPreferences("happypics", 0);
		assertEquals("999999", prefs.getString("fb_id", null));
		assertFalse(prefs.contains("user_uri"));
	}
}
