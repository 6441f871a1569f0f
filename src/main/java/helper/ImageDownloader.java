/*
 * Fetches images over HTTP on a new background thread per call and sets them on the main thread.
 * latestUrls records the last URL asked for each view. A finished download is shown only if its
 * URL still matches that record, so a recycled view never ends up with an older image.
 */
package helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images off the UI thread into ImageViews. A view that a recycled row reuses ends up with
 * the image of the latest url asked for it.
 */
public class ImageDownloader {
	private static final String TAG = "ImageDownloader";

	/**
	 * The map is weak on its views, so a view that has gone away does not stay alive because of a
	 * pending download. It is locked on both the calling thread and the main thread.
	 */
	private final Map<ImageView, String> latestUrls = new WeakHashMap<ImageView, String>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public void download(final String url, final ImageView imageView) {
		synchronized (latestUrls) {
			latestUrls.put(imageView, url);
		}
		new Thread(new Runnable() {
			public void run() {
				final Bitmap bitmap = downloadBitmap(url);
				mainHandler.post(new Runnable() {
					public void run() {
						synchronized (latestUrls) {
							// Example: download(A, v) and then download(B, v). If A finishes last,
							// latestUrls holds B for v, so A's bitmap is dropped. A null bitmap,
							// from a failed or undecodable download, leaves the view unchanged.
							if (bitmap != null && url.equals(latestUrls.get(imageView))) {
								imageView.setImageBitmap(bitmap);
							}
						}
					}
				});
			}
		}, "ImageDownloader").start();
	}

	private static Bitmap downloadBitmap(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				// A non-200 answer gives null. Any exception (bad URL, I/O) is logged and also
				// gives null, so callers see a single failure value.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					Log.w(TAG, "Error " + connection.getResponseCode() + " while retrieving " + url);
					return null;
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// The whole body is read into memory before decoding. decodeByteArray returns null
				// for data it cannot decode.
				for (int n; (n = in.read(buffer)) != -1;) {
					bytes.write(buffer, 0, n);
				}
				byte[] data = bytes.toByteArray();
				return BitmapFactory.decodeByteArray(data, 0, data.length);
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			Log.w(TAG, "Error while retrieving " + url + ": " + e);
			return null;
		}
	}
}
