/*
 * Robolectric tests for the party list reached through "join the party": newest-first ordering
 * with picture counts, opening a tapped party, three ways to reload the list, lookup by party
 * code, the empty-list image that leads to party creation, and the error toast when the server is
 * down. Parties are created through TestFlows by signed-in users against the running servers.
 */
package com.talrerio.happypics;

import static com.talrerio.happypics.TestFlows.await;
import static com.talrerio.happypics.TestFlows.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(HostRunner.class)
public class PartyListActivtyTest {

	@Before
	public void servers() throws Exception {
		TestFlows.startServers();
	}

	/**
	 * Reaches the list the way a user does, by the launcher's join button, and returns the
	 * activity that click started.
	 */
	private static PartyListActivty openList(HappypicsActivity launcher) throws Exception {
		launcher.findViewById(R.id.joinTheParty).performClick();
		return next(launcher, PartyListActivty.class);
	}

	/**
	 * Builds the row through the adapter rather than reading the ListView's laid-out children,
	 * which may not exist yet.
	 */
	private static String rowText(PartyListActivty list, int position, int id) {
		ListView listView = list.getListView();
		View row = listView.getAdapter().getView(position, null, listView);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listShowsPartiesNewestFirstAndOpensTheTappedOne() throws Exception {
		HappypicsActivity launcher = TestFlows.signedIn("100001");
		TestFlows.postPhoto(TestFlows.createParty(launcher, "Beach day", ""));
		TestFlows.createParty(launcher, "Roof party", "");
		PartyListActivty list = openList(launcher);
		await(() -> list.getListAdapter().getCount() >= 2);
		// "Roof party" was created after "Beach day" and comes first. A party with no pictures
		// shows "0 pictures" without a last-updated part.
		assertEquals("Roof party", rowText(list, 0, R.id.toptext));
		assertEquals("Started 0 minutes ago, by Anna", rowText(list, 0, R.id.bottomtext));
		assertEquals("0 pictures", rowText(list, 0, R.id.pictext));
		assertEquals("Beach day", rowText(list, 1, R.id.toptext));
		assertEquals("1 pictures, last updated 0 minutes ago", rowText(list, 1, R.id.pictext));

		// Position 1 is "Beach day", so the party screen that opens has to load its single
		// picture, taken by Anna.
		list.getListView().performItemClick(list.getListView().getAdapter().getView(1, null, list.getListView()), 1, 1);
		PartyActivity party = next(list, PartyActivity.class);
		assertEquals("Beach day", ((TextView) party.findViewById(R.id.title)).getText());
		await(() -> party.getListAdapter().getCount() == 1);
		View picture = party.getListAdapter().getView(0, null, party.getListView());
		assertEquals("Anna Berg", ((TextView) picture.findViewById(R.id.toptext)).getText());
	}

	@Test
	public void refreshButtonAndSavedRefreshFlagReloadTheList() throws Exception {
		HappypicsActivity launcher = TestFlows.signedIn("100002");
		TestFlows.createParty(launcher, "First", "");
		// Built directly rather than through the launcher; the list loads by itself once set up.
		ActivityController<PartyListActivty> controller = Robolectric.buildActivity(PartyListActivty.class).setup();
		PartyListActivty list = controller.get();
		await(() -> list.getListAdapter().getCount() > 0 && rowText(list, 0, R.id.toptext).equals("First"));

		TestFlows.createParty(launcher, "Second", "");
		list.findViewById(R.id.refresh).performClick();
		await(() -> list.getListAdapter().getCount() > 0 && rowText(list, 0, R.id.toptext).equals("Second"));

		TestFlows.createParty(launcher, "Third", "");
		controller.pause();
		// A refresh flag set in the "happypics" preferences while the screen is paused makes
		// resume reload the list. Afterwards the flag reads false even with a default of true, so
		// the reload writes it back as false.
		list.getSharedPreferences("happypics", 0).edit().putBoolean("refresh", true).commit();
		controller.resume();
		await(() -> list.getListAdapter().getCount() > 0 && rowText(list, 0, R.id.toptext).equals("Third"));
		assertFalse(list.getSharedPreferences("happypics", 0).getBoolean("refresh", true));
	}

	@Test
	public void codeLookupShowsOnlyPartiesWhoseCodeMatches() throws Exception {
		HappypicsActivity launcher = TestFlows.signedIn("100003");
		TestFlows.createParty(launcher, "Sunny", "SUNNY77");
		TestFlows.createParty(launcher, "Rainy", "RAINY77");
		PartyListActivty list = openList(launcher);
		list.findViewById(R.id.serach).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) org.robolectric.Shadows.shadowOf(dialog).getView()).setText("sunny7");
		// The typed "sunny7" is lowercase and only part of the code, yet finds SUNNY77; every row
		// shown must be "Sunny", so RAINY77 is left out.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> list.getListAdapter().getCount() > 0);
		for (int i = 0; i < list.getListAdapter().getCount(); i++) {
			assertEquals("Sunny", rowText(list, i, R.id.toptext));
		}
	}

	@Test
	public void emptyListShowsTheNoPartyImageThatOpensCreateParty() throws Exception {
		// Stopping and restarting the API first leaves it with no parties, so the list ends up
		// empty and shows the no_party image; tapping it opens party creation.
		TestFlows.stopApi();
		TestFlows.startServers();
		PartyListActivty list = openList(TestFlows.signedIn("100001"));
		View noParty = list.findViewById(R.id.no_party);
		await(() -> noParty.getVisibility() == View.VISIBLE);
		noParty.performClick();
		next(list, CreatePartyActivity.class);
	}

	@Test
	public void serverDownShowsTheErrorToastAndNoHint() throws Exception {
		HappypicsActivity launcher = TestFlows.signedIn("100001");
		TestFlows.stopApi();
		try {
			PartyListActivty list = openList(launcher);
			await(() -> "There was an error. Please try refreshing the list".equals(ShadowToast.getTextOfLatestToast()));
			// A failed load shows the error toast but keeps no_party hidden, so an error is never
			// shown as an empty list.
			assertEquals(View.GONE, list.findViewById(R.id.no_party).getVisibility());
		} finally {
			TestFlows.startServers();
		}
	}
}
