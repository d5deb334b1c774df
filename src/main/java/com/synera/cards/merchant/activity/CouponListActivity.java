/*
 * Lists a member's coupons page by page in a RecyclerView. initCoupon builds a CouponDataFactory
 * from the stored token, UUID and current card id plus the member id from the intent. It wraps the
 * factory in a live paged list that fetches ten items at a time on a shared pool and feeds each
 * new list to CouponListAdapter. The factory's load state drives the status text, and item counts
 * show or hide the empty view through updateView. onResume asks the factory to refresh, so
 * returning to this screen reloads the coupons.
 */
package com.synera.cards.merchant.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.synera.cards.merchant.R;
import com.synera.cards.merchant.adapter.CouponListAdapter;
import com.synera.cards.merchant.api.CustomerInterface;
import com.synera.cards.merchant.factory.CouponDataFactory;
import com.synera.cards.merchant.helper.AccountHelper;
import com.synera.cards.merchant.helper.CardHelper;
import com.synera.cards.merchant.model.CouponResponse;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public class CouponListActivity extends AppCompatActivity {
    private String strCouponArrayJson;
    private Retrofit retrofit;

    View textV;
    TextView textProgress;
    /**
     * Filter codes for the data factory and adapter; onCreate loads the "V" list.
     */
    public final String ACTIVE_COUPON = "V";
    public final String INACTIVE_COUPON = "I";
    private boolean responseOneTime = false;
    ArrayList<DataModelListCoupon> dataModels;
    ListView lvCouponList;
    private TabLayout tabLayout;
    CouponListAdapter mCouponListAdapter;
    private CustomerInterface customerInterface;
    private OkHttpClient client;
    private LiveData<PagedList<CouponResponse.Coupon>> mCouponData;
    private CouponDataFactory mFactory;

    private String member_id;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_list);
        mContext = this;
        // The member id from the intent goes to both the data factory and the adapter.
        member_id = getIntent().getStringExtra("member_id");
        init();

        initCoupon(ACTIVE_COUPON);
    }

    void init() {
        textV = findViewById(R.id.emptyCoupon);
        textProgress = findViewById(R.id.nocontent_text);
        lv_coupon =  findViewById(R.id.lv_coupons);
    }
    RecyclerView lv_coupon;

    // One five-thread pool for page fetches, shared by every list and kept for the app's life
    private static final ExecutorService executor = Executors.newFixedThreadPool(5);

    void initCoupon(String filter) {
        // mContext is set in onCreate before this call, so the guard skips the work only if the
        // method runs earlier.
        if (mContext != null) {
            String uuid = AccountHelper.getUUID(mContext);
            String token = AccountHelper.getToken(mContext);
            String card_id = CardHelper.getCurrentCardId(mContext) + "";
            // A new factory is built on each call, and mFactory keeps the latest one so onResume
            // refreshes that one.
            mFactory = new CouponDataFactory(token, uuid, card_id, member_id, "", filter);

            // With placeholders off, a PagedList counts only loaded items, so pagedList.size()
            // reflects what has arrived; the first load and each later page both ask for 10.
            PagedList.Config config = new PagedList.Config.Builder()
                    .setEnablePlaceholders(false)
                    .setInitialLoadSizeHint(10)
                    .setPageSize(10).build();

            // Page loads run on the shared five-thread executor instead of the default fetch
            // executor.
            mCouponData = new LivePagedListBuilder<>(mFactory, config).setFetchExecutor(executor).build();
            // This observer and the one below are tied to this activity's lifecycle and are
            // removed when it is destroyed.
            mFactory.getLoadState().observe(this, new Observer<Integer>() {
                @Override
                public void onChanged(Integer integer) {
                    if (integer != null) {
                        // 1 = loading, 2 = no content, anything else = network error
                        if (integer == 1)
                            textProgress.setText(R.string.loading);
                        else if (integer == 2) {
                            textProgress.setText(R.string.no_coupon);
                        } else {
                            textProgress.setText(R.string.network_error);
                        }
                    }
                }
            });
            lv_coupon =  (RecyclerView) findViewById(R.id.lv_coupons);
            LinearLayoutManager llm = new LinearLayoutManager(this);
            lv_coupon.setLayoutManager(llm);
            // The adapter is created only once; later calls reuse it and just submit the new
            // lists.
            if (mCouponListAdapter == null) {
                mCouponListAdapter = new CouponListAdapter(this, ACTIVE_COUPON, member_id);
                lv_coupon.setAdapter(mCouponListAdapter);
            }
            // Each refresh delivers a new PagedList. The callback keeps the empty view in step as
            // pages load into it, and the direct updateView call covers a list that arrives
            // already filled or empty.
            mCouponData.observe(this, pagedList -> {
                // Registered weakly with no earlier snapshot, so it does not keep the list alive
                // and reports only changes made after this point.
                pagedList.addWeakCallback(null, new PagedList.Callback() {
                    @Override
                    public void onChanged(int position, int count) {
                        updateView(pagedList.size());
                    }

                    @Override
                    public void onInserted(int position, int count) {
                        updateView(count);
                    }

                    @Override
                    public void onRemoved(int position, int count) {
                        updateView(pagedList.size() - count);
                    }
                });
                mCouponListAdapter.submitList(pagedList);
                updateView(pagedList.size());
            });
            Log.d("ServiceEditRemark", "");
        }
    }

    final void updateView(int number) {
        // show the empty-coupon view only when there are no items
        if (number > 0) {
            textV.setVisibility(View.GONE);
        } else {
            textV.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        responseOneTime = false;
        // mFactory is null only when initCoupon skipped its body; on the first resume this refresh
        // follows right after the initial load.
        if (mFactory != null)
            mFactory.refresh();
        super.onResume();
    }

    /**
     * Holder that pairs one list entry with its coupon.
     */
    public  class DataModelListCoupon {
        CouponResponse.Coupon coupon;
        public DataModelListCoupon(CouponResponse.Coupon coupon){
            this.coupon = coupon;

        }
        public CouponResponse.Coupon getCoupon() {
            return coupon;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

}
