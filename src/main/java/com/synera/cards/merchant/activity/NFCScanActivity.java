/*
 * Waits for a contactless tag and returns its identifier to the caller. When the device has an NFC
 * adapter, onResume turns on foreground dispatch and reader mode. onTagDiscovered passes the id
 * bytes through HomeActivity.bytesToHex, puts the text under the "result" extra with RESULT_OK and
 * finishes. The cancel button finishes without setting a result, so the caller gets
 * RESULT_CANCELED; without NFC hardware that button is the only way out.
 */
package com.synera.cards.merchant.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;

import com.synera.cards.merchant.R;

public class NFCScanActivity extends Activity
        implements NfcAdapter.ReaderCallback {
    private NfcAdapter mNfcAdapter;

    private void initNFC() {
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (mNfcAdapter != null) {
            Log.d("mymy nfc", "enable");
        } else
            Log.d("mymy nfc", "disable");
    }

    private boolean isSupportNFC() {
        return mNfcAdapter != null;
    }

    public void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        // SINGLE_TOP makes a dispatched tag go to the running instance instead of starting a new
        // one.
        final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, 0);

        IntentFilter[] filters = new IntentFilter[1];

        filters[0] = new IntentFilter();
        filters[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        filters[0].addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filters[0].addDataType(HomeActivity.MIME_ANY_TYPE);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException("Check your mime type.");
        }

        // Null filters and tech lists make foreground dispatch take every tag while this activity
        // is in front.
        adapter.enableForegroundDispatch(activity, pendingIntent, null, null);
        // Reader mode for NFC-A, NFC-B and NFC-F sends discovered tags to onTagDiscovered.
        adapter.enableReaderMode(activity, this, NfcAdapter.FLAG_READER_NFC_A |
                NfcAdapter.FLAG_READER_NFC_B |
                NfcAdapter.FLAG_READER_NFC_F, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        setContentView(R.layout.activity_nfcscan);

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        initNFC();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isSupportNFC())
            setupForegroundDispatch(this, mNfcAdapter);
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        byte[] ids = tag.getId();
        String rawMessage = HomeActivity.bytesToHex(ids);

        Intent mIntent = new Intent();
        mIntent.putExtra("result", rawMessage);
        setResult(RESULT_OK, mIntent);
        finish();
    }
}
