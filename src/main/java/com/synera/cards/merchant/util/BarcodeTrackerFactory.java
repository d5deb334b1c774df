package com.synera.cards.merchant.util;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Factory for creating a tracker for a new barcode.  The multi-processor uses this factory
 * to create barcode trackers as needed -- one for each barcode.
 */
public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
    private BarcodeGraphicTracker.OnQRScanedListener mCallback;

    public BarcodeTrackerFactory(BarcodeGraphicTracker.OnQRScanedListener mCallback) {
        this.mCallback = mCallback;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        // Each new barcode gets its own tracker, but all trackers share one listener, which
        // receives values from every barcode in view.
        return new BarcodeGraphicTracker(mCallback);
    }
}
