/*
 * Test helpers that act for the device, the camera and the company server. startServer must run
 * before any server test and creates a fresh temporary uploads folder each time; record(id) reads
 * what the server stored there. waitFor, dialogText and waitForDialog poll the main looper for the
 * results of background work. fix feeds a location to LocationManager, and takePhoto answers the
 * camera intent.
 */
package com.veldeno.tqdwnew;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.net.Uri;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.CompanyServer;

/** Plays the device's, the camera's and the server's parts for the tests. */
final class Jobs {
	static CompanyServer server;
	static File uploads;

	static void startServer() throws Exception {
		uploads = Files.createTempDirectory("uploads").toFile();
		server = new CompanyServer(new File("stubs/server/data.txt"), uploads);
		server.start(CompanyServer.PORT);
	}

	static LocationApplication app() {
		return (LocationApplication) RuntimeEnvironment.getApplication();
	}

	static void deviceId() {
		// This id is the imei that the registration address must end with in AppTest.
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
	}

	/** The state a log-in leaves: usernum 10001 has dwmode "1", 10002 has "2" in data.txt. */
	static void loggedIn(String usernum, String dwmode) {
		app().usernum = usernum;
		app().dwmode = dwmode;
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Runs up to 500 rounds of idling the main looper and then sleeping 20 ms, about ten
		// seconds of sleep in all, before the test fails.
		for (int i = 0; i < 500; i++) {
			// Idling first runs whatever was posted to the main thread, which is where dialogs,
			// toasts and started activities appear.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	static String dialogText() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// A missing dialog or a ProgressDialog counts as no text, so waiting skips the busy
		// spinner and stops at the result message.
		return d == null || d instanceof ProgressDialog ? "" : shadowOf(d).getMessage().toString().trim();
	}

	static String waitForDialog() throws InterruptedException {
		waitFor(() -> !dialogText().isEmpty());
		return dialogText();
	}

	static void fix(String provider, double lon, double lat) {
		Location l = new Location(provider);
		l.setLongitude(lon);
		l.setLatitude(lat);
		// 12 m accuracy: the tests read it back as dwjd 12 and as the stored accuracy "12.0".
		l.setAccuracy(12f);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		// Delivers the fix to listeners through the main looper before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks picButton and plays the camera: a 2000x1500 JPEG where the intent asks, then RESULT_OK. */
	static Intent takePhoto(Activity a) throws Exception {
		a.findViewById(R.id.picButton).performClick();
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap b = Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		// The picture goes to the file the intent names, and the result carries no data, so the
		// activity must read the photo from that file.
		try (FileOutputStream f = new FileOutputStream(out.getPath())) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, f);
		}
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		return camera;
	}

	static Properties record(int id) throws Exception {
		Properties r = new Properties();
		File f = new File(uploads, "record-" + id + ".properties");
		if (!f.exists()) return null;
		try (Reader in = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
			r.load(in);
		}
		return r;
	}
}
