/*
 * Holds parallel public lists that the dialog's owner fills, and builds each row from them. A row
 * shows name, description and an image fetched by card id. getCardId maps a picked position back
 * to its id.
 */
package com.synera.cards.merchant.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.synera.cards.merchant.Config;
import com.synera.cards.merchant.R;
import com.synera.cards.merchant.util.ImageDownloader;

import java.util.ArrayList;

/**
 * Rows of the "select a card" dialog. The lists are parallel, index for index, and are null until
 * the first card list arrives.
 */
public class CardsAdapter extends BaseAdapter {
    public ArrayList<String> card_id;
    public ArrayList<String> name;
    public ArrayList<String> description;
    public ArrayList<String> expired;
    public ArrayList<String> status;

    private final Context mContext;
    private final ImageDownloader mImageDownloader;

    public CardsAdapter(Context context) {
        mContext = context;
        mImageDownloader = new ImageDownloader(context);
    }

    /**
     * Throws if called before the lists are set or with a position past their end.
     */
    public String getCardId(int position) {
        return card_id.get(position);
    }

    @Override
    public int getCount() {
        // Zero rows while card_id is still null, so the dialog can be shown before the first list
        // arrives.
        return card_id == null ? 0 : card_id.size();
    }

    @Override
    public Object getItem(int position) {
        return card_id.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflates only when no recycled row is handed in; every field below is then
            // overwritten.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_card, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_card_name)).setText(name.get(position));
        ((TextView) convertView.findViewById(R.id.tv_card_description)).setText(description.get(position));
        // The id is parsed as an Integer before formatting, so "007" becomes 7 in the URL and a
        // non-numeric id throws NumberFormatException.
        mImageDownloader.loadDrawable(String.format(Config.IMG_CARD_URL, Integer.valueOf(card_id.get(position))),
                (ImageView) convertView.findViewById(R.id.iv_card), R.drawable.card_loading, 0, 0, false);
        return convertView;
    }
}
