package com.synera.endlessrecyclerview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The list inside EndlessView: asks its listener for more once the last adapter row (the progress
 * row) is shown. Adapter positions are used, so a reversed layout works the same.
 */
@SuppressWarnings("ALL")
public class EndlessRecyclerView extends RecyclerView {
    private OnLoadMoreListener mListener;

    public EndlessRecyclerView(Context context) {
        super(context);
    }

    public EndlessRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnLoadMoreListerner(OnLoadMoreListener listener) {
        mListener = listener;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if (mListener != null && getAdapter() != null && getLayoutManager() instanceof LinearLayoutManager) {
            int total = getAdapter().getItemCount();
            int last = ((LinearLayoutManager) getLayoutManager()).findLastVisibleItemPosition();
            if (total > 0 && last >= total - 1) {
                mListener.loadMore(total);
            }
        }
    }

    public interface OnLoadMoreListener {
        void loadMore(int totalItemsCount);
    }
}
