/*
 * Collects two identifiers for a plastic card and posts them to the member-registration endpoint,
 * along with the merchant's login and the current card id. Each scan button starts a scanner
 * screen for a result, and onActivityResult writes the returned "result" extra into the matching
 * field. register builds a Retrofit client on Config.API_URL and sends whatever the fields hold
 * when it is tapped. Every reply's message is toasted, and a reply with code 200 also clears both
 * fields so the next card starts empty.
 */
package com.synera.cards.merchant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.synera.cards.merchant.Config;
import com.synera.cards.merchant.R;
import com.synera.cards.merchant.api.LoginInterface;
import com.synera.cards.merchant.helper.AccountHelper;
import com.synera.cards.merchant.helper.CardHelper;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Registers a new plastic card for the current card: its NFC id, read by NFCScanActivity, and its
 * barcode, typed or scanned.
 */
public class AddPlasticActivity extends AppCompatActivity {
    /**
     * Request codes that let onActivityResult tell which scanner returned; they only need to
     * differ from each other within this activity.
     */
    private static final int REQUEST_NFC = 1150;
    private static final int REQUEST_BARCODE = 1151;
    private TextView tvNfc;
    private EditText etBarcode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets day mode before the layout is inflated, so the views are built with the light
        // resources.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        setContentView(R.layout.activity_add_plastic);
        tvNfc = (TextView) findViewById(R.id.tv_plastic_nfc);
        etBarcode = (EditText) findViewById(R.id.et_plastic_barcode);
        findViewById(R.id.bt_plastic_nfc).setOnClickListener(v ->
                startActivityForResult(new Intent(this, NFCScanActivity.class), REQUEST_NFC));
        findViewById(R.id.bt_plastic_barcode).setOnClickListener(v ->
                startActivityForResult(new Intent(this, QrScannerActivity.class), REQUEST_BARCODE));
        findViewById(R.id.bt_plastic_register).setOnClickListener(v -> register());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan, or one that returns no data, leaves both fields as they were.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == REQUEST_NFC) {
                tvNfc.setText(data.getStringExtra("result"));
            } else if (requestCode == REQUEST_BARCODE) {
                etBarcode.setText(data.getStringExtra("result"));
            }
        }
    }

    /**
     * A new Retrofit client is built on each tap. The RxJava adapter lets register return an
     * Observable, and Gson maps the JSON reply to the response object.
     */
    private void register() {
        Retrofit retrofit = new Retrofit.Builder()
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(Config.API_URL)
                .build();
        // The fields are read at tap time, so empty fields are sent as empty strings. The call
        // runs on a new thread, and its result comes back on the main thread because the toast and
        // setText touch views.
        retrofit.create(LoginInterface.class)
                .register(AccountHelper.getUUID(this), AccountHelper.getToken(this), tvNfc.getText().toString(),
                        etBarcode.getText().toString(), String.valueOf(CardHelper.getCurrentCardId(this)))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    Toast.makeText(this, response.getMsg(), Toast.LENGTH_SHORT).show();
                    // Only code 200 clears the fields; any other code keeps the input so the user
                    // can correct it and retry.
                    if (response.getCode() == 200) {
                        tvNfc.setText("");
                        etBarcode.setText("");
                    }
                }, error -> Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show());
    }
}
