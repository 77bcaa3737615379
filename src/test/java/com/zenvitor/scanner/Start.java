/*
 * Starts a local VinService with the account from the customerId and password system properties,
 * both defaulting to "demo". It then launches whatever activity the manifest names as launcher and
 * draws its window, plus any showing dialog, into one bitmap. The bitmap is saved as
 * target/start.png, the path and activity class are printed, and the service is stopped. JUnit
 * runs it only to get Robolectric's Android environment.
 */
package com.zenvitor.scanner;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import vinservice.VinService;

/**
 * The start command (see README), not a test: the stand-in VIN service with its account, then the
 * launcher activity that the manifest names, its screen drawn to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		VinService service = new VinService(System.getProperty("customerId", "demo"), System.getProperty("password", "demo"));
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class is looked up by name, so a different launcher needs no change here.
		Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

		View decor = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		decor.draw(canvas);
		// A showing dialog is a separate window, so it is drawn over the screen centred, where the
		// system would place it.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View dialogDecor = dialog.getWindow().getDecorView();
			// For example, a 320-wide screen and a 280-wide dialog shift it 20 pixels; integer
			// division drops any odd pixel.
			canvas.translate((screen.getWidth() - dialogDecor.getWidth()) / 2, (screen.getHeight() - dialogDecor.getHeight()) / 2);
			dialogDecor.draw(canvas);
		}
		// The target folder must already exist, or FileOutputStream throws.
		File png = new File("target", "start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(png.getAbsolutePath() + " " + activity.getClass().getName());
		service.stop();
	}
}
