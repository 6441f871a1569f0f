/*
 * Starts the launcher once the servers are up and waits until some co-registration event has been
 * tracked, so the offer decision is already made. It then prints the title, every visible text or
 * content description in the layout, and the offer page if one is shown.
 */
package com.talrerio.happypics;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrerio.apps.android.coreg.CoRegDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start: runs the launcher activity, HappypicsActivity, under Robolectric (its host
 * here) with the stand-in servers from stubs/ running, and prints what the launch screen shows.
 * README: mvn -q test -Dtest=LaunchScreen
 */
@RunWith(HostRunner.class)
public class LaunchScreen {

	@Test
	public void start() throws Exception {
		TestFlows.startServers();
		HappypicsActivity launcher = TestFlows.launch();
		// The match ignores case because the event category is tracked both as "Coreg" and as
		// "CoReg".
		TestFlows.await(() -> TestFlows.hits().stream().anyMatch(hit -> hit.toLowerCase().contains("event coreg/")));
		System.out.println("== " + launcher.getTitle() + " ==");
		print(launcher.getWindow().getDecorView().findViewById(android.R.id.content));
		Dialog offer = ShadowDialog.getLatestDialog();
		System.out.println(offer instanceof CoRegDialog
				? "offer shown: " + ((CoRegDialog) offer).getCoRegLandingPages().getContinueURI()
				: "no offer shown");
	}

	/**
	 * Walks the tree depth first in child order. A view that is not VISIBLE is skipped with all
	 * its children. A TextView prints its text, and any other view its content description in
	 * brackets if it has one.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view.getContentDescription() != null) {
			System.out.println("  [" + view.getContentDescription() + "]");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
