/*
 * Shows the coupon list for one card and opens the detail screen for a tapped coupon. Coupon data
 * arrives as a Bundle through setCoupons, which always caches it but builds the adapter only once
 * the fragment is added and its views exist. onResume replays the cached Bundle, so data delivered
 * before onCreateView still appears. setCardId should run before setCoupons, because both the
 * adapter and the click handler use mCardId.
 */
package com.synera.cards.merchant.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.synera.cards.merchant.R;
import com.synera.cards.merchant.activity.CouponActivity;
import com.synera.cards.merchant.adapter.CouponsAdapter;

public class CardCouponFragment extends Fragment {

    /**
     * Holds the last Bundle given to setCoupons, so onResume can rebuild the list once the view
     * exists.
     */
    Bundle cardCouponCache;
    private Activity mActivity;
    /**
     * Set only at the end of initViews; setCoupons checks it so it never touches lvCoupon before
     * findViewById has run.
     */
    private boolean isViewReady = false;

    private ListView lvCoupon;
    private CouponsAdapter mCouponsAdapter;
    private int mCardId;

    public CardCouponFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mActivity = getActivity();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_card_coupon, container, false);

        initViews(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (cardCouponCache != null) {
            setCoupons(cardCouponCache);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void setCardId(int card_id) {
        mCardId = card_id;
    }
    private void initViews(View v) {
        lvCoupon = (ListView) v.findViewById(R.id.lv_coupon);
        lvCoupon.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // mCouponsAdapter is set only by setCoupons, so taps rely on coupon data having
                // been applied; position indexes the adapter's coupon ids.
                startCouponActivity(mCardId, mCouponsAdapter.getCouponId(position));
            }
        });

        isViewReady = true;
    }

    private void startCouponActivity(int card_id, int coupon_id) {
        Intent i = new Intent(mActivity, CouponActivity.class);
        i.putExtra("CARD_ID", card_id);
        i.putExtra("COUPON_ID", coupon_id);
        startActivity(i);
    }

    public void setCoupons(Bundle b) {
        // The Bundle is cached before the readiness check, so a call that arrives too early is
        // applied later by onResume rather than lost.
        cardCouponCache = b;
        if (isAdded() && isViewReady) {
            // Each call builds a new adapter, so the list is replaced rather than merged; each
            // field takes the list stored under its data.* key, or null if the key is missing.
            mCouponsAdapter = new CouponsAdapter(mActivity, mCardId);
            mCouponsAdapter.coupon_id = b.getStringArrayList("data.coupon_id");
            mCouponsAdapter.detail = b.getStringArrayList("data.detail");
            mCouponsAdapter.verify_code = b.getStringArrayList("data.verify_code");
            mCouponsAdapter.begin_date = b.getStringArrayList("data.begin_date");
            mCouponsAdapter.expire_date = b.getStringArrayList("data.expire_date");
            // Posting to the main looper runs setAdapter on the UI thread even when setCoupons is
            // called from another thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    lvCoupon.setAdapter(mCouponsAdapter);
                    mCouponsAdapter.notifyDataSetChanged();
                }
            });
        }
    }
}
