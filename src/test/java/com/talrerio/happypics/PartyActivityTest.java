/*
 * Robolectric tests for a party's screen: its header and camera hint, photo rows with taker, age
 * and an image loaded later, refresh of new pictures, the share text for the party and for one
 * picture, the big-picture view and the ways to leave it, a party built from minimal JSON, and the
 * error toast when the server is down. Parties and photos are made through TestFlows against the
 * running servers.
 */
package com.talrerio.happypics;

import static com.talrerio.happypics.TestFlows.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import models.Party;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(HostRunner.class)
public class PartyActivityTest {

	@Before
	public void servers() throws Exception {
		TestFlows.startServers();
	}

	/**
	 * The row is built through the adapter with no convertView, so the test does not depend on the
	 * ListView having laid out its children.
	 */
	private static View row(PartyActivity party, int position) {
		ListView list = party.getListView();
		return party.getListAdapter().getView(position, null, list);
	}

	/**
	 * Share starts a chooser that wraps the real send intent; the text is read from that inner
	 * intent.
	 */
	private static String shareText(PartyActivity party) {
		party.findViewById(R.id.share_btn).performClick();
		Intent chooser = shadowOf(party).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void postedPhotoShowsWithItsTakerAndImage() throws Exception {
		PartyActivity party = TestFlows.createParty(TestFlows.signedIn("100002"), "Camp", "CAMP1");
		// camera_btn_no is the hint shown while a party has no pictures; it becomes GONE once a
		// photo is posted.
		await(() -> party.findViewById(R.id.camera_btn_no).getVisibility() == View.VISIBLE);
		assertEquals("Party code: CAMP1", ((TextView) party.findViewById(R.id.code)).getText());
		TestFlows.postPhoto(party);
		assertEquals(View.GONE, party.findViewById(R.id.camera_btn_no).getVisibility());
		View row = row(party, 0);
		assertEquals("Ben Okafor", ((TextView) row.findViewById(R.id.toptext)).getText());
		assertEquals("0 minutes ago", ((TextView) row.findViewById(R.id.bottomtext)).getText());
		ImageView picture = row.findViewById(R.id.picture);
		// The row's image arrives later from a background download, so the test polls until a
		// drawable is set.
		await(() -> picture.getDrawable() != null);
	}

	@Test
	public void refreshInsertsNewPicturesOnTopOrSaysThereAreNone() throws Exception {
		PartyActivity poster = TestFlows.createParty(TestFlows.signedIn("100001"), "Wedding", "");
		// A second screen on the same intent opens before the photo exists, so its first load is
		// empty and only refresh can bring the photo in.
		PartyActivity viewer = Robolectric.buildActivity(PartyActivity.class, poster.getIntent()).setup().get();
		TestFlows.postPhoto(poster);
		await(() -> viewer.findViewById(R.id.camera_btn_no).getVisibility() == View.VISIBLE);

		viewer.findViewById(R.id.refresh).performClick();
		await(() -> viewer.getListAdapter().getCount() == 1);
		assertEquals("Anna Berg", ((TextView) row(viewer, 0).findViewById(R.id.toptext)).getText());

		viewer.findViewById(R.id.refresh).performClick();
		// Once it already has every picture, a refresh shows this toast, with its two spaces, and
		// adds no rows.
		await(() -> "Sorry,  No new pictures".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, viewer.getListAdapter().getCount());
	}

	@Test
	public void shareAndBigPictureFlip() throws Exception {
		PartyActivity party = TestFlows.createParty(TestFlows.signedIn("100003"), "Gala", "GALA9");
		TestFlows.postPhoto(party);
		Party shown = party.getIntent().getParcelableExtra("party");
		// The party share text carries the party's hash; once a big picture is open, the share
		// text instead points to that picture under a further path segment.
		assertEquals("Check out my pictures from Gala  http://partyshots.example/party/" + shown.hash
				+ " Party code is: GALA9", shareText(party));

		ImageView big = party.findViewById(R.id.bigpicture);
		row(party, 0).findViewById(R.id.picture).performClick();
		await(() -> big.getVisibility() == View.VISIBLE && big.getDrawable() != null);
		assertEquals(View.GONE, party.getListView().getVisibility());
		assertTrue(shareText(party).matches("Check out this picture from Gala  http://partyshots.example/party/"
				+ shown.hash + "/\\w+ "));

		// The big picture closes either by a click on it or by Back, which puts the list back in
		// view each time.
		big.performClick();
		await(() -> big.getVisibility() == View.GONE && party.getListView().getVisibility() == View.VISIBLE);

		row(party, 0).findViewById(R.id.picture).performClick();
		await(() -> big.getVisibility() == View.VISIBLE);
		party.onBackPressed();
		await(() -> big.getVisibility() == View.GONE);
		assertNotNull(party.getListView());
	}

	@Test
	public void partyWithoutPrivateFlagCrashersOrPicturesOpens() throws Exception {
		// Built from JSON with only id, name and passcode, so the private flag, crashers and
		// pictures are all absent, and the screen must still open and show the empty hint.
		Party quiet = new ObjectMapper().readValue("{\"id\":7,\"name\":\"Quiet\",\"passcode\":\"\"}", Party.class);
		PartyActivity party = TestFlows.deliver(new Intent(RuntimeEnvironment.getApplication(), PartyActivity.class)
				.putExtra("party", quiet), PartyActivity.class);
		assertEquals("Quiet", ((TextView) party.findViewById(R.id.title)).getText());
		await(() -> party.findViewById(R.id.camera_btn_no).getVisibility() == View.VISIBLE);
	}

	@Test
	public void photoPostedWhileTheServerIsDownShowsTheErrorToast() throws Exception {
		PartyActivity party = TestFlows.createParty(TestFlows.signedIn("100001"), "Storm", "");
		TestFlows.stopApi();
		try {
			TestFlows.takePhoto(party);
			await(() -> "There was an error. Please try again".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(0, party.getListAdapter().getCount());
		} finally {
			TestFlows.startServers();
		}
	}
}
