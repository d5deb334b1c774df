/*
 * Shows Credit objects in a spinner using the platform's simple spinner layouts, and gives the
 * closed view and each drop-down row the same label.
 */
package com.synera.cards.merchant.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.synera.cards.merchant.model.Credit;

import java.util.ArrayList;

/**
 * The credit types of a card for a spinner, shown as "name (unit)".
 */
public class CreditsAdapter extends ArrayAdapter<Credit> {

    public CreditsAdapter(Context context, ArrayList<Credit> credits) {
        super(context, android.R.layout.simple_spinner_item, credits);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * Relabels the TextView that the superclass has already built or recycled, so name "Stamps"
     * with unit "pcs" gives "Stamps (pcs)"; the cast relies on both platform layouts being a bare
     * TextView.
     */
    private View label(int position, TextView view) {
        Credit credit = getItem(position);
        view.setText(credit.credit_name + " (" + credit.credit_unit + ")");
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return label(position, (TextView) super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return label(position, (TextView) super.getDropDownView(position, convertView, parent));
    }
}
