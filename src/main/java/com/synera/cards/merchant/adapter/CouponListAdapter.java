/*
 * Shows a paged list of one member's coupons, compared by Coupon.DIFF_CALLBACK. Each row shows the
 * text, begin-to-expiry dates, the available-over-total count and an image. A tap starts
 * CouponDetailActivity with the member id, the adapter's filter, and a one-element list holding
 * that coupon.
 */
package com.synera.cards.merchant.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.synera.cards.merchant.R;
import com.synera.cards.merchant.activity.CouponDetailActivity;
import com.synera.cards.merchant.model.CouponResponse;
import com.synera.cards.merchant.util.DateTimeUtils;
import com.synera.cards.merchant.util.ImageDownloader;

import java.util.ArrayList;

/**
 * Paged rows of a member's coupons. A row opens CouponDetailActivity for that coupon.
 */
public class CouponListAdapter extends PagedListAdapter<CouponResponse.Coupon, CouponListAdapter.CouponHolder> {
    private final Context mContext;
    /**
     * Stored only to be passed unchanged to the detail screen under "filter".
     */
    private final String mFilter;
    /**
     * Stored only to be passed unchanged to the detail screen under "cuid".
     */
    private final String mMemberId;
    private final ImageDownloader mImageDownloader;

    public CouponListAdapter(Context context, String filter, String memberId) {
        // The callback decides which rows change when a new paged list is submitted, so only those
        // are rebound.
        super(CouponResponse.Coupon.DIFF_CALLBACK);
        mContext = context;
        mFilter = filter;
        mMemberId = memberId;
        mImageDownloader = new ImageDownloader(context);
    }

    @NonNull
    @Override
    public CouponHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CouponHolder(LayoutInflater.from(mContext).inflate(R.layout.item_coupon_list, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CouponHolder holder, int position) {
        final CouponResponse.Coupon coupon = getItem(position);
        // A paged list can return null for a position not yet loaded; binding is skipped until the
        // adapter rebinds that row with data.
        if (coupon == null) {
            return;
        }
        holder.detail.setText(coupon.getDetail());
        // Both dates are unix seconds held as strings, multiplied by 1000 for milliseconds; a
        // non-numeric value throws NumberFormatException.
        holder.expired.setText(DateTimeUtils.unixTimeToFormattedDate(Long.parseLong(coupon.getBegin_date()) * 1000L, mContext)
                + " - " + DateTimeUtils.unixTimeToFormattedDate(Long.parseLong(coupon.getExpired()) * 1000L, mContext));
        // Shows remaining over total, e.g. 3 available of 10 reads "3/10".
        holder.count.setText(coupon.getAvailable_count() + "/" + coupon.getTotal_count());
        mImageDownloader.loadDrawable(coupon.getImage(), holder.image, R.drawable.cover_loading, 0, 0, false);
        // Replaced on every bind and capturing this position's coupon, so a recycled holder opens
        // the coupon it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The detail screen reads a list under "coupon", so the single coupon is wrapped
                // in one; it must be Parcelable to travel in the intent.
                ArrayList<CouponResponse.Coupon> selected = new ArrayList<>();
                selected.add(coupon);
                Intent intent = new Intent(mContext, CouponDetailActivity.class);
                intent.putExtra("cuid", mMemberId);
                intent.putExtra("filter", mFilter);
                intent.putParcelableArrayListExtra("coupon", selected);
                mContext.startActivity(intent);
            }
        });
    }

    /**
     * Looks up the four views once per inflated row, so binding does no findViewById calls.
     */
    static class CouponHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView detail;
        final TextView expired;
        final TextView count;

        CouponHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.iv_coupon);
            detail = itemView.findViewById(R.id.tv_coupon_detail);
            expired = itemView.findViewById(R.id.tv_coupon_date);
            count = itemView.findViewById(R.id.tv_coupon_count);
        }
    }
}
