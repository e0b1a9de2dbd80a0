// Stand-in for the scanner library com.yzq.zxinglibrary, which is not served.
// A bare QR/barcode scanner: camera preview (android.hardware.Camera) in a
// SurfaceView; preview frames are taken one at a time (one-shot preview callback,
// re-armed after each miss) and decoded synchronously with zxing core.
// Result: RESULT_OK with the "codedContent" extra; Back gives RESULT_CANCELED.
package com.yzq.zxinglibrary.android;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

public class CaptureActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {

    private SurfaceHolder holder;
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Unlike the library's CaptureActivity, which takes its scan options from the zxingConfig
        // extra, this stub never reads the intent, so a config's beep or shake setting has no
        // effect.
        super.onCreate(savedInstanceState);
        SurfaceView view = new SurfaceView(this);
        view.getHolder().addCallback(this);
        setContentView(view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) { // no back camera, or it is not available to us
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        if (holder != null) {
            try {
                camera.setPreviewDisplay(holder);
            } catch (IOException ignored) {
            }
        }
        camera.setOneShotPreviewCallback(this);
        camera.startPreview();
    }

    @Override
    protected void onPause() {
        releaseCamera();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (camera == null || isFinishing()) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        String text = decode(data, size.width, size.height);
        if (text == null) {
            camera.setOneShotPreviewCallback(this); // ask for the next frame
            return;
        }
        releaseCamera();
        setResult(RESULT_OK, new Intent().putExtra("codedContent", text));
        finish();
    }

    /**
     * Decodes one NV21 (YUV420sp) frame of the given size; only its Y plane is read.
     * Returns the code's text, or null when the frame holds no readable code.
     */
    static String decode(byte[] nv21, int width, int height) {
        PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false);
        try {
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (NotFoundException e) {
            return null;
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        holder = surfaceHolder;
        if (camera != null) {
            try {
                camera.setPreviewDisplay(surfaceHolder); // allowed once after startPreview()
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        holder = null;
    }
}
