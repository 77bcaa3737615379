package com.talnovia.android.scanner.library;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

/**
 * Automatically resizable view for the area of focus for reading a barcode.
 */
class ViewfinderView extends View {
  // The possible transparency states of the scanning laser bar.
  protected static final int[] alphaValues = { 0x00, 0x40, 0x80, 0xC0, 0xFF, 0xC0, 0x80, 0x40 };

  // Offset of top of focus rectangle from top of screen
  protected int frameOffset;

  // Semi-transparent color of the area outside the focus rectangle.
  protected final int maskColor;

  // Color of the scanning laser bar.
  protected final int laserColor;

  // Reference to containing activity, for informative read of action bar size, etc.
  protected final Context context;

  // Device screen size.
  protected final WindowManager windowManager;
  protected int screenWidth;
  protected int screenHeight;

  // Rectangle representing area of focus.
  protected final Rect frameRect;

  protected final Paint paint;

  // Index into alphaValues of the laser bar's next frame.
  protected int scannerAlpha;

  // Delay between frames of the laser bar, in milliseconds.
  protected static final long ANIMATION_DELAY = 80L;

  /**
   * The view should generally be at the same location on screen every time it's drawn,
   * so the screen size and focus area are read in the constructor.
   */
  public ViewfinderView(Context context, AttributeSet attrs) {
    super(context, attrs);

    maskColor = 0x60000000;
    laserColor = 0xFFFF0015;

    this.context = context;
    windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

    Point size = new Point();
    readDisplaySize(size);
    screenWidth = size.x;
    screenHeight = size.y;

    // Full-width band, a quarter of the screen width tall, centred vertically
    int margin = screenHeight / 2 - (screenWidth / 8);
    // With a 1080x1920 screen, margin = 960 - 135 = 825, so the frame spans rows 825 to 1095: a
    // band 270 px tall, a quarter of the width.
    frameRect = new Rect(0, margin, screenWidth, screenHeight - margin);

    paint = new Paint();
  }

  /**
   * frameRect is in screen coordinates, while the view starts below the action bar, so the band is
   * drawn frameOffset higher.
   */
  @Override
  public void onDraw(Canvas canvas) {
    frameOffset = getActionBarHeight();
    int width = getWidth();
    int height = getHeight();
    int top = frameRect.top - frameOffset;
    int bottom = frameRect.bottom - frameOffset;

    paint.setColor(maskColor);
    canvas.drawRect(0, 0, width, top, paint);
    canvas.drawRect(0, top, frameRect.left, bottom, paint);
    canvas.drawRect(frameRect.right, top, width, bottom, paint);
    canvas.drawRect(0, bottom, width, height, paint);

    // The laser line across the middle of the band, one step further through alphaValues each frame.
    paint.setColor(laserColor);
    paint.setAlpha(alphaValues[scannerAlpha]);
    scannerAlpha = (scannerAlpha + 1) % alphaValues.length;
    int middle = (top + bottom) / 2;
    canvas.drawRect(frameRect.left, middle - 1, frameRect.right, middle + 2, paint);

    postInvalidateDelayed(ANIMATION_DELAY, frameRect.left, top, frameRect.right, bottom);
  }

  @SuppressWarnings("deprecation")
  private void readDisplaySize(Point size) {
    Display display = windowManager.getDefaultDisplay();
    // Display.getSize exists only from API 13; older releases use the deprecated getWidth and
    // getHeight.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
      display.getSize(size);
    }
    else {
      size.set(display.getWidth(), display.getHeight());
    }
  }

  private int getActionBarHeightFromTheme() {
    TypedValue typedValue = new TypedValue();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && context.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
      // The height comes from the theme's actionBarSize, not the bar's measured size; an
      // unresolved attribute yields 0.
      return TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
    }
    return 0;
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  protected int getActionBarHeight() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      return 0;
    }

    ActionBar aBar = null;
    try {
      // A context that is not an Activity throws ClassCastException here; it is swallowed and aBar
      // stays null.
      aBar = ((Activity) context).getActionBar();
    }
    catch (Exception maybeClassCast) {
    }
    if (aBar == null) {
      // No framework action bar, so the AppCompat support bar is tried instead.
      return getSupportActionBarHeight();
    }
    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !aBar.isShowing()) {
      // A hidden bar takes no screen space.
      return 0;
    }
    else {
      return getActionBarHeightFromTheme();
    }
  }

  protected int getSupportActionBarHeight() {
    android.support.v7.app.ActionBar aBar = null;
    try {
      // Same cast pattern; a context that is not an AppCompatActivity leaves aBar null and the
      // height 0.
      aBar = ((AppCompatActivity) context).getSupportActionBar();
    }
    catch (Exception maybeClassCast) {
    }
    if (aBar != null && aBar.isShowing()) {
      return getActionBarHeightFromTheme();
    }
    else {
      return 0;
    }
  }
}
