/*
 * Chains a barcode detector, a MultiProcessor that builds trackers from BarcodeTrackerFactory, and
 * a CameraSource drawing into the preview surface. The camera starts when the surface exists,
 * either at once or after the user grants the camera permission. It stops when the surface goes
 * and is released in onDestroy. Detections arrive through onScanQR on the detector's thread and
 * are moved to the UI thread. There the first code becomes the "result" extra and the screen
 * finishes.
 */
package com.synera.cards.merchant.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.synera.cards.merchant.R;
import com.synera.cards.merchant.util.BarcodeGraphicTracker;
import com.synera.cards.merchant.util.BarcodeTrackerFactory;

/**
 * The camera scanner: the camera preview feeds a barcode detector whose trackers report each new
 * code; the first one is returned as extra "result".
 */
public class QrScannerActivity extends AppCompatActivity implements BarcodeGraphicTracker.OnQRScanedListener {
    /**
     * Matched in onRequestPermissionsResult to tell this request apart from others.
     */
    private static final int REQUEST_CAMERA = 121;
    private CameraSource mCameraSource;
    private SurfaceView mPreview;
    /**
     * Read and written only on the UI thread, so the first queued detection wins and later ones
     * neither overwrite the result nor call finish again.
     */
    private boolean isScanned = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forces the light theme for the app before the layout is inflated.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        setContentView(R.layout.activity_qr_scanner);
        BarcodeDetector detector = new BarcodeDetector.Builder(this).build();
        // The factory receives this activity as its OnQRScanedListener, and the MultiProcessor
        // creates a tracker per barcode the detector sees.
        detector.setProcessor(new MultiProcessor.Builder<>(new BarcodeTrackerFactory(this)).build());
        mCameraSource = new CameraSource.Builder(this, detector).setAutoFocusEnabled(true).build();
        mPreview = (SurfaceView) findViewById(R.id.preview);
        mPreview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The camera needs the surface holder, so starting waits for surfaceCreated.
                // Returning to the screen recreates the surface and goes through this check again.
                if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    startCamera();
                } else {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Stops the preview when the surface goes away but keeps the source, so
                // surfaceCreated can start it again.
                mCameraSource.stop();
            }
        });
    }

    @SuppressWarnings("MissingPermission")
    private void startCamera() {
        // Any failure to start is only printed. The screen then stays open with no preview and no
        // scans.
        try {
            mCameraSource.start(mPreview.getHolder());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts only on an explicit grant. A denial or an empty result leaves the screen open
        // without a camera.
        if (requestCode == REQUEST_CAMERA && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        }
    }

    // Called from the detector's thread
    @Override
    public void onScanQR(final String barcode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isScanned) {
                    isScanned = true;
                    setResult(RESULT_OK, new Intent().putExtra("result", barcode));
                    finish();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the camera source built in onCreate, which cannot be started again after this.
        mCameraSource.release();
    }
}
