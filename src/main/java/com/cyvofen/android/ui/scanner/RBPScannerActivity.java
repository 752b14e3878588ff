/*
 * Barcode scanner activity that decodes the camera's preview frames. The camera is opened in
 * onResume and released in onPause. The preview starts only once both the camera and the surface
 * exist, whichever arrives second. Each frame goes through decode with the reader's hints, which
 * limit it to EAN-13, EAN-8, UPC-A and UPC-E. The first successful decode sets the result and
 * finishes the activity.
 */
package com.cyvofen.android.ui.scanner;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.cyvofen.android.R;
import com.cyvofen.android.RBPBaseActivity;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Camera preview that decodes EAN/UPC barcodes from the preview frames and returns the first code
 * found as the "ean" extra.
 */
public class RBPScannerActivity extends RBPBaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "RBPScannerActivity";
    private static String EXTRA_EAN = "ean";

    /**
     * One reader is reused for every frame; its hints are set once in onCreate.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private SurfaceHolder surfaceHolder;
    /**
     * Tracks whether the surface exists, since it may be created before or after the camera is
     * opened.
     */
    private boolean hasSurface = false;
    private Camera camera;

    public static Intent createStartActivityIntent(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), RBPScannerActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);

        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E));
        reader.setHints(hints);

        surfaceHolder = ((SurfaceView) findViewById(R.id.previewSurface)).getHolder();
        surfaceHolder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Camera.open throws when the camera is in use or unavailable, and returns null when
            // there is no back-facing camera. Both cases end with camera null.
            camera = Camera.open();
        } catch (RuntimeException e) {
            Log.w(TAG, "onResume", e);
        }
        if (camera == null) {
            // Without a camera the activity closes with no result set.
            finish();
            return;
        }
        // Registered before the preview starts so no frame is missed.
        camera.setPreviewCallback(this);
        if (hasSurface) {
            // If the surface is not ready yet, surfaceCreated starts the preview instead.
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (camera != null) {
            // The callback is cleared before release so no frame arrives for a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            // Nulling the field stops surfaceCreated from starting a preview on a released camera.
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames can still arrive after finish() until onPause removes the callback; this keeps
        // the result from being set twice.
        if (isFinishing()) {
            return;
        }
        // The frame's dimensions come from the current preview size, which decode needs to read
        // the byte array.
        Camera.Size size = camera.getParameters().getPreviewSize();
        String ean = decode(data, size.width, size.height);
        if (ean != null) {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_EAN, ean));
            finish();
        }
    }

    /**
     * Decodes an NV21 frame; null when it holds no EAN/UPC code.
     */
    private String decode(byte[] data, int width, int height) {
        // The whole frame is used as the crop, with no horizontal flip; only the leading luminance
        // plane of the NV21 data is read.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            // decodeWithState keeps the hints set in onCreate instead of taking new ones per call.
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            // A frame with no readable code is normal and simply yields null.
            return null;
        } finally {
            // Resets the reader after every attempt, successful or not, so state does not carry
            // into the next frame.
            reader.reset();
        }
    }

    private void startPreview() {
        try {
            // A failed display binding is only logged; startPreview is still called.
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            Log.w(TAG, "startPreview", e);
        }
        camera.startPreview();
    }
}
