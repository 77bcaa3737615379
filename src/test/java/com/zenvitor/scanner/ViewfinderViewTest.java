/*
 * Draws the signed-in scanner screen with native graphics, then samples pixels in column 5 around
 * the band held in the viewfinder's frameRect. Pixels just inside the band must match each other,
 * and pixels just outside must have a lower red channel, meaning darker.
 */
package com.zenvitor.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewfinderViewTest {
	@Test
	public void maskDarkensOutsideTheBand() {
		ScannerActivityTest.resetSingletons();
		// A saved account opens the screen signed in.
		ScannerActivityTest.signIn("fleet7", "secret");
		ScannerActivity activity = Robolectric.setupActivity(ScannerActivity.class);
		View decor = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));

		View viewfinder = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
		// The private field name must match the one in ViewfinderView.
		Rect band = ReflectionHelpers.getField(viewfinder, "frameRect");
		// The window fills the screen, so the band stands where frameRect puts it, below the action bar too.
		int top = band.top;
		int bottom = band.bottom;
		// Rect.bottom is exclusive, so bottom-3 is still inside; with top 400, row 402 is inside
		// and row 398 outside.
		int inside = screen.getPixel(5, top + 2);
		assertEquals(inside, screen.getPixel(5, bottom - 3));
		assertTrue(Color.red(screen.getPixel(5, top - 2)) < Color.red(inside));
		assertTrue(Color.red(screen.getPixel(5, bottom + 2)) < Color.red(inside));
	}
}
