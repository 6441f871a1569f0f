/*
 * Tests for the party creation form: a successful post that opens the new party's screen, local
 * validation of the name and code, and the form's recovery after the server refuses. The shared
 * servers are started before each test.
 */
package com.talrerio.happypics;

import static com.talrerio.happypics.TestFlows.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import models.Party;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

@RunWith(HostRunner.class)
public class CreatePartyActivityTest {

	@Before
	public void servers() throws Exception {
		TestFlows.startServers();
	}

	@Test
	public void startingAPartyPostsItAndOpensItsScreen() throws Exception {
		// The signed-in Facebook id 100001 is the server user Anna, who becomes both the host and
		// the first crasher of the party she creates.
		PartyActivity party = TestFlows.createParty(TestFlows.signedIn("100001"), "Garden", "GARDEN1");
		Party created = party.getIntent().getParcelableExtra("party");
		assertEquals("Garden", created.name);
		assertEquals("GARDEN1", created.passcode);
		assertEquals("Anna", created.host.first_name);
		assertEquals("Anna", created.crashers[0].first_name);
		assertEquals("Garden", ((android.widget.TextView) party.findViewById(R.id.title)).getText());
	}

	/**
	 * Validation runs before any request. A missing name gives a toast and shakes only the name
	 * field. A code of 11 characters, with a limit of 10, or one with lowercase letters or symbols
	 * shakes the code field. In each case the button stays enabled and no screen opens.
	 */
	@Test
	public void emptyNameOrLongOrLowercaseCodeIsRefusedWithToastAndShake() {
		CreatePartyActivity form = Robolectric.buildActivity(CreatePartyActivity.class).setup().get();
		EditText name = form.findViewById(R.id.pName);
		EditText code = form.findViewById(R.id.pCode);
		form.findViewById(R.id.start_btn).performClick();
		assertEquals("Please enter a party name", ShadowToast.getTextOfLatestToast());
		assertNotNull(name.getAnimation());
		assertNull(code.getAnimation());

		name.setText("Picnic");
		code.setText("ABCDEFGHIJK");
		form.findViewById(R.id.start_btn).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No longer then 10 char long"));
		assertNotNull(code.getAnimation());
		assertTrue(form.findViewById(R.id.start_btn).isEnabled());
		assertNull(shadowOf(form).getNextStartedActivity());

		// The old animation is cleared so that the next assertNotNull shows that a new shake was
		// started for "garden!".
		code.clearAnimation();
		code.setText("garden!");
		form.findViewById(R.id.start_btn).performClick();
		assertNotNull(code.getAnimation());
		assertTrue(form.findViewById(R.id.start_btn).isEnabled());
	}

	@Test
	public void serverErrorShowsToastAndEnablesTheButtonAgain() throws Exception {
		// not signed in: the server refuses a party without a known host
		CreatePartyActivity form = Robolectric.buildActivity(CreatePartyActivity.class).setup().get();
		((EditText) form.findViewById(R.id.pName)).setText("Nobody's party");
		form.findViewById(R.id.start_btn).performClick();
		// The button is disabled while the request runs and enabled again only after the error
		// toast, so the polling waits for the server's answer.
		assertFalse(form.findViewById(R.id.start_btn).isEnabled());
		await(() -> form.findViewById(R.id.start_btn).isEnabled());
		assertEquals("There was an error. Please make sure you are connected and try again",
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(form).getNextStartedActivity());
	}
}
