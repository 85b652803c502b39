/*
 * Launches the app as a device would under Robolectric and saves a picture of its first screen.
 * start() runs the company server on data.txt and sets the device id. It then looks up the
 * manifest's launcher activity, runs it through setup(), draws its window into target/screen.png
 * and stops the server.
 */
package com.veldeno.tqdwnew;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): plays the host's part under Robolectric. It starts the company server
 * stand-in, gives the device an id, launches the launcher activity that the manifest names and
 * writes the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
	@Test
	public void start() throws Exception {
		Jobs.startServer();
		Jobs.deviceId();
		Intent launch = Jobs.app().getPackageManager().getLaunchIntentForPackage(Jobs.app().getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
		// Runs work the activity posted to the main looper, so the drawn screen shows its results.
		shadowOf(Looper.getMainLooper()).idle();
		View decor = screen.getWindow().getDecorView();
		// setup() has already laid out the decor view, so its width and height size the bitmap to
		// the window.
		Bitmap png = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(png));
		File out = new File("target/screen.png").getAbsoluteFile();
		try (FileOutputStream f = new FileOutputStream(out)) {
			png.compress(Bitmap.CompressFormat.PNG, 100, f);
		}
		System.out.println("screen: " + out);
		Jobs.server.stop();
	}
}
