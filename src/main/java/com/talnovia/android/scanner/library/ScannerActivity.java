/*
 * Shows a full-screen camera preview with a ViewfinderView stacked over it, and passes the text of
 * the first barcode it decodes to a subclass through handleDecode. The camera is opened in
 * onResume and released in onPause. The surface callbacks track whether the preview surface
 * exists. startPreview runs from whichever of onResume or surfaceCreated comes second, since a
 * preview needs both an open camera and a live surface. Frames are asked for one at a time, and
 * only a failed decode asks for the next.
 */
package com.talnovia.android.scanner.library;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.List;

/**
 * Scanning screen: the camera preview with the focus band over it, and the app's layout over both.
 * Preview frames are decoded until one holds a barcode, whose text goes to handleDecode.
 */
public abstract class ScannerActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
  /**
   * Non-null only between onResume and onPause; hasTorch and clickFlash read it, so they need the
   * camera open.
   */
  protected Camera camera;

  protected SurfaceHolder surfaceHolder;

  // The preview can only start once the surface exists.
  protected boolean hasSurface;

  /**
   * Called from onPreviewFrame with the decoded text. No further frame is requested after this, so
   * scanning stays stopped until the next onResume re-arms the callback.
   */
  public abstract void handleDecode(String result);

  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    SurfaceView preview = new SurfaceView(this);
    surfaceHolder = preview.getHolder();
    surfaceHolder.addCallback(this);
    // setContentView makes the preview the first child. Views added later with addContentView, the
    // viewfinder here and any addLayout view, draw above it in the order they are added.
    setContentView(preview);
    addContentView(new ViewfinderView(this, null), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
  }

  /**
   * Inflates the app's own layout over the preview and the focus band.
   */
  protected void addLayout(int layoutResID) {
    // Inflating with a null parent drops the root's XML layout params, which is why MATCH_PARENT
    // is passed explicitly.
    addContentView(getLayoutInflater().inflate(layoutResID, null), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
  }

  @Override
  public void onResume() {
    super.onResume();

    // Opens the first back-facing camera.
    camera = Camera.open();
    // A one-shot callback delivers a single frame, so frames never queue up behind a slow decode.
    camera.setOneShotPreviewCallback(this);
    // This branch covers a resume after pause where the surface survived; otherwise surfaceCreated
    // starts the preview later.
    if (hasSurface) {
      startPreview();
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    // Clears every preview callback, including a pending one-shot, before the camera is released.
    camera.setPreviewCallback(null);
    camera.stopPreview();
    camera.release();
    // The null tells surfaceCreated not to start a preview on a released camera.
    camera = null;
  }

  public void surfaceCreated(SurfaceHolder holder) {
    hasSurface = true;
    if (camera != null) {
      startPreview();
    }
  }

  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
  }

  /**
   * Only the flag changes here; stopping the preview is left to onPause.
   */
  public void surfaceDestroyed(SurfaceHolder holder) {
    hasSurface = false;
  }

  private void startPreview() {
    try {
      // If the surface cannot be bound, the IOException is only printed and no preview runs.
      camera.setPreviewDisplay(surfaceHolder);
      camera.startPreview();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Decodes the whole NV21 frame from its luminance plane; without a barcode in it, the next frame
   * is asked for.
   */
  public void onPreviewFrame(byte[] data, Camera camera) {
    // Dimensions come from the current preview size; the luminance plane is the first width*height
    // bytes of the frame, for example 307200 for 640x480.
    Camera.Size size = camera.getParameters().getPreviewSize();
    // The crop is the whole frame, with no horizontal flip.
    PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
    try {
      handleDecode(new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
    }
    catch (ReaderException notFound) {
      // ReaderException also covers checksum and format failures, and each of them re-arms the
      // callback for one more frame.
      camera.setOneShotPreviewCallback(this);
    }
  }

  protected boolean hasTorch() {
    List<String> modes = camera.getParameters().getSupportedFlashModes();
    // getSupportedFlashModes returns null on a camera without flash, which this check treats as
    // having no torch.
    return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
  }

  /**
   * Switches the torch on, or off when it is on.
   */
  public void clickFlash(View view) {
    Camera.Parameters parameters = camera.getParameters();
    // Comparing from the constant keeps a null flash mode from throwing; null, or any mode other
    // than torch, turns the torch on.
    if (Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode())) {
      parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }
    else {
      parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }
    // Parameter changes take effect only once they are written back to the camera.
    camera.setParameters(parameters);
  }

  /**
   * Vibrates for 200 ms.
   */
  protected void vibrate() {
    ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200);
  }
}
