/*
 * Serves a ListView from public parallel lists that the owner fills and then refreshes. pid
 * decides the row count, and getView reads detail, create_by, post_date, img_count and pid by the
 * same index.
 */
package com.synera.cards.merchant.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.synera.cards.merchant.Config;
import com.synera.cards.merchant.R;
import com.synera.cards.merchant.util.DateTimeUtils;
import com.synera.cards.merchant.util.ImageDownloader;

import java.util.ArrayList;

/**
 * Rows of the card's feed: the post, its image when it has one, who posted it and when (unix
 * seconds).
 */
public class CardFeedAdapter extends BaseAdapter {
    /**
     * Index i of every list describes the same post; each list read in getView must be at least as
     * long as pid, and a null pid means no rows.
     */
    public ArrayList<String> pid;
    public ArrayList<String> card_id;
    public ArrayList<String> detail;
    public ArrayList<String> img_count;
    public ArrayList<String> post_date;
    public ArrayList<String> expire_date;
    public ArrayList<String> status;
    public ArrayList<String> create_by;
    public ArrayList<String> create_date;

    private final Activity mActivity;
    private final ImageDownloader mImageDownloader;

    public CardFeedAdapter(Activity activity, int cardId) {
        mActivity = activity;
        mImageDownloader = new ImageDownloader(activity);
    }

    @Override
    public int getCount() {
        return pid == null ? 0 : pid.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the post id of the row.
        return pid.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflates only when no recycled row is handed in; otherwise every field below is
            // overwritten.
            convertView = mActivity.getLayoutInflater().inflate(R.layout.item_feed, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_feed_detail)).setText(detail.get(position));
        ((TextView) convertView.findViewById(R.id.tv_feed_by)).setText(create_by.get(position) + " - "
                + DateTimeUtils.unixTimeToFormattedDateTime(Long.parseLong(post_date.get(position)) * 1000L, mActivity));
        ImageView image = (ImageView) convertView.findViewById(R.id.iv_feed_image);
        // img_count is a decimal string; above zero the image is loaded by post id, otherwise it
        // is hidden so a recycled row does not keep another post's picture.
        if (Integer.parseInt(img_count.get(position)) > 0) {
            image.setVisibility(View.VISIBLE);
            mImageDownloader.loadDrawable(String.format(Config.IMG_FEED_URL, pid.get(position)), image,
                    R.drawable.cover_loading, 0, 0, false);
        } else {
            image.setVisibility(View.GONE);
        }
        return convertView;
    }
}
