/*
 * Base holder that the adapter binds each item into through setData; getType here always returns
 * 1.
 */
package com.synera.endlessrecyclerview;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

@SuppressWarnings("ALL")
public abstract class EndlessHolder<H> extends RecyclerView.ViewHolder {

    public EndlessHolder(View itemView) {
        super(itemView);
    }

    public abstract void setData(H data);

    public int getType() {
        return 1;
    }

}
