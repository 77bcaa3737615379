/*
 * Opens ResultActivity with a VIN in an Intent extra, as the scanner does. Saving must store the
 * VIN in VINList, and discarding must store nothing.
 */
package com.zenvitor.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zenvitor.scanner.vin.VINList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {
	@Before
	public void setUp() {
		// With the singletons cleared, the list starts empty, so the count of 1 below comes only
		// from the saved VIN.
		ScannerActivityTest.resetSingletons();
	}

	private static ResultActivity show(String vin) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class);
		i.putExtra(ResultActivity.EXTRA_VIN, vin);
		return Robolectric.buildActivity(ResultActivity.class, i).setup().get();
	}

	@Test
	public void saveKeepsTheVINAndDiscardDropsIt() {
		ResultActivity saved = show(ScannerActivityTest.VIN);
		assertEquals(ScannerActivityTest.VIN, saved.mResultText.getText().toString());
		assertEquals("2003 Honda", saved.mResultDescription.getText().toString());
		saved.saveClick(null);
		assertTrue(saved.isFinishing());

		ResultActivity discarded = show("5YJ3E1EA8KF000001");
		discarded.discardClick(null);
		assertTrue(discarded.isFinishing());

		// Both activities share this singleton, so only the discarded VIN is missing.
		VINList list = VINList.instance(saved);
		assertEquals(1, list.count());
		assertEquals(ScannerActivityTest.VIN, list.getList().get(0).vin);
	}
}
