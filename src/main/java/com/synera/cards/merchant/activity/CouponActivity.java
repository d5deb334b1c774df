/*
 * Displays one coupon of one card: its cover image, its HTML detail and a QR code for redemption.
 * The card and coupon ids come from intent extras, and ids below 1 end the activity at once. After
 * a 500 ms delay, a worker thread reads the card's coupons from the GetCouponsTask cache and
 * passes them to updateInfo. updateInfo finds the matching coupon and posts rendering of the
 * detail and QR code to the main thread. The content stays hidden under a progress dialog until
 * the QR code is set. As a TaskCallbacks, task results from onPostExecute go through the same
 * updateInfo path.
 */
package com.synera.cards.merchant.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.synera.cards.merchant.Config;
import com.synera.cards.merchant.R;
import com.synera.cards.merchant.helper.AccountHelper;
import com.synera.cards.merchant.helper.CodeHelper;
import com.synera.cards.merchant.task.GetCouponsTask;
import com.synera.cards.merchant.task.MyAsyncTask;
import com.synera.cards.merchant.util.ImageDownloader;
import com.synera.cards.merchant.util.LogUtils;
import com.synera.cards.merchant.util.QrCodeUtils;

import java.util.ArrayList;

/**
 * Activity แสดงรายละเอียดคูปอง
 * 
 */

public class CouponActivity extends AppCompatActivity implements MyAsyncTask.TaskCallbacks {
    private static final String TAG = LogUtils.makeLogTag(CouponActivity.class);

    private Context mContext;
    private Activity mActivity;

    private ProgressDialog mProgress;

    private ActionBar mActionBar;

    private WebView wvDetail;
    private ImageView ivQrCode;
    private ScrollView svContent;

    /**
     * Both ids are -1 when the extra is missing, and onCreate rejects them.
     */
    private int mCardId;
    private int mCouponId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This setting applies to the whole app, not only to this activity, and forces the light
        // theme.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        Intent i = getIntent();
        mCardId = i.getIntExtra("CARD_ID", -1);
        mCouponId = i.getIntExtra("COUPON_ID", -1);

        // Rejects missing extras (-1) and also 0, so only positive ids proceed.
        if (mCardId < 1 || mCouponId < 1) {
            finish();
        } else {
            mContext = this;
            mActivity = this;
            mActionBar = getSupportActionBar();

            setContentView(R.layout.activity_coupon);
            initView();

            // This Handler is bound to the creating (main) thread's looper, so the cache lookup
            // starts from the main thread 500 ms after creation.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestGetCoupons();
                }
            }, 500);
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.coupon, menu);
        // The home arrow this enables is routed to onBackPressed in onOptionsItemSelected.
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            return true;
        default:
            return super.onOptionsItemSelected(menuItem);
        }
    }
    
    private void initView() {
        svContent = (ScrollView) findViewById(R.id.sv_content);
        // Hidden, not gone, so layout is still measured while loading; hideProgressBar reveals it.
        svContent.setVisibility(View.INVISIBLE);

        // This is an indeterminate dialog, dismissed only by hideProgressBar, which runs only
        // after a matching coupon's QR code is set.
        mProgress = ProgressDialog.show(mContext, null, getResources().getString(R.string.loading), true);

        ImageView ivCouponImage = (ImageView) findViewById(R.id.iv_coupon_image);
        ivQrCode = (ImageView) findViewById(R.id.iv_qr_code);
        wvDetail = (WebView) findViewById(R.id.wv_detail);

        ImageDownloader downloader = new ImageDownloader(mActivity);
        // The image URL is built by filling the card id and then the coupon id into the format;
        // the cover_loading drawable shows until the download finishes.
        String strImgUrl = String.format(Config.IMG_COUPON_URL, mCardId, mCouponId);
        downloader.loadDrawable(strImgUrl, ivCouponImage, mActivity.getResources().getDrawable(R.drawable.cover_loading), 500, 500);

        // Keeps the QR image square by setting its height to its measured width before each draw;
        // returning true lets the draw go ahead. A width of 600 px gives a height of 600 px.
        ivQrCode.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                final int measuredWidth = ivQrCode.getMeasuredWidth();
                ivQrCode.getLayoutParams().height = measuredWidth;
                return true;
            }
        });

        ivCouponImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                Drawable d = mActivity.getResources().getDrawable(R.drawable.cover_loading_1);
                int width = d.getIntrinsicWidth();
                int height = d.getIntrinsicHeight();

                // The height follows the placeholder's aspect ratio. A 400×300 drawable gives a
                // ratio of 0.75, so a measured width of 1080 becomes a height of 810.
                final double aspectRatio = height / (double) width;
                final int measuredWidth = ivCouponImage.getMeasuredWidth();

                ViewGroup.LayoutParams mLayoutParams = ivCouponImage.getLayoutParams();
                mLayoutParams.height = (int) (measuredWidth * aspectRatio);
                return true;
            }
        });
    }
    
    private void requestGetCoupons() {
        Bundle tBundle = new Bundle();
        tBundle.putString("uuid", AccountHelper.getUUID(mContext));
        tBundle.putString("token", AccountHelper.getToken(mContext));
        tBundle.putInt("card_id", this.mCardId);

        LogUtils.LOGD(TAG, "begin get coupons");

        new Thread() {
            @Override
            public void run() {
                // The cast works because mContext is this activity. Only the cached bundle is read
                // here, and updateInfo runs on this worker thread.
                GetCouponsTask mLoadTask = new GetCouponsTask(mContext, (MyAsyncTask.TaskCallbacks) mContext);
                Bundle resultBundle = mLoadTask.getCouponsFromCache(mCardId);

                updateInfo(resultBundle);
            };
        }.start();
    }

    private void updateInfo(final Bundle resultBundle) {
        // Acts only on bundles whose "task" is GET_COUPONS.
        if (resultBundle.getString("task").contentEquals("GET_COUPONS")) {
            
            // These are parallel lists: the same index gives one coupon's id, detail and verify
            // code. With ids ["3","7"] and mCouponId 7, index 1 is used.
            ArrayList<String> couponsIdList = resultBundle.getStringArrayList("data.coupon_id");
            final ArrayList<String> detailList = resultBundle.getStringArrayList("data.detail");
            final ArrayList<String> verifyCodeList = resultBundle.getStringArrayList("data.verify_code");

            for (int i = 0; i < couponsIdList.size(); i++) {
                // Every matching id posts a render, so duplicate ids render in turn and the last
                // one posted shows.
                if (Integer.valueOf(couponsIdList.get(i)) == mCouponId) {
                    final int index = i;

                    // updateInfo may run off the main thread, so view updates are posted to the
                    // main looper.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            setDetail(detailList.get(index));
                            setQrCode(verifyCodeList.get(index));
                        }
                    });
                }
            }
            LogUtils.LOGD(TAG, "finish get coupons");
        }
    }

    private void setQrCode(String verifyCode) {
        // The QR payload combines the card id, coupon id and per-coupon verify code through
        // CodeHelper.
        String qrCodeData = CodeHelper.generateCouponQrCode(mCardId, mCouponId, verifyCode);

        QrCodeUtils.getQrCodeToImageView(qrCodeData, ivQrCode);
        // Dismissal follows the QR code, so a coupon that is not found leaves the dialog up.
        hideProgressBar();
    }

    private void setDetail(String detail) {
        // Newlines become <br /> because Html.fromHtml treats raw newlines as plain whitespace.
        // Linkify then turns URLs, emails, phone numbers and addresses into spans, and toHtml
        // writes them back as anchors.
        detail = detail.replace("\n", "<br />");

        SpannableString detail2 = new SpannableString(Html.fromHtml(detail));
        Linkify.addLinks(detail2, Linkify.ALL);
        detail = Html.toHtml(detail2);

        // The wrapper sets the viewport to device width with zoom off, and caps images and divs at
        // 100% width so wide content fits the screen.
        detail = "<html>" +
                "<head>" +
                "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />" +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no, maximum-scale=1.0 \" />" +
                "<style type=\"text/css\">" +
                    "img{max-width:100% !important;height:auto;}" +
                    "div {max-width:100% !important;}" +
                "</style>" +
                "</head>" +
                "<body>" +
                    "<div style='width:100%;height:auto;'>" + detail + "</div>" +
                "</body>" +
                "</html>";
        // With a null base URL the WebView uses about:blank as the base, so relative links in the
        // detail do not resolve to a server.
        wvDetail.loadDataWithBaseURL(null, detail, "text/html", "UTF-8", null);
        wvDetail.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
    }

    private void hideProgressBar() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                // The isShowing check makes a second call a no-op.
                if(mProgress != null && mProgress.isShowing()){
                    svContent.setVisibility(View.VISIBLE);
                    mProgress.dismiss();
                }
            }
        });
    }

    @Override
    public void onPreExecute() {

    }

    @Override
    public void onProgressUpdate(Bundle progress) {

    }

    @Override
    public void onPostExecute(Bundle result) {
        // Task results take the same path as the cache read, so rendering and matching happen in
        // one place.
        updateInfo(result);
    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onAttatchAgain() {

    }

    @Override
    public void onAllFinished() {

    }
}
