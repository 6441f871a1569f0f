/*
 * Shows a two-step offer sign-up flow in a WebView hosted inside a dialog sized to the screen less
 * a fixed margin. The WebView starts on the continue URI. Its client checks each URL the page
 * navigates to, records analytics events, and closes the dialog on cancel, error or completion. A
 * shared-preferences flag records whether the continue step was submitted, so that a later skip or
 * error is reported against the correct step. Any URL the client does not recognise is passed to
 * an outside app.
 */
package com.talrerio.apps.android.coreg;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.talrerio.apps.android.util.SendMeUtil;

public class CoRegDialog extends Dialog implements Constants {

    private static final String TAG = "CoRegDialog";

    /**
     * Shared-preferences key. Set true when the continue form is submitted and reset to false on
     * skip or error, so it persists across dialog instances until one of those happens.
     */
    private static final String CONTINUE_STEP_PASSED = "continueStepPassed";

    /**
     * URLs containing this substring return false, so the WebView loads them itself.
     */
    private static final String TOUCH_EVENT_STRING = "touch";

    /**
     * Margins in dp, as {width, height}, subtracted from the display size in landscape; the
     * portrait pair is used otherwise.
     */
    static final float[] DIMENSIONS_DIFF_LANDSCAPE = { 20, 60 };

    static final float[] DIMENSIONS_DIFF_PORTRAIT = { 40, 60 };
    
    private Context appContext;

    private CoRegLandingPages coRegLandingPages;

    private LinearLayout linearLayout;

    private GoogleAnalyticsTracker tracker;

    private WebView webView;

    private String analyticsId;

    public CoRegDialog(Context context, CoRegLandingPages pages, GoogleAnalyticsTracker tracker,
            String id) {

        super(context);

        // The order matters: createWebView reads appContext and coRegLandingPages, and
        // createLinearLayout adds the webView, so those must exist first.
        setAppContext(context);
        setCoRegLandingPages(pages);
        createWebView();
        createLinearLayout();
        setTracker(tracker);
        setAnalyticsId(id);
    }

    private void createWebView() {

        webView = new WebView(appContext);

        // The client is attached before loadUrl so that the first navigation's callbacks reach it.
        webView.setWebViewClient(new CoRegWebViewClient());

        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webView.loadUrl(coRegLandingPages.getContinueURI());

    }

    private void createLinearLayout() {

        linearLayout = new LinearLayout(appContext);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
        linearLayout.setBackgroundColor(Color.TRANSPARENT);
        linearLayout.setGravity(Gravity.CENTER);

        // The layout only wraps the WebView; its final size is set in onCreate.
        linearLayout.addView(webView);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Display display = getWindow().getWindowManager().getDefaultDisplay();

        float scale = getContext().getResources().getDisplayMetrics().density;

        float[] dimensionDiffs = null;

        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            dimensionDiffs = DIMENSIONS_DIFF_LANDSCAPE;
        } else {

            dimensionDiffs = DIMENSIONS_DIFF_PORTRAIT;
        }

        // The dp margins are converted to pixels, and adding 0.5f before the int cast rounds to
        // the nearest pixel. For example, with density 1.5 in landscape, 20*1.5+0.5=30.5 becomes
        // 30 px off the width and 60*1.5+0.5=90.5 becomes 90 px off the height.
        int width = display.getWidth() - ((int) (dimensionDiffs[0] * scale + 0.5f));
        int height = display.getHeight() - ((int) (dimensionDiffs[1] * scale + 0.5f));

        addContentView(linearLayout, new LinearLayout.LayoutParams(width, height));

    }

    public String getAnalyticsId() {
        return analyticsId;
    }

    public Context getAppContext() {
        return appContext;
    }

    public CoRegLandingPages getCoRegLandingPages() {
        return coRegLandingPages;
    }

    public LinearLayout getLinearLayout() {
        return linearLayout;
    }

    public GoogleAnalyticsTracker getTracker() {
        return tracker;
    }

    public WebView getWebView() {
        return webView;
    }

    public void setAnalyticsId(String analyticsId) {
        this.analyticsId = analyticsId;
    }

    public void setAppContext(Context appContext) {
        this.appContext = appContext;
    }

    public void setCoRegLandingPages(CoRegLandingPages coRegLandingPages) {
        this.coRegLandingPages = coRegLandingPages;
    }

    public void setLinearLayout(LinearLayout linearLayout) {
        this.linearLayout = linearLayout;
    }

    public void setTracker(GoogleAnalyticsTracker tracker) {
        this.tracker = tracker;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    private class CoRegWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Log.d(TAG, "shouldOverrideUrlLoading() url: " + url);

            // Returning false lets the WebView load the URL in place, and true means this method
            // handled it. The two submit steps and the display checks keep false so the form flow
            // carries on.
            boolean shouldOverrideUrLoading = false;

            // The checks are plain substring tests and the first match wins. A URL that matches an
            // earlier constant is never tested against a later one, such as the error substring.
            if (url.contains(CONTINUE_SUBMIT)) {

                SendMeUtil.trackEvent(tracker, CATEGORY, "ContinueClicked", "Continued");
                SendMeUtil.writeBooleanToSharedPreferences(appContext, CONTINUE_STEP_PASSED, true);

                Log.d(TAG, "GATRACK: Continue Clicked");
            }

            else if (url.contains(CONFIRM_SUBMIT)) {

                SendMeUtil.trackEvent(tracker, CATEGORY, "ConfirmClicked", "Confirmed");

                Log.d(TAG, "GATRACK: Confirm Clicked");
            }

            else if (url.contains(CONTINUE_DO)) {
                Log.d(TAG, "CoReg Continue Page Displayed");
            }

            else if (url.contains(CONFIRM_DO)) {
                Log.d(TAG, "CoReg Confirm Page Displayed");
            }

            else if (url.contains(CANCEL_URL)) {

                // The flag tells which step the user skipped from: true means continue had been
                // submitted, so the skip happened on the confirm page.
                if (SendMeUtil.readBooleanFromSharedPreferences(appContext,
                        CONTINUE_STEP_PASSED, false)) {
                    SendMeUtil.trackEvent(tracker, CATEGORY, "SkipConfirmClicked", "Skipped");
                } else {
                    SendMeUtil.trackEvent(tracker, CATEGORY, "SkipContinueClicked", "Skipped");
                }

                // Resetting the flag means the next showing of the offer starts attributed to the
                // continue step.
                SendMeUtil.writeBooleanToSharedPreferences(appContext, CONTINUE_STEP_PASSED, false);

                Log.d(TAG, "GATRACK: Skip Clicked");
                dismiss();

                // The cancel URL is never loaded; the dialog is already dismissed.
                shouldOverrideUrLoading = true;
            }

            else if (url.contains(ERROR_EVENT)) {

                if (SendMeUtil.readBooleanFromSharedPreferences(appContext,
                        CONTINUE_STEP_PASSED, false)) {
                    SendMeUtil.trackEvent(tracker, CATEGORY, "ErrorConfirmEvent", "Error");
                } else {
                    SendMeUtil.trackEvent(tracker, CATEGORY, "ErrorContinueEvent", "Error");
                }

                SendMeUtil.writeBooleanToSharedPreferences(appContext, CONTINUE_STEP_PASSED, false);

                // A failed offer is shown to the user as a carrier-availability message, whichever
                // step failed.
                Toast.makeText(appContext,
                        "We're sorry, this offer is currently not available on your carrier.",
                        Toast.LENGTH_LONG).show();

                dismiss();

                shouldOverrideUrLoading = true;

            } else if (url.contains(COMPLETION_URL)) {

                // Success is only recorded here and the dialog is not dismissed; onPageStarted
                // dismisses on a page starting with the completion URL.
                SendMeUtil.trackEvent(tracker, CATEGORY, "Success", "SuccessfulSignup");
                shouldOverrideUrLoading = true;
            }

            else if (url.contains(TOUCH_EVENT_STRING)) {

                // do nothing
            }

            else {

                // Unrecognised links open in another app through ACTION_VIEW. If no app can handle
                // them the failure is only logged, and true is still returned so the dialog never
                // loads the link itself.
                try {
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Log.d(TAG, "No app opens " + url);
                }
                shouldOverrideUrLoading = true;
            }

            return shouldOverrideUrLoading;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {

            super.onReceivedError(view, errorCode, description, failingUrl);

            Log.d(TAG, "onReceivedError() errorCode: " + errorCode + " description: "
                    + description + " failingUrl: " + failingUrl);

            // Any load error closes the whole dialog, with no retry.
            dismiss();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            Log.d(TAG, "onPageStarted() url:" + url);

            // Matched by prefix rather than substring, this catches cancel and completion pages
            // that start loading without being overridden above.
            if (url.startsWith(CANCEL_URL)) {
                dismiss();
            } else if (url.startsWith(COMPLETION_URL)) {
                dismiss();
            }

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host,
                String realm) {
            // Every HTTP auth challenge is answered with the same fixed credentials, whatever the
            // host or realm.
            handler.proceed("HTTP_AUTH_USER_PLACEHOLDER", "HTTP_AUTH_PASSWORD_PLACEHOLDER");
        }
    }

}
