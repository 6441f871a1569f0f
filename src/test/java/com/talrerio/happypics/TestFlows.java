package com.talrerio.happypics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.widget.EditText;

import com.facebook.android.Facebook;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import standin.ApiServer;
import standin.OffersServer;

/** Starts the stand-in servers and walks the app's screens as a user would. */
public final class TestFlows {
	public static ApiServer api;
	static OffersServer offers;

	public static synchronized void startServers() throws IOException {
		if (api == null) {
			api = new ApiServer(8000);
		}
		if (offers == null) {
			offers = new OffersServer(443);
		}
	}

	static synchronized void stopApi() {
		api.stop();
		api = null;
	}

	/** The analytics hits that the tracker stand-in has handed to the log. */
	public static List<String> hits() {
		return ShadowLog.getLogsForTag("GoogleAnalyticsTracker").stream().map(hit -> hit.msg)
				.collect(Collectors.toList());
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out");
	}

	static HappypicsActivity launch() {
		return Robolectric.buildActivity(HappypicsActivity.class).setup().get();
	}

	/** Opens the screen that the given one started, as Android would. */
	static <T extends Activity> T next(Activity from, Class<T> screen) throws InterruptedException {
		await(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return deliver(intent, screen);
	}

	/** Opens a screen with the intent delivered through a Parcel, as Android hands it over. */
	static <T extends Activity> T deliver(Intent intent, Class<T> screen) {
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent delivered = Intent.CREATOR.createFromParcel(parcel);
		delivered.setExtrasClassLoader(screen.getClassLoader());
		return Robolectric.buildActivity(screen, delivered).setup().get();
	}

	/** Launches the app and signs in the given Facebook user through the login button. */
	static HappypicsActivity signedIn(String facebookId) throws InterruptedException {
		System.setProperty(Facebook.USER_PROPERTY, facebookId);
		HappypicsActivity launcher = launch();
		launcher.findViewById(R.id.login).performClick();
		SharedPreferences prefs = launcher.getSharedPreferences("happypics", 0);
		await(() -> prefs.contains("user_id"));
		return launcher;
	}

	/** Starts a party from the launcher and returns its party screen. */
	static PartyActivity createParty(HappypicsActivity launcher, String name, String code)
			throws InterruptedException {
		launcher.findViewById(R.id.startTheParty).performClick();
		CreatePartyActivity form = next(launcher, CreatePartyActivity.class);
		((EditText) form.findViewById(R.id.pName)).setText(name);
		((EditText) form.findViewById(R.id.pCode)).setText(code);
		form.findViewById(R.id.start_btn).performClick();
		return next(form, PartyActivity.class);
	}

	/** Takes a photo with the camera button and waits for it to show at the top of the party. */
	static void postPhoto(PartyActivity party) throws Exception {
		int before = party.getListAdapter().getCount();
		takePhoto(party);
		await(() -> party.getListAdapter().getCount() == before + 1);
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				shadowOf(party.getContentResolver()).getInsertStatements().get(0).getUri());
	}

	/** Presses the camera button and answers the capture intent with a JPEG. */
	static void takePhoto(PartyActivity party) throws Exception {
		party.findViewById(R.id.camera_btn).performClick();
		Intent capture = shadowOf(party).getNextStartedActivityForResult().intent;
		shadowOf(party).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(output.getPath()));
		shadowOf(party).receiveResult(capture, Activity.RESULT_OK, new Intent());
	}
}
