/*
 * Wraps a swipe-to-refresh list and a progress block, and switches between loading, error, empty
 * and list states. A swipe refresh, the retry button and a click on the list all call the
 * listener's onStartLoad, and the list's load-more callback calls onLoadNext unless done. The host
 * calls onStart with a listener to begin the first load, then reports back through setAdapter,
 * onStopLoading and onLoadingError. init leaves the loading state showing.
 */
package com.synera.endlessrecyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

@SuppressWarnings("ALL")
public class EndlessView<T extends RecyclerView.ViewHolder> extends FrameLayout
        implements View.OnClickListener, EndlessRecyclerView.OnLoadMoreListener, SwipeRefreshLayout.OnRefreshListener {


    private SwipeRefreshLayout mRefresh;
    private EndlessRecyclerView list;
    private LinearLayoutManager mLayoutManager;
    private RecyclerView.Adapter<T> mAdapter;

    /**
     * Only gates loadMore; it is separate from any done flag in the adapter.
     */
    private boolean isDone = false;

    private EndlessViewListener mCallback;

    private View progressBlock;
    private TextView progressText;
    private Button progressButton;
    private View progressSpin;
    private DividerItemDecoration mDividerItemDecoration;

    public EndlessView(Context context) {
        super(context);
        init(context);
    }

    public EndlessView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EndlessView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public EndlessView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Shared by the retry button and the list, and called with null by onStart.
     */
    @Override
    public void onClick(View view) {
        if (mCallback != null) {
            mCallback.onStartLoad();
        }
    }

    /////////////////

    public void setDividerLine(boolean flag) {
        // Created once and reused, so removing it removes the same decoration that was added.
        if(mDividerItemDecoration == null) {
            mDividerItemDecoration = new DividerItemDecoration(
                    list.getContext(), mLayoutManager.getOrientation());
        }
        if(flag) {
            list.addItemDecoration(mDividerItemDecoration);
        } else {
            list.removeItemDecoration(mDividerItemDecoration);
        }
    }

    public void setDone(boolean value) {
        isDone = value;
    }

    public void scrollToPositionWithOffset(int position, int offset) {
        mLayoutManager.scrollToPositionWithOffset(position, offset);
    }

    public void scrollToPosition(int position) {
        if(list != null)
            list.scrollToPosition(position);
    }

    /**
     * The state is picked from the item count at this call, e.g. an adapter with no items shows
     * "Empty" and hides the list.
     */
    public void setAdapter(RecyclerView.Adapter<T> adapter) {
        mAdapter = adapter;
        if (adapter.getItemCount() == 0) {
            showEmpty();
        } else {
            showList();
        }
        list.setAdapter(mAdapter);
    }

    public void showEmpty() {
        progressBlock.setVisibility(VISIBLE);
        progressText.setVisibility(VISIBLE);
        progressText.setText("Empty");
        progressButton.setVisibility(GONE);
        progressSpin.setVisibility(GONE);
        list.setVisibility(GONE);
    }

    /**
     * The item count passed in is not used; each call made while not done asks for one more page.
     */
    @Override
    public void loadMore(int totalItemsCount) {
        if (mCallback != null && !isDone) {
            mCallback.onLoadNext();
        }
    }

    /**
     * Both flags are set together, so the list starts at the bottom and item order is reversed.
     */
    public void setStackFromEnd(boolean stack) {
        mLayoutManager.setStackFromEnd(stack);
        mLayoutManager.setReverseLayout(stack);
    }

    @Override
    public void onRefresh() {
        // A swipe starts the same load as the retry button, and only onStop turns its spinner off.
        if (mCallback != null) {
            mCallback.onStartLoad();
        }
    }

    /////////////////


    private void init(Context context) {
        // The layout has to be inflated into this view before the findViewById calls below can
        // find the children.
        inflate(context, R.layout.endless_view, this);

        // progress view
        progressBlock = findViewById(R.id.progress_block);
        mRefresh = findViewById(R.id.swipe_container);
        mRefresh.setOnRefreshListener(this);
        progressText = findViewById(R.id.progress_text);
        progressButton = findViewById(R.id.progress_button);
        progressButton.setOnClickListener(this);
        progressSpin = findViewById(R.id.progress_spin);


        // list
        list = findViewById(R.id.list);
        list.setOnClickListener(this);
        list.setOnLoadMoreListerner(this);

        mLayoutManager = new LinearLayoutManager(context);
        list.setLayoutManager(mLayoutManager);

        showLoading();
    }

    /**
     * For an empty list findFirstVisibleItemPosition returns RecyclerView.NO_POSITION, so this is
     * false.
     */
    public boolean isTop() {
        return mLayoutManager.findFirstVisibleItemPosition() == 0;
    }

    /////////////////

    public void onLoadingError(String msg) {
        showError(msg);
    }

    /**
     * Shows the list but leaves the refresh spinner running; onStop clears it.
     */
    public void onStopLoading() {
        showList();
    }

    public void onStart(EndlessViewListener listener) {
        // The listener must be non-null: onClick starts its first load.
        mCallback = listener;

        onClick(null);
    }

    public void onStop() {
        if (mRefresh != null)
            mRefresh.setRefreshing(false);
    }

    /**
     * The retry button is shown only here, and clicking it calls onStartLoad through onClick.
     */
    private void showError(String msg) {
        progressBlock.setVisibility(VISIBLE);
        progressText.setVisibility(VISIBLE);
        progressText.setText(msg);
        progressButton.setVisibility(VISIBLE);
        progressSpin.setVisibility(GONE);
        list.setVisibility(GONE);
    }

    private void showList() {
        progressBlock.setVisibility(GONE);
        progressText.setVisibility(GONE);
        progressButton.setVisibility(GONE);
        progressSpin.setVisibility(GONE);
        list.setVisibility(VISIBLE);
    }

    /**
     * Makes the text visible without setting it, so it keeps whatever it last showed, such as an
     * earlier error message.
     */
    private void showLoading() {
        progressBlock.setVisibility(VISIBLE);
        progressText.setVisibility(VISIBLE);
        progressButton.setVisibility(GONE);
        progressSpin.setVisibility(VISIBLE);
        list.setVisibility(GONE);
    }


    // DECLARES
    public interface EndlessViewListener {
        /**
         * Called to load from the start, by refresh, retry, a list click and onStart.
         */
        void onStartLoad();
        /**
         * Called for the next page when the list asks for more, as long as setDone(true) has not
         * been called.
         */
        void onLoadNext();
        void onReset();
    }

}
