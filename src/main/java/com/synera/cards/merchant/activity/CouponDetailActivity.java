/*
 * Shows one coupon handed over by the launching screen and lets the user redeem it. onCreate reads
 * the extras, fills the views, and then decides whether the use button gets a click listener, is
 * grayed out or is hidden. That choice depends on the filter, the begin and expiry timestamps and
 * the live-begin value. A click runs useCoupon, which sends the coupon, card and account
 * identifiers to the server asynchronously. Either outcome ends in showDiaLogPrompt, whose OK
 * button closes the activity. mProgressDialog is shared by showProgress and both request
 * callbacks, which dismiss and clear it.
 */
package com.synera.cards.merchant.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.refactor.lib.colordialog.PromptDialog;

import com.synera.cards.merchant.BuildConfig;
import com.synera.cards.merchant.Host;
import com.synera.cards.merchant.R;
import com.synera.cards.merchant.api.ApiCouponInterface;
import com.synera.cards.merchant.helper.AccountHelper;
import com.synera.cards.merchant.helper.CardHelper;
import com.synera.cards.merchant.model.CouponResponse;
import com.synera.cards.merchant.model.Response;
import com.synera.cards.merchant.util.DateTimeUtils;
import com.synera.cards.merchant.util.ImageDownloader;

import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class CouponDetailActivity extends AppCompatActivity {
    TextView tvDetailCoupon, tv_begin_date, tv_expiration_date, tv_available, tv_total_coupon, tv_usedate;
    ImageView img_coupon;
    Button bt_use_coupon;
    Context mContext;
    ProgressDialog mProgressDialog;
    /**
     * Taken from the first element of the "coupon" parcelable list extra; every view and the
     * request identifier are derived from it.
     */
    CouponResponse.Coupon coupon;
    LinearLayout item_feed_button_live;
    private ImageDownloader im;


    /**
     * Read from the intent and passed unchanged as the last argument of the use request.
     */
    String cuid;
    /**
     * Status code from the launching screen; "I" switches the screen to the grayed-out, unusable
     * state, and it must be present because onCreate calls equals on it.
     */
    String filter;
    /**
     * Identifier sent to the server: the coupon's source id when it has one, otherwise its own
     * coupon id.
     */
    String couponID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_detail);
        mContext = this;
        if (im == null)
            im= new ImageDownloader(this);
        cuid = getIntent().getStringExtra("cuid");
        filter = getIntent().getStringExtra("filter");
        // Only the first element is used, so the extra must hold at least one coupon or get(0)
        // throws.
        ArrayList coupons = getIntent().getParcelableArrayListExtra("coupon");
        coupon = (CouponResponse.Coupon) coupons.get(0);
        if (coupon.getSource_id() != null) {
            couponID = coupon.getSource_id();
        } else {
            couponID = coupon.getCoupon_id();
        }
        bt_use_coupon = findViewById(R.id.bt_use_coupon);
        img_coupon = findViewById(R.id.img_coupon);
        tvDetailCoupon = findViewById(R.id.tv_detail_coupon);
        tv_begin_date = findViewById(R.id.tv_begin_date);
        tv_expiration_date = findViewById(R.id.tv_expiration_date);
        tv_available = findViewById(R.id.tv_available);
        tv_total_coupon = findViewById(R.id.tv_total);
        item_feed_button_live = (LinearLayout) findViewById(R.id.item_feed_button_live);
        tv_usedate = findViewById(R.id.useable_day);
        tvDetailCoupon.setText(coupon.getDetail());
        // Begin and expiry arrive as strings of Unix seconds; multiplying by 1000 gives the
        // milliseconds that the formatter and the time check below use, e.g. "120" becomes 120000.
        tv_begin_date.setText(DateTimeUtils.unixTimeToFormattedDateTime(Long.parseLong(coupon.getBegin_date()) *1000L, this)); //time stamp start
        tv_expiration_date.setText(DateTimeUtils.unixTimeToFormattedDateTime(Long.parseLong(coupon.getExpired()) *1000L, this)); //time stamp stop
        tv_available.setText(coupon.getAvailable_count());
        tv_total_coupon.setText(coupon.getTotal_count());
        im.loadDrawable(coupon.getImage(), img_coupon, R.drawable.card_loading,0,0, false);
        if (filter.equals("I")) {// inactive coupon: cannot be used, image is grayed out
            bt_use_coupon.setClickable(false);
            bt_use_coupon.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);

            // Saturation 0 renders the coupon image in grayscale, and an alpha of 128 out of 255
            // draws it at about half opacity.
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);

            // Inside this block, this local color filter hides the String field of the same name.
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            img_coupon.setColorFilter(filter);
            img_coupon.setImageAlpha(128);
        } else {
            // An active coupon is usable only strictly between its begin and expiry instants; at
            // exactly either instant the else branch grays the button out.
            if (System.currentTimeMillis() > (Long.parseLong(coupon.getBegin_date()) *1000L) && System.currentTimeMillis() < (Long.parseLong(coupon.getExpired()) *1000L)) {
                // A live-begin value of "-1" or "0" hides the live panel and wires the button to
                // useCoupon; any other value shows the live panel and hides the button instead.
                if (coupon.getLive_begin().equals("-1") || coupon.getLive_begin().equals("0")) {
                    item_feed_button_live.setVisibility(View.GONE);
                    bt_use_coupon.setOnClickListener(view -> {
                        useCoupon();
                    });
                } else {
                    item_feed_button_live.setVisibility(View.VISIBLE);
                    bt_use_coupon.setVisibility(View.GONE);
                }
            } else {
                // No listener is attached on this path, so the grayed button does nothing when
                // tapped.
                bt_use_coupon.setClickable(false);
                bt_use_coupon.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
            }
        }
        // getUseDate is a weekday bit mask, turned into text by intToDate.
        tv_usedate.setText(intToDate(coupon.getUseDate()));
    }

    /**
     * Opens an indeterminate dialog with no title and keeps it in mProgressDialog so the request
     * callbacks can dismiss it.
     */
    private void showProgress() {
        mProgressDialog = ProgressDialog.show(mContext, null,
                getResources().getString(R.string.loading), true);
    }

    private void useCoupon() {
        // The button is disabled before the request so a second tap cannot send another one. It is
        // never re-enabled, because every outcome shows a prompt whose OK button finishes the
        // activity.
        if (bt_use_coupon != null && bt_use_coupon.isClickable()) {
            bt_use_coupon.setEnabled(false);
            showProgress();
        }
        // A new client is built on every use. Requests carry the session token, so full request
        // and response bodies are logged only in debug builds.
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        if (BuildConfig.DEBUG) {
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        }
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.addInterceptor(logging);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Host.SERVER_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient.build())
                .build();

        ApiCouponInterface apiService = retrofit.create(ApiCouponInterface.class);
        // Arguments in order: session token, device UUID, current card id converted to a string,
        // the chosen coupon id and cuid.
        Call<Response> call = apiService.useCoupon(
                AccountHelper.getToken(mContext),
                AccountHelper.getUUID(mContext),
                CardHelper.getCurrentCardId(mContext) + "",
                couponID,
                cuid
        );

        call.enqueue(new Callback<Response>() {
            @Override
            public void onResponse(Call<Response> call, retrofit2.Response<Response> response) {
                Response body = response.body();
                // Success needs both a parsed body and an application code of 200 inside it. An
                // HTTP success with any other code, or an empty body, is shown as a failure with
                // the body's message when there is one.
                if (body != null && body.getCode() == 200) {
                    Log.d("Success", "apiService.useCoupon " + response.message());
                    showDiaLogPrompt(mContext.getString(R.string.use_coupon_success), "", 3);
                } else {
                    showDiaLogPrompt(CouponDetailActivity.this.getString(R.string.failure), body != null ? body.getMsg() : "", 2);
                }

                // Clearing the field after dismissing records that no progress dialog is open.
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }


            @Override
            public void onFailure(Call<Response> call, Throwable t) {
                // Transport errors land here; only the throwable's message is logged and the user
                // sees the generic failure title.
                showDiaLogPrompt(CouponDetailActivity.this.getString(R.string.failure), "", 2);
                Log.d("Fail", "apiService.useCoupon " + t.getMessage());
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }


        });
    }

    /**
     * Builds a prompt that cannot be cancelled, so OK is the only way out; OK dismisses it and
     * finishes this activity. type goes straight to setDialogType, and this class passes 3 after a
     * successful use and 2 after a failure.
     */
    public void showDiaLogPrompt(String title, String context, int type) {
        PromptDialog dialog = new PromptDialog(mContext);
        dialog.setDialogType(type)
                .setAnimationEnable(true)
                .setTitleText(title)
                .setContentText(context);
        dialog.setCancelable(false);
        dialog.setPositiveListener(getString(R.string.ok), new PromptDialog.OnPositiveListener() {
            @Override
            public void onClick(PromptDialog dialog) {
                dialog.dismiss();
                CouponDetailActivity.this.finish();
            }
        }).show();
    }


  @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Enables the up arrow, whose press is routed through onSupportNavigateUp to the normal
        // back handling.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
    // Turns a weekday bit mask (bit 0 = Monday ... bit 6 = Sunday) into readable text
    private String intToDate(int date) {

        String strCard = "";
        // Three masks get a single label: 127 (all seven bits) is every day, 96 (bits 5 and 6) is
        // the weekend, and 31 (bits 0 to 4) is the working week.
        if (date == 127) {
            strCard = getString(R.string.date_everyday);
        } else if (date == 96) {
            strCard = getString(R.string.date_weekend);
        } else if (date == 31) {
            strCard = getString(R.string.date_weekday);
        } else {
            // Any other mask joins the matching day names in Monday-to-Sunday order with no
            // separator. For example, 5 (bits 0 and 2) yields Monday's string followed by
            // Wednesday's, and 0 yields an empty string.
            if ((date & 1) == 1) {
                strCard = strCard + getString(R.string.days_mon);
            }

            if ((date & 2) == 2) {
                strCard = strCard + getString(R.string.days_tue);
            }

            if ((date & 4) == 4) {
                strCard = strCard + getString(R.string.days_wed);
            }

            if ((date & 8) == 8) {
                strCard = strCard + getString(R.string.days_thu);
            }

            if ((date & 16) == 16) {
                strCard = strCard + getString(R.string.days_fri);
            }

            if ((date & 32) == 32) {
                strCard = strCard + getString(R.string.days_sat);
            }

            if ((date & 64) == 64) {
                strCard = strCard + getString(R.string.days_sun);
            }
        }
        return strCard;
    }

}
