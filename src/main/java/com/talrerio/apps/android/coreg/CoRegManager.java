/*
 * Sets up one offer for the app. It picks the endpoint, cid, token and analytics id by app mode,
 * and lets a cid and token pair from the install referrer replace the mode's pair. The constructor
 * then fetches the landing pages straight away, so building a manager does network I/O on the
 * calling thread and throws IOException if the fetch fails. displayOffer later shows the dialog
 * only when the device is online and both fetched URIs are valid URLs, and records in analytics
 * whether it was displayed.
 */
package com.talrerio.apps.android.coreg;

import android.content.Context;
import android.util.Log;
import android.view.Window;
import android.webkit.URLUtil;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.talrerio.apps.android.util.SendMeAppMode;
import com.talrerio.apps.android.util.SendMeUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class CoRegManager implements Constants {

    private static final String TAG = "CoRegManager";

    private String analyticsId;

    private URI apiUri;

    private String cid;

    private CoRegLandingPages coRegLandingPages;

    private Context context;

    private SendMeAppMode mode;

    private String phoneNumber;

    private String token;

    private GoogleAnalyticsTracker tracker;

    public CoRegManager(Context context, String prodCID, String prodToken, String devCID,
            String devToken, String prodAnalyticsId, String devAnalyticsId, SendMeAppMode mode,
            GoogleAnalyticsTracker tracker) throws URISyntaxException, IOException {

        setMode(mode);
        setTracker(tracker);
        setContext(context);

        setPhoneNumber(SendMeUtil.getDevicePhoneNumber(context));

        // DEV and QA both use the dev cid, token and analytics id and differ only in host; DEV
        // points at the emulator's alias for the host machine. Any other mode, including new enum
        // values, falls through to production.
        switch (mode) {
        case DEV:

            setAnalyticsId(devAnalyticsId);
            setApiUri(new URI("http://10.0.2.2:8080/open/rest/" + API_URL_PATH));
            setCid(devCID);
            setToken(devToken);

            break;

        case QA:

            setAnalyticsId(devAnalyticsId);
            setApiUri(new URI("https://betaapi.offers-service.example/rest/" + API_URL_PATH));
            setCid(devCID);
            setToken(devToken);

            break;

        default:

            setAnalyticsId(prodAnalyticsId);
            setApiUri(new URI("https://api.offers-service.example/rest/" + API_URL_PATH));
            setCid(prodCID);
            setToken(prodToken);

            break;
        }

        String cidFromReferrer = SendMeUtil.getCIDFromReferrer(context);
        String tokenFromReferrer = SendMeUtil.getTokenFromReferrer(context);

        // The override applies only when both values are present, so a referrer with a cid but no
        // token keeps the mode defaults and cid and token always come from the same source.
        if (cidFromReferrer != null && tokenFromReferrer != null) {

            setCid(SendMeUtil.getCIDFromReferrer(context));
            setToken(SendMeUtil.getTokenFromReferrer(context));
        }

        // This must run after the mode and referrer steps so the request uses the final cid and
        // token.
        setCoRegLandingPages(CoRegHelper.getCoRegLandingPages(context, cid, token, phoneNumber,
                apiUri));
    }

    public boolean isOfferAvailable() {

        // This returns false when the fetch produced no pages, or when either URI is null or not a
        // valid URL; both URIs must pass.
        return (coRegLandingPages != null && URLUtil.isValidUrl(coRegLandingPages.getConfirmURI()) && URLUtil
                .isValidUrl(coRegLandingPages.getContinueURI()));

    }

    public void displayOffer() {

        // Every exception is caught so that a failure to build or show the dialog never reaches
        // the caller; it is logged and counted as not displayed.
        try {
            if (SendMeUtil.isDeviceOnline(context) && isOfferAvailable()) {

                SendMeUtil.trackEvent(tracker, CATEGORY, "CoRegDisplayed", "CoRegDisplayed");

                CoRegDialog dialog = new CoRegDialog(context, coRegLandingPages, tracker,
                        analyticsId);
                // Must come before show, since show runs the dialog's onCreate, which adds the
                // content view, and a window feature cannot be requested after content is set.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                dialog.show();

            } else {

                SendMeUtil.trackEvent(tracker, CATEGORY, "CoRegNotDisplayed", "CoRegNotDisplayed");
            }
        } catch (Exception e) {
            // some things went wrong, we need to bail

            Log.d(TAG, "Exception occured in trying to display a Coreg:" + e.toString());

            SendMeUtil.trackEvent(tracker, CATEGORY, "CoRegNotDisplayed", "CoRegNotDisplayed");
        }

    }

    public String getAnalyticsId() {
        return analyticsId;
    }

    public URI getApiUri() {
        return apiUri;
    }

    public String getCid() {
        return cid;
    }

    public CoRegLandingPages getCoRegLandingPages() {
        return coRegLandingPages;
    }

    public Context getContext() {
        return context;
    }

    public SendMeAppMode getMode() {
        return mode;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getToken() {
        return token;
    }

    public GoogleAnalyticsTracker getTracker() {
        return tracker;
    }

    public void setAnalyticsId(String analyticsId) {
        this.analyticsId = analyticsId;
    }

    public void setApiUri(URI apiUri) {
        this.apiUri = apiUri;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setCoRegLandingPages(CoRegLandingPages coRegLandingPages) {
        this.coRegLandingPages = coRegLandingPages;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setMode(SendMeAppMode mode) {
        this.mode = mode;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setTracker(GoogleAnalyticsTracker tracker) {
        this.tracker = tracker;
    }

}
