package com.zenvitor.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {
	static final String VIN = "1HGCM82633A004352";

	/** Robolectric keeps static singletons between tests. */
	static void resetSingletons() {
		ReflectionHelpers.setStaticField(VINList.class, "sharedVINList", null);
		ReflectionHelpers.setStaticField(VINLookup.class, "instance", null);
	}

	static void signIn(String customerId, String password) {
		RuntimeEnvironment.getApplication().getSharedPreferences(ScannerActivity.PREFERENCES_NAME, Context.MODE_PRIVATE)
			.edit().putString("customerId", customerId).putString("password", password).commit();
	}

	@Before
	public void setUp() {
		resetSingletons();
		signIn("fleet7", "secret");
	}

	private static Camera camera(Activity activity) {
		return ReflectionHelpers.getField(activity, "camera");
	}

	/** An NV21 frame whose luminance plane holds the VIN as a Code 39 barcode. */
	private static byte[] frame(String vin) throws Exception {
		byte[] data = new byte[640 * 480 * 3 / 2];
		Arrays.fill(data, (byte) 0xFF);
		Arrays.fill(data, 640 * 480, data.length, (byte) 0x80);
		BitMatrix bars = new Code39Writer().encode(vin, BarcodeFormat.CODE_39, 600, 120);
		for (int y = 0; y < bars.getHeight(); y++) {
			for (int x = 0; x < bars.getWidth(); x++) {
				if (bars.get(x, y)) {
					data[(180 + y) * 640 + 20 + x] = 0;
				}
			}
		}
		return data;
	}

	@Test
	public void startShowsTheScanningScreen() {
		VINList.instance(RuntimeEnvironment.getApplication()).addVIN(VINLookup.instance().lookup(VIN));
		ScannerActivity activity = Robolectric.setupActivity(ScannerActivity.class);

		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof SurfaceView);
		assertEquals("ViewfinderView", content.getChildAt(1).getClass().getSimpleName());
		assertEquals("fleet7", ((TextView) activity.findViewById(R.id.customer_label)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.help_text).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.history_button).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.keyboard_button).getVisibility());
		Button send = activity.findViewById(R.id.transmit_button);
		assertEquals(View.VISIBLE, send.getVisibility());
		assertEquals("Send 1 VIN", send.getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.flash_button).getVisibility());

		activity.findViewById(R.id.history_button).performClick();
		assertEquals(VINListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void scannedBarcodeOpensTheResult() throws Exception {
		ScannerActivity activity = Robolectric.setupActivity(ScannerActivity.class);

		shadowOf(camera(activity)).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		assertNull(shadowOf(activity).getNextStartedActivity());
		shadowOf(camera(activity)).invokePreviewCallback(frame(VIN));

		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(1, activity.getSharedPreferences(ScannerActivity.PREFERENCES_NAME, 0).getInt("scans", 0));
		Intent result = shadowOf(activity).getNextStartedActivity();
		assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
		assertEquals(VIN, result.getStringExtra(ResultActivity.EXTRA_VIN));
	}
}
