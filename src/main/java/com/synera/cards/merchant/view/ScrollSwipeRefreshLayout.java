package com.synera.cards.merchant.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A SwipeRefreshLayout that asks its listener whether the content can still scroll up, so the
 * pull to refresh only starts when it cannot.
 */
public class ScrollSwipeRefreshLayout extends SwipeRefreshLayout {
    private canScrollUpListerner mListener;

    public ScrollSwipeRefreshLayout(Context context) {
        super(context);
    }

    public ScrollSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanScrollUpListerner(canScrollUpListerner listener) {
        mListener = listener;
    }

    @Override
    public boolean canChildScrollUp() {
        if (mListener != null) {
            return mListener.canChildScrollUp();
        }
        return super.canChildScrollUp();
    }

    public interface canScrollUpListerner {
        boolean canChildScrollUp();
    }
}
