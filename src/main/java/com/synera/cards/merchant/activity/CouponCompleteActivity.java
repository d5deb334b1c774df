/*
 * Shows the receipt for a redeemed coupon. The image, username, date-time, transaction id and
 * detail all come from extras on the launching intent, and the back button finishes the screen.
 * Views are bound first, then filled from the extras, then given their listener. Creating it also
 * sets the static flag CustomerActivity.isNeedRefresh to true.
 */
package com.synera.cards.merchant.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.synera.cards.merchant.R;
import com.synera.cards.merchant.util.LogUtils;

/**
 * Activity แสดงรายละเอียดคูปอง (หลังจากรับคูปอง)
 * 
 */

@SuppressWarnings("deprecation")
public class CouponCompleteActivity extends Activity {
    private static final String TAG = LogUtils.makeLogTag(CouponCompleteActivity.class);

    /**
     * These are the extra keys callers put on the launching intent. setDetail reads the bitmap,
     * username, date-time, transaction id and detail keys.
     */
    public static String EXTRA_IS_SUCCESS = "IS_SUCCESS";
    public static String EXTRA_USERNAME = "USERNAME";
    public static String EXTRA_DATE_TIME = "DATE_TIME";
    public static String EXTRA_COUPON_ID = "COUPON_ID";
    public static String EXTRA_CARD_ID = "CARD_ID";
    public static String EXTRA_TRANSACTION_ID = "TRANSACTION_ID";
    public static String EXTRA_COUPON_DETAIL = "COUPON_DETAIL";
    /**
     * The coupon image travels as an encoded byte array and is decoded with BitmapFactory.
     */
    public static String EXTRA_BITMAP_COUPON = "BITMAP_COUPON";

    private Context mContext;

    private ImageView ivCouponImage;
    private TextView tvUsername;
    private TextView tvDateTime;
    private TextView tvTransactionId;
    private TextView tvDetail;
    private Button btBack;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is an app-wide setting that forces the light theme.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        setContentView(R.layout.activity_coupon_complete);

        mContext = this;

        initView();
        setDetail();
        initListener();

        // The flag is set on every creation, whatever the extras contain.
        CustomerActivity.isNeedRefresh = true;
    }

    private void initView() {
        ivCouponImage = (ImageView) findViewById(R.id.img_coupon);
        tvUsername = (TextView) findViewById(R.id.tv_username);
        tvDateTime = (TextView) findViewById(R.id.tv_date_time);
        tvTransactionId = (TextView) findViewById(R.id.tv_transaction_id);
        tvDetail = (TextView) findViewById(R.id.tv_detail);
        btBack = (Button) findViewById(R.id.bt_back);
    }

    private void setDetail() {
        Intent i = getIntent();
        byte[] byteArray = i.getByteArrayExtra(EXTRA_BITMAP_COUPON);
        // The bitmap extra is required, because a null array fails on .length. Bytes that cannot
        // be decoded yield a null bitmap, which leaves the image empty.
        Bitmap bmpCoupon = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

        // Missing string extras come back null, and TextView shows null as empty text.
        String username = i.getStringExtra(EXTRA_USERNAME);
        String dateTime = i.getStringExtra(EXTRA_DATE_TIME);
        String transactionId = i.getStringExtra(EXTRA_TRANSACTION_ID);
        String detail = i.getStringExtra(EXTRA_COUPON_DETAIL);
        
        ivCouponImage.setImageBitmap(bmpCoupon);
        tvUsername.setText(username);
        tvDateTime.setText(dateTime);
        tvTransactionId.setText(transactionId);
        tvDetail.setText(detail);
    }

    private void initListener() {
        btBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Finishing returns to whichever screen launched this one.
                finish();
            }
        });
    }
}
