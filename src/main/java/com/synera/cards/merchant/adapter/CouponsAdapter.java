/*
 * Fills a coupon list row by row from five parallel string lists that callers assign directly and
 * that are all read at the same position. getCount follows coupon_id alone, so every other list
 * read in getView needs at least as many entries, and a null coupon_id shows an empty list. Each
 * row shows the detail text, a begin to expire range and a cover image fetched by card id and
 * coupon id. Dates are stored as seconds and multiplied by 1000 before formatting, so "90" becomes
 * 90000 ms.
 */
package com.synera.cards.merchant.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.synera.cards.merchant.R;
import com.synera.cards.merchant.helper.CouponHelper;
import com.synera.cards.merchant.util.DateTimeUtils;
import com.synera.cards.merchant.util.ImageDownloader;

import java.util.ArrayList;

/**
 * Rows of the card's coupon catalogue: cover, detail and validity. Dates are unix seconds.
 */
public class CouponsAdapter extends BaseAdapter {
    /**
     * Null until a caller assigns it; its size alone sets the row count.
     */
    public ArrayList<String> coupon_id;
    public ArrayList<String> detail;
    public ArrayList<String> verify_code;
    public ArrayList<String> begin_date;
    public ArrayList<String> expire_date;

    private final Activity mActivity;
    private final int mCardId;
    private final ImageDownloader mImageDownloader;

    public CouponsAdapter(Activity activity, int cardId) {
        mActivity = activity;
        mCardId = cardId;
        mImageDownloader = new ImageDownloader(activity);
    }

    public int getCouponId(int position) {
        // Throws NumberFormatException when the stored id is not a decimal integer.
        return Integer.parseInt(coupon_id.get(position));
    }

    @Override
    public int getCount() {
        return coupon_id == null ? 0 : coupon_id.size();
    }

    @Override
    public Object getItem(int position) {
        return coupon_id.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, and the text fields below are set again on every
        // call.
        if (convertView == null) {
            convertView = mActivity.getLayoutInflater().inflate(R.layout.item_coupon, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_coupon_detail)).setText(detail.get(position));
        ((TextView) convertView.findViewById(R.id.tv_coupon_date)).setText(
                DateTimeUtils.unixTimeToFormattedDate(Long.parseLong(begin_date.get(position)) * 1000L, mActivity)
                        + " - " + DateTimeUtils.unixTimeToFormattedDate(Long.parseLong(expire_date.get(position)) * 1000L, mActivity));
        // The cover is looked up by this adapter's card and the row's parsed coupon id, with the
        // loading drawable given as a placeholder.
        mImageDownloader.loadDrawable(CouponHelper.getCouponURL(mCardId, getCouponId(position)),
                (ImageView) convertView.findViewById(R.id.iv_coupon), R.drawable.cover_loading, 0, 0, false);
        return convertView;
    }
}
