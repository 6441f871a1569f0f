/*
 * Robolectric tests for the co-registration offer flow, run against local test servers. They cover
 * how an install referrer becomes a shown offer dialog, the no-network case, the offers lookup
 * error, how the dialog's WebViewClient routes each kind of URL and what it tracks, and
 * RestClient's GET and POST modes. Analytics hits and crash reports are checked through TestFlows.
 */
package com.talrerio.apps.android.coreg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static com.talrerio.happypics.TestFlows.await;
import static com.talrerio.happypics.TestFlows.hits;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.talrerio.apps.android.util.RestClient;
import com.talrerio.happypics.HappypicsActivity;
import com.talrerio.happypics.HostRunner;
import com.talrerio.happypics.TestFlows;

import java.net.URI;
import java.util.List;

import org.apache.http.client.HttpResponseException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(HostRunner.class)
public class CoRegTest {
	/**
	 * Base for the offer pages; the continue, confirm, submit and error URLs in the tests are
	 * built from it.
	 */
	private static final String PAGES = "http://api.offers-service.example/mobileapp/";
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		TestFlows.startServers();
	}

	/**
	 * The broadcast is queued, so idling the main looper makes the referrer receiver run before
	 * the test asserts anything.
	 */
	private void installReferrer(String referrer) {
		context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void referrerCampaignGetsItsOfferShownOnTheContinuePage() throws Exception {
		// The referrer arrives URL-encoded. It is stored decoded in the default preferences, but
		// the tracked hit carries the raw encoded string.
		installReferrer("utm_campaign%3Dspring-promo%26utm_source%3Dpartner-42");
		assertEquals("utm_campaign=spring-promo&utm_source=partner-42",
				PreferenceManager.getDefaultSharedPreferences(context).getString("referrer", null));
		assertTrue(hits().contains("referrer utm_campaign%3Dspring-promo%26utm_source%3Dpartner-42"));

		Robolectric.buildActivity(HappypicsActivity.class).setup();
		// The offer dialog appears only after an asynchronous lookup, so the test polls for it.
		// Its continue page carries the utm_campaign value as cid.
		await(() -> ShadowDialog.getLatestDialog() instanceof CoRegDialog);
		CoRegDialog dialog = (CoRegDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(PAGES + "continue.do?cid=spring-promo", shadowOf(dialog.getWebView()).getLastLoadedUrl());
		assertTrue(hits().contains("UA-00000000-2 event Coreg/CoRegDisplayed/CoRegDisplayed/1"));
	}

	@Test
	public void offerIsNotShownOffline() throws Exception {
		installReferrer("utm_campaign%3Dspring-promo%26utm_source%3Dpartner-42");
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is the offline state; the app then tracks CoRegNotDisplayed and
		// shows no dialog.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Robolectric.buildActivity(HappypicsActivity.class).setup();
		await(() -> hits().contains("UA-00000000-2 event Coreg/CoRegNotDisplayed/CoRegNotDisplayed/1"));
		assertFalse(ShadowDialog.getLatestDialog() instanceof CoRegDialog);
	}

	@Test
	public void unknownCampaignIsAnHttpResponseException() {
		// For a campaign the offers service does not know, the lookup throws HttpResponseException
		// carrying the server's 404 instead of returning empty pages.
		HttpResponseException e = assertThrows(HttpResponseException.class, () -> CoRegHelper.getCoRegLandingPages(
				context, "unknown", "none", null, new URI("https://api.offers-service.example/rest/offers/coreg")));
		assertEquals(404, e.getStatusCode());
	}

	@Test
	public void dialogTracksEachStepAndDismissesOnSkipErrorAndCompletion() {
		HappypicsActivity activity = Robolectric.buildActivity(HappypicsActivity.class).setup().get();
		GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
		CoRegLandingPages pages = new CoRegLandingPages(PAGES + "confirm.do", PAGES + "continue.do");
		CoRegDialog dialog = new CoRegDialog(activity, pages, tracker, "UA-1");
		dialog.show();
		WebView web = dialog.getWebView();
		WebViewClient client = shadowOf(web).getWebViewClient();

		// Returning false lets the WebView load the submit and confirm pages itself while each one
		// is tracked. Only the cancel URL returns true and dismisses the dialog, after tracking
		// the skip.
		assertFalse(client.shouldOverrideUrlLoading(web, PAGES + "continueSubmit.do"));
		assertFalse(client.shouldOverrideUrlLoading(web, PAGES + "confirmSubmit.do"));
		assertFalse(client.shouldOverrideUrlLoading(web, PAGES + "confirm.do"));
		assertTrue(dialog.isShowing());
		assertTrue(client.shouldOverrideUrlLoading(web, Constants.CANCEL_URL));
		assertFalse(dialog.isShowing());
		assertTrue(hits().containsAll(List.of("UA-00000000-2 event Coreg/ContinueClicked/Continued/1",
				"UA-00000000-2 event Coreg/ConfirmClicked/Confirmed/1",
				"UA-00000000-2 event Coreg/SkipConfirmClicked/Skipped/1")));

		dialog.show();
		// The error page is intercepted: the dialog closes, an Error event is tracked and a toast
		// explains that the offer is unavailable.
		assertTrue(client.shouldOverrideUrlLoading(web, PAGES + "error.do"));
		assertFalse(dialog.isShowing());
		assertTrue(hits().contains("UA-00000000-2 event Coreg/ErrorContinueEvent/Error/1"));
		assertEquals("We're sorry, this offer is currently not available on your carrier.",
				ShadowToast.getTextOfLatestToast());

		dialog.show();
		// The completion URL is tracked as a success when it is overridden, but the dialog closes
		// only when that page starts loading.
		assertTrue(client.shouldOverrideUrlLoading(web, Constants.COMPLETION_URL + "/done"));
		assertTrue(hits().contains("UA-00000000-2 event Coreg/Success/SuccessfulSignup/1"));
		client.onPageStarted(web, Constants.COMPLETION_URL + "/done", null);
		assertFalse(dialog.isShowing());

		// Any other link is handed to an ACTION_VIEW intent outside the dialog.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://example.org/terms"));
		Intent browser = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.org/terms", browser.getDataString());

		// a link that no installed app opens
		shadowOf(activity.getApplication()).checkActivities(true);
		// checkActivities(true) makes an unresolvable startActivity throw, so this passes only if
		// the client handles that failure itself and still reports the URL as handled.
		assertTrue(client.shouldOverrideUrlLoading(web, "nosuchscheme://offer"));
	}

	@Test
	public void restClientGetsWithParamsAndPostsFormsAndBodies() throws Exception {
		// GET adds its params to the query string and sends the headers; the JSON answer is read
		// back as text.
		RestClient get = new RestClient("http://localhost:8000/api/v1/socal_info/");
		get.addParam("uid", "100003");
		get.addHeader("Accept", "application/json");
		get.execute(RestClient.RequestMethod.GET);
		assertEquals(200, get.getResponseCode());
		assertTrue(get.getResponse().contains("\"first_name\":\"Carla\""));

		// POST with params sends a form; the crash log receives the value "a b&c" whole, so the
		// encoding keeps the space and the ampersand inside the value.
		RestClient form = new RestClient("http://localhost:8000/crashlog/");
		form.addParam("stacktrace", "a b&c");
		form.execute(RestClient.RequestMethod.POST);
		assertEquals("OK", form.getResponse());
		assertTrue(TestFlows.api.crashReports().contains("stacktrace=a b&c"));

		// With setBody, POST sends the raw JSON. A 201 counts as a response code, and
		// getErrorMessage holds the status reason, "Created".
		RestClient body = new RestClient("http://localhost:8000/api/v1/party/");
		body.setBody("{\"name\":\"Sent as a body\",\"host\":\"/api/v1/user/1/\",\"lat\":\"0\",\"lon\":\"0\"}");
		body.execute(RestClient.RequestMethod.POST);
		assertEquals(201, body.getResponseCode());
		assertEquals("Created", body.getErrorMessage());
	}
}
