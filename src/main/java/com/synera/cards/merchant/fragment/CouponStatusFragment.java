/*
 * Shows the state of one coupon: a status line with an optional serial number, a timestamp, an
 * image fetched from a URL built from card and coupon ids, HTML detail in a WebView, and a use
 * button. Every setter except setImageGray only acts while the fragment is added. setDetail also
 * stores the raw HTML so that it can be sent on later. setUsable either wires the button to a
 * confirmation dialog or grays the image and hides the button. The dialog's positive button passes
 * the remark text, the stored detail and the current image drawable to the hosting
 * CustomerActivity.
 */
package com.synera.cards.merchant.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.synera.cards.merchant.Config;
import com.synera.cards.merchant.R;
import com.synera.cards.merchant.activity.CustomerActivity;
import com.synera.cards.merchant.util.DateTimeUtils;
import com.synera.cards.merchant.util.ImageDownloader;

public class CouponStatusFragment extends Fragment {
    TextView tvTime;
    TextView tvStatus;
    View mView;
    WebView wbDetail;

    Button btUseCoupon;
    ImageView ivCouponImage;

    EditText remark_text;
    Context mContext;

    // Grayscale matrix applied to the coupon image when it can't be used
    float[] colorMatrix = {0.3f, 0.3f, 0.33f, 0, 0, 0.3f, 0.3f, 0.33f, 0, 0, 0.3f, 0.3f, 0.33f, 0, 0, 0, 0, 0, 1, 0};
    /**
     * Shared by setUsable and setImageGray so that both dim the image the same way.
     */
    private ColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_coupon_status, container, false);
        initView(view);
        mView = view;
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        // The context is kept as the activity itself. It is used for date formatting, image
        // loading and the dialog, and it is cast to CustomerActivity when a coupon is used.
        mContext = activity;
        super.onAttach(activity);
    }

    private void initView(View v) {
        ivCouponImage = (ImageView) v.findViewById(R.id.iv_coupon_image);
        wbDetail = (WebView) v.findViewById(R.id.wv_detail);
        btUseCoupon = (Button) v.findViewById(R.id.bt_use_coupon);
        tvStatus = (TextView) v.findViewById(R.id.tv_status);
        tvTime = (TextView) v.findViewById(R.id.tv_time);
        remark_text = (EditText) v.findViewById(R.id.et_input_coupon_private);
    }

    public void setTime(long timestamp) {
        if (isAdded()){
            // A zero or negative timestamp hides the time view instead of showing a formatted
            // date.
            if (timestamp > 0) {
                tvTime.setText(DateTimeUtils.unixTimeToFormattedTime(timestamp, mContext));
                tvTime.setVisibility(View.VISIBLE);
            } else {
                tvTime.setVisibility(View.GONE);
            }
        }
    }

    public void setStatus(String msg) {
        setStatus(msg, null);
    }

    public void setStatus(String msg, String serialNo) {
        if (isAdded()) {
            // An empty msg hides the status view; msg itself must not be null, since length() is
            // called on it.
            if (msg.length() > 0) {
                // The serial is parsed as an int and zero-padded to eight digits after a C on a
                // new line, so "Used" with "42" gives "Used\nC00000042". A serial that is not
                // numeric throws NumberFormatException.
                String status = serialNo != null ? String.format("%s\nC%08d", msg, Integer.parseInt(serialNo)) : msg;
                tvStatus.setText(status);
                tvStatus.setVisibility(View.VISIBLE);
            } else {
                tvStatus.setVisibility(View.GONE);
            }
        }
    }

    public void setImage(int cardId, int couponId) {
        if (isAdded()) {
            ImageDownloader dl = new ImageDownloader(mContext);
            // The format fills Config.IMG_COUPON_URL with cardId first and couponId second, and
            // the cover_loading drawable is shown until the download finishes.
            dl.loadDrawable(String.format(Config.IMG_COUPON_URL, cardId, couponId), ivCouponImage,
                    mContext.getResources().getDrawable(R.drawable.cover_loading), 500, 500);
        }
    }

    private String detail;

    public void setDetail(String html) {
        // Stored before the isAdded check, so onPositive can still send the detail even when
        // rendering was skipped.
        detail = html;
        if (isAdded()) {
            // Html.fromHtml treats plain newlines as whitespace, so they are turned into explicit
            // breaks first.
            html = html.replace("\n", "<br />");
            Spanned spanned = Html.fromHtml(html);
            SpannableString linkable = new SpannableString(spanned);
            // Linkify adds link spans for bare URLs, emails and numbers, and Html.toHtml below
            // writes them back out as anchors.
            Linkify.addLinks(linkable, Linkify.ALL);
            String data = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no, maximum-scale=1.0 \" /><style type=\"text/css\">a{color:#141414;}img{max-width:100% !important;height:auto;}body{padding:2em;font-size:0.95em;line-height:1.4em;margin:0;padding:0;border:0;word-wrap: break-word;background:transparent;color:#141414;padding-left:5px;padding-right:5px;display:block;}div {max-width:100% !important;}</style></head><body><div style='width:100%;height:auto;'>" + Html.toHtml(linkable) + "</div></body></html>";
            wbDetail.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
            // Makes the WebView transparent, matching the transparent body background in the
            // inline CSS.
            wbDetail.setBackgroundColor(0);
            wbDetail.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    public void setUsable(boolean usable) {
        if (isAdded()) {
            if (usable) {
                btUseCoupon.setVisibility(View.VISIBLE);
                // setOnClickListener replaces any earlier listener, so calling setUsable
                // repeatedly does not stack dialogs.
                btUseCoupon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MaterialDialog.Builder builder = new MaterialDialog.Builder(mContext);
                        builder.content(getResources().getString(R.string.confirm_use_coupon));
                        builder.positiveText(getResources().getString(R.string.use_coupon));
                        builder.positiveColor(getResources().getColor(R.color.tx_pink));
                        builder.negativeText(getResources().getString(R.string.cancel));
                        builder.negativeColor(getResources().getColor(R.color.tx_gray));
                        builder.callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                ((CustomerActivity) mContext).requestUseCustomerCoupons(remark_text.getText().toString(), detail, ivCouponImage.getDrawable());
                                super.onPositive(dialog);
                            }
                        });
                        builder.show();
                    }
                });
                // A transparent color tint leaves the image unchanged and replaces any gray filter
                // set before.
                ivCouponImage.setColorFilter(0);
            } else {
                ivCouponImage.setColorFilter(colorFilter);
                btUseCoupon.setVisibility(View.GONE);
                btUseCoupon.setOnClickListener(null);
            }
        }
    }

    /**
     * Unlike the other setters there is no isAdded check, so this needs the view created first or
     * ivCouponImage is still null.
     */
    public void setImageGray(boolean enable) {
        if (enable) {
            ivCouponImage.setColorFilter(colorFilter);
        } else {
            ivCouponImage.setColorFilter(0);
        }
    }
}
