/*
 * Stand-in for the Facebook Android SDK's AsyncFacebookRunner (the SDK is not served): it answers
 * a Graph request from the Facebook stand-in on a thread of its own, as the SDK does.
 */
package com.facebook.android;

public class AsyncFacebookRunner {

    public interface RequestListener {
        void onComplete(String response, Object state);

        void onFacebookError(FacebookError e, Object state);
    }

    private final Facebook fb;

    public AsyncFacebookRunner(Facebook fb) {
        this.fb = fb;
    }

    public void request(final String graphPath, final RequestListener listener) {
        new Thread() {
            @Override
            public void run() {
                try {
                    listener.onComplete(fb.request(graphPath), null);
                } catch (FacebookError e) {
                    listener.onFacebookError(e, null);
                }
            }
        }.start();
    }
}
