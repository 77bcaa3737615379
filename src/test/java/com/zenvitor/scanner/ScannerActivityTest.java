/*
 * Drives the app's ScannerActivity under Robolectric: the launch layout, decoding a synthetic
 * camera frame, keyed entry through KeyActivity, the help hint and the torch button. VIN,
 * resetSingletons and signIn are shared with the other test classes. setUp clears cached
 * singletons and saves the account "fleet7", so every test opens the screen signed in with an
 * empty VIN list.
 */
package com.zenvitor.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Vibrator;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code39Writer;
import com.zenvitor.scanner.vin.VINList;
import com.zenvitor.scanner.vin.VINLookup;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {
	/**
	 * Its check digit is valid per VINLookupTest, and lookup describes it as a 2003 Honda.
	 */
	static final String VIN = "1HGCM82633A004352";

	/** Robolectric keeps static singletons between tests. */
	static void resetSingletons() {
		// The names must match the static fields of VINList and VINLookup; ReflectionHelpers
		// throws if either is renamed.
		ReflectionHelpers.setStaticField(VINList.class, "sharedVINList", null);
		ReflectionHelpers.setStaticField(VINLookup.class, "instance", null);
	}

	static void signIn(String customerId, String password) {
		// commit writes synchronously, so an activity built right after reads the account.
		RuntimeEnvironment.getApplication().getSharedPreferences(ScannerActivity.PREFERENCES_NAME, Context.MODE_PRIVATE)
			.edit().putString("customerId", customerId).putString("password", password).commit();
	}

	@Before
	public void setUp() {
		resetSingletons();
		signIn("fleet7", "secret");
	}

	private static Camera camera(Activity activity) {
		// Reads the camera the activity opened in onResume, so frames can be fed through its
		// Robolectric shadow.
		return ReflectionHelpers.getField(activity, "camera");
	}

	/** An NV21 frame whose luminance plane holds the VIN as a Code 39 barcode. */
	private static byte[] frame(String vin) throws Exception {
		// NV21 size for 640x480: 307200 luminance bytes plus half as many chroma bytes, 460800 in
		// all.
		byte[] data = new byte[640 * 480 * 3 / 2];
		Arrays.fill(data, (byte) 0xFF);
		// 0x80 is neutral chroma, so the frame is plain white before the bars are drawn.
		Arrays.fill(data, 640 * 480, data.length, (byte) 0x80);
		// Code 39 covers the digits and capitals a VIN uses; the code is drawn 600 by 120 pixels.
		BitMatrix bars = new Code39Writer().encode(vin, BarcodeFormat.CODE_39, 600, 120);
		for (int y = 0; y < bars.getHeight(); y++) {
			for (int x = 0; x < bars.getWidth(); x++) {
				if (bars.get(x, y)) {
					// Bars are drawn black at rows 180 to 299 and columns 20 to 619, inside the
					// 640x480 luminance plane.
					data[(180 + y) * 640 + 20 + x] = 0;
				}
			}
		}
		return data;
	}

	@Test
	public void startShowsTheScanningScreen() {
		Context context = RuntimeEnvironment.getApplication();
		VINList.instance(context).addVIN(VINLookup.instance().lookup(VIN));
		// The launcher activity the manifest names must be ScannerActivity.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(ScannerActivity.class.getName(), launch.getComponent().getClassName());
		ScannerActivity activity = Robolectric.buildActivity(ScannerActivity.class, launch).setup().get();

		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof SurfaceView);
		// The class is compared by simple name.
		assertEquals("ViewfinderView", content.getChildAt(1).getClass().getSimpleName());
		assertEquals("fleet7", ((TextView) activity.findViewById(R.id.customer_label)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.help_text).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.history_button).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.keyboard_button).getVisibility());
		Button send = activity.findViewById(R.id.transmit_button);
		assertEquals(View.VISIBLE, send.getVisibility());
		// The one VIN added before launch gives the singular label.
		assertEquals("Send 1 VIN", send.getText().toString());
		// No torch is among the supported flash modes here; flashButtonSwitchesTheTorch adds one
		// explicitly.
		assertEquals(View.GONE, activity.findViewById(R.id.flash_button).getVisibility());

		activity.findViewById(R.id.history_button).performClick();
		assertEquals(VINListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void scannedBarcodeOpensTheResult() throws Exception {
		ScannerActivity activity = Robolectric.setupActivity(ScannerActivity.class);

		// An all-zero frame holds no barcode, so nothing is started and the next frame is still
		// wanted.
		shadowOf(camera(activity)).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		assertNull(shadowOf(activity).getNextStartedActivity());
		shadowOf(camera(activity)).invokePreviewCallback(frame(VIN));

		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		// The successful scan is counted in the "scans" preference.
		assertEquals(1, activity.getSharedPreferences(ScannerActivity.PREFERENCES_NAME, 0).getInt("scans", 0));
		Intent result = shadowOf(activity).getNextStartedActivity();
		assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
		ResultActivity shown = Robolectric.buildActivity(ResultActivity.class, result).setup().get();
		assertEquals(VIN, shown.mResultText.getText().toString());
		assertEquals("2003 Honda", shown.mResultDescription.getText().toString());
		assertEquals(VIN, VINList.instance(activity).getList().get(0).vin);
	}

	@Test
	public void keyedVINOpensTheResultAndAWrongOneStays() {
		ScannerActivity scanner = Robolectric.setupActivity(ScannerActivity.class);
		scanner.findViewById(R.id.keyboard_button).performClick();
		Intent keyIntent = shadowOf(scanner).getNextStartedActivity();
		KeyActivity key = Robolectric.buildActivity(KeyActivity.class, keyIntent).setup().get();
		EditText field = key.findViewById(R.id.key_vin);

		// Differs from VIN only in the ninth character, the check digit, so checkVIN rejects it.
		field.setText("1HGCM82643A004352");
		key.okClick(null);
		assertEquals(key.getString(R.string.invalid_vin_message), ShadowToast.getTextOfLatestToast());
		assertFalse(key.isFinishing());

		field.setText(VIN);
		key.okClick(null);
		assertTrue(key.isFinishing());
		// Robolectric does not route results by itself, so KeyActivity's result is handed to the
		// scanner, which then opens ResultActivity.
		shadowOf(scanner).receiveResult(keyIntent, Activity.RESULT_OK, shadowOf(key).getResultIntent());
		Intent result = shadowOf(scanner).getNextStartedActivity();
		assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
		assertEquals(VIN, result.getStringExtra(ResultActivity.EXTRA_VIN));
	}

	@Test
	public void helpHintHidesOnATapAndFromTheThirdScan() {
		ScannerActivity activity = Robolectric.setupActivity(ScannerActivity.class);
		View hint = activity.findViewById(R.id.help_text);
		assertEquals(View.VISIBLE, hint.getVisibility());
		hint.performClick();
		assertEquals(View.GONE, hint.getVisibility());

		// With three scans recorded, a new screen starts with the hint hidden.
		activity.getSharedPreferences(ScannerActivity.PREFERENCES_NAME, 0).edit().putInt("scans", 3).commit();
		activity = Robolectric.setupActivity(ScannerActivity.class);
		assertEquals(View.GONE, activity.findViewById(R.id.help_text).getVisibility());
	}

	@Test
	public void flashButtonSwitchesTheTorch() {
		// Flash modes are set on a camera opened and released before the activity opens its own,
		// so the activity finds a torch.
		Camera device = Camera.open();
		Camera.Parameters parameters = device.getParameters();
		shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
		device.setParameters(parameters);
		device.release();

		ScannerActivity activity = Robolectric.setupActivity(ScannerActivity.class);
		View flash = activity.findViewById(R.id.flash_button);
		assertEquals(View.VISIBLE, flash.getVisibility());
		flash.performClick();
		// Each click toggles between torch and off.
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(activity).getParameters().getFlashMode());
		flash.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(activity).getParameters().getFlashMode());
	}
}
