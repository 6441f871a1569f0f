/*
 * Small working replacement for the remote stack trace reporter com.nullwire.trace, which is not
 * served: an uncaught exception's stack trace is POSTed (form fields package_name and stacktrace)
 * to the last URL registered, then handed to the handler that was there before.
 */
package com.nullwire.trace;

import android.content.Context;
import android.util.Log;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ExceptionHandler {

    private static final String TAG = "ExceptionHandler";

    private static volatile String url;
    private static volatile String packageName;

    public static synchronized void register(Context context, String url) {
        ExceptionHandler.url = url;
        packageName = context.getPackageName();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (!(current instanceof Reporter)) {
            Thread.setDefaultUncaughtExceptionHandler(new Reporter(current));
        }
    }

    private static final class Reporter implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler previous;

        Reporter(Thread.UncaughtExceptionHandler previous) {
            this.previous = previous;
        }

        public void uncaughtException(Thread thread, Throwable e) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            try {
                byte[] body = ("package_name=" + URLEncoder.encode(packageName, "UTF-8")
                        + "&stacktrace=" + URLEncoder.encode(trace.toString(), "UTF-8")).getBytes("UTF-8");
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
                Log.d(TAG, "crash report sent to " + url + ": " + connection.getResponseCode());
                connection.disconnect();
            } catch (Exception postError) {
                Log.e(TAG, "could not send the crash report: " + postError);
            }
            if (previous != null) {
                previous.uncaughtException(thread, e);
            }
        }
    }
}
