package com.synera.cards.merchant.util;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/** 
 *  Tracker for a detected barcode. Reports the value of each newly detected
 *  barcode to the given listener.
 */
public class BarcodeGraphicTracker  extends Tracker<Barcode> {
    /**
     * Never null-checked: onNewItem calls it directly, so a null callback fails on the first
     * detection.
     */
    OnQRScanedListener mCallback;

    public BarcodeGraphicTracker(OnQRScanedListener callback) {
        mCallback = callback;
    }
    
    public interface OnQRScanedListener {
        public void onScanQR(String barcode);
    }

    /**
     * Passes the value of the newly detected barcode to the listener.
     */
    @Override
    public void onNewItem(int id, Barcode item) {
        // Fires once per tracked barcode, when it first appears. Later updates to the same barcode
        // report nothing.
        mCallback.onScanQR(item.displayValue);
    }

    @Override
    public void onUpdate(Detector.Detections<Barcode> detectionResults, Barcode item) {

    }

    @Override
    public void onMissing(Detector.Detections<Barcode> detectionResults) {
    }

    @Override
    public void onDone() {
    }
}
