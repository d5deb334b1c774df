/*
 * Builds the screen for one card with one tab per part, adding the optional tabs only when this
 * card's permission or the current card's settings allow them. Only one fragment is visible at a
 * time, switched by hide and show. On create it shows the cached detail, coupons and feed at once
 * and then starts the network tasks. Each task's Bundle comes back through onPostExecute, which
 * dispatches on the "task" name to whichever fragments exist. The request methods use only
 * mContext and mCardId, so they also run on an instance that was never created as an activity;
 * there every fragment field is null and onPostExecute changes nothing on screen. The options menu
 * is rebuilt on each tab change and carries controls only while the helpdesk tab is shown.
 */
package com.synera.cards.merchant.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.synera.cards.merchant.R;
import com.synera.cards.merchant.adapter.MenuAdapter;
import com.synera.cards.merchant.fragment.CardCouponFragment;
import com.synera.cards.merchant.fragment.CardCreditsFragment;
import com.synera.cards.merchant.fragment.CardFeedFragment;
import com.synera.cards.merchant.fragment.CardInfoFragment;
import com.synera.cards.merchant.fragment.CardPointsFragment;
import com.synera.cards.merchant.fragment.HelpdeskFragment;
import com.synera.cards.merchant.fragment.TransactionActivityFragment;
import com.synera.cards.merchant.helper.AccountHelper;
import com.synera.cards.merchant.helper.CardHelper;
import com.synera.cards.merchant.helper.PermissionHelper;
import com.synera.cards.merchant.task.GetCardCreditTask;
import com.synera.cards.merchant.task.GetCardDetailTask;
import com.synera.cards.merchant.task.GetCardFeedTask;
import com.synera.cards.merchant.task.GetCouponsTask;
import com.synera.cards.merchant.task.MyAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen of one card: a tab for each part that the card's features and the merchant's
 * permissions allow. It runs the card's tasks and hands their results to the fragments. The
 * request methods also run on a bare instance (HomeActivity's prefetch), where mContext is the
 * caller and no fragment exists: there they only fill the tasks' caches.
 */
public class CardActivity extends AppCompatActivity implements MyAsyncTask.TaskCallbacks {
    /**
     * Package-visible, unlike the fragments: the request methods need only this context and
     * mCardId. onCreate sets it to this activity.
     */
    Context mContext;
    /**
     * The card id from the CARD_ID extra, or 0 when the extra is missing.
     */
    int mCardId;

    private CardInfoFragment mInfoFragment;
    private CardCouponFragment mCouponFragment;
    private CardFeedFragment mFeedFragment;
    private CardPointsFragment mPointsFragment;
    private CardCreditsFragment mCreditsFragment;
    private TransactionActivityFragment mTransactionFragment;
    private HelpdeskFragment mHelpdeskFragment;
    /**
     * Fragments in tab order. A TabLayout tab's position is its index here, because addTab appends
     * to both at the same time.
     */
    private final List<Fragment> mTabs = new ArrayList<>();
    /**
     * The fragment currently visible; on a tab change this one is hidden before the next is shown.
     */
    private Fragment mShown;
    private MenuAdapter mMenuAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        setContentView(R.layout.activity_card);
        mContext = this;
        mCardId = getIntent().getIntExtra("CARD_ID", 0);
        // The title comes from the cached detail before any network reply. The task gets null in
        // place of callbacks because only its cache is read here.
        String cardName = new GetCardDetailTask(this, null).getCardDetailFromCache(mCardId).getString("data.name");
        setTitle(cardName);

        TabLayout tabs = (TabLayout) findViewById(R.id.card_tabs);
        // One transaction adds every tab fragment. It is committed with commitNow after all tabs
        // are added, so the fragments are attached before the cached results below are handed to
        // them.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        mInfoFragment = new CardInfoFragment();
        mInfoFragment.setCardId(mCardId);
        addTab(tabs, transaction, mInfoFragment, R.string.tab_info);
        // The coupon tab depends on the merchant's permission for this card, looked up with the
        // card id as a string.
        if (PermissionHelper.getInstance().getPermission(String.valueOf(mCardId)).coupon) {
            mCouponFragment = new CardCouponFragment();
            mCouponFragment.setCardId(mCardId);
            addTab(tabs, transaction, mCouponFragment, R.string.tab_coupons);
        }
        mFeedFragment = new CardFeedFragment();
        mFeedFragment.setCardId(mCardId);
        addTab(tabs, transaction, mFeedFragment, R.string.tab_feed);
        if (CardHelper.isCurrentCardEnablePointApp(this)) {
            // The name is given both to newInstance and to setCardname; later detail replies
            // update it through setCardname.
            mPointsFragment = CardPointsFragment.newInstance(mCardId, cardName);
            mPointsFragment.setCardname(cardName);
            addTab(tabs, transaction, mPointsFragment, R.string.tab_points);
        }
        if (CardHelper.isCurrentCardEnableCreditsApp(this)) {
            mCreditsFragment = CardCreditsFragment.newInstance(mCardId, cardName);
            mCreditsFragment.setCardname(cardName);
            addTab(tabs, transaction, mCreditsFragment, R.string.tab_credits);
        }
        mTransactionFragment = TransactionActivityFragment.newInstance(mCardId);
        addTab(tabs, transaction, mTransactionFragment, R.string.tab_transactions);
        if (CardHelper.isCurrentCardEnableHelpdeskApp(this)) {
            mHelpdeskFragment = HelpdeskFragment.newInstance(mCardId);
            addTab(tabs, transaction, mHelpdeskFragment, R.string.tab_helpdesk);
        }
        // The info fragment is first in mTabs and is the only one addTab leaves unhidden, so it
        // starts as the shown fragment.
        mShown = mInfoFragment;
        transaction.commitNow();
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Hides the previous fragment and shows the one at the selected position in a
                // single transaction. It is committed at once so that mShown and the menu match
                // what is on screen.
                getSupportFragmentManager().beginTransaction().hide(mShown)
                        .show(mTabs.get(tab.getPosition())).commitNow();
                mShown = mTabs.get(tab.getPosition());
                // Rebuilds the action bar so that onCreateOptionsMenu can add or drop the helpdesk
                // controls for the new tab.
                invalidateOptionsMenu();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Cached detail, coupons and feed appear right away; the credit request has no cache step
        // and waits for the network.
        requestGetCardDetail(true);
        requestGetCoupons(true);
        requestGetCardFeed(true);
        requestGetCardCredit();
    }

    /**
     * Adds the tab label and its fragment together so their positions line up. Every fragment
     * after the first starts hidden, which leaves only the first one visible.
     */
    private void addTab(TabLayout tabs, FragmentTransaction transaction, Fragment fragment, int title) {
        tabs.addTab(tabs.newTab().setText(title));
        transaction.add(R.id.card_content, fragment);
        if (!mTabs.isEmpty()) {
            transaction.hide(fragment);
        }
        mTabs.add(fragment);
    }

    // The helpdesk tab's sort, filter and search in the action bar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the helpdesk tab gets menu items. Any other tab, including on a card that has no
        // helpdesk tab, gets the default menu.
        if (mShown == null || mShown != mHelpdeskFragment) {
            return super.onCreateOptionsMenu(menu);
        }
        getMenuInflater().inflate(R.menu.card, menu);
        // The adapter is kept across menu rebuilds, so its selected position, filter and sort
        // survive tab switches.
        if (mMenuAdapter == null) {
            mMenuAdapter = new MenuAdapter(this, this);
        }
        Spinner sort = (Spinner) menu.findItem(R.id.action_helpdesk_sort).getActionView();
        sort.setAdapter(mMenuAdapter);
        // The saved position is restored without animation before the listener is attached, so
        // restoring it does not trigger a reload.
        sort.setSelection(mMenuAdapter.currentSelected, false);
        sort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A spinner reports its selection again when laid out; skipping the position
                // already current keeps that from reapplying the same filter.
                if (position == mMenuAdapter.currentSelected) {
                    return;
                }
                mMenuAdapter.currentSelected = position;
                // The adapter turns the position into its filter and sort-by-time values, which
                // are then passed to the helpdesk list.
                mMenuAdapter.onClick(position);
                mHelpdeskFragment.updateFilter(mMenuAdapter.filter, mMenuAdapter.sortFilterTime);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        SearchView search = (SearchView) menu.findItem(R.id.action_helpdesk_search).getActionView();
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                mHelpdeskFragment.setKeyword(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The list is filtered on every keystroke as well as on submit; clearing the field
                // passes an empty keyword.
                mHelpdeskFragment.setKeyword(newText);
                return true;
            }
        });
        return true;
    }

    /**
     * True only while the transactions tab is the visible one, and false before onCreate has set
     * mShown.
     */
    public boolean isShowingTransaction() {
        return mShown != null && mShown == mTransactionFragment;
    }

    // Reloads what the card screen shows, e.g. after a new post
    public void refreshData() {
        // Sends the same requests as onCreate but skips the cache pass, so the fragments change
        // only when fresh replies arrive.
        requestGetCardDetail(false);
        requestGetCoupons(false);
        requestGetCardFeed(false);
        requestGetCardCredit();
    }

    /**
     * The login and card id that every card request carries; a new Bundle is made for each task.
     */
    private Bundle requestParams() {
        Bundle params = new Bundle();
        params.putString("uuid", AccountHelper.getUUID(mContext));
        params.putString("token", AccountHelper.getToken(mContext));
        params.putInt("card_id", mCardId);
        return params;
    }

    public void requestGetCardDetail(boolean isUseCache) {
        // The cached result goes through onPostExecute, the same path as a network reply, before
        // the task starts; the fresh reply later replaces it in the same fragments.
        GetCardDetailTask task = new GetCardDetailTask(mContext, this);
        if (isUseCache) {
            onPostExecute(task.getCardDetailFromCache(mCardId));
        }
        task.execute(requestParams());
    }

    public void requestGetCoupons(boolean isUseCache) {
        GetCouponsTask task = new GetCouponsTask(mContext, this);
        if (isUseCache) {
            onPostExecute(task.getCouponsFromCache(mCardId));
        }
        task.execute(requestParams());
    }

    private void requestGetCardFeed(boolean isUseCache) {
        GetCardFeedTask task = new GetCardFeedTask(mContext, this);
        if (isUseCache) {
            onPostExecute(task.getFromCache(mCardId));
        }
        task.execute(requestParams());
    }

    private void requestGetCardCredit() {
        new GetCardCreditTask(mContext, this).execute(requestParams());
    }

    @Override
    public void onPostExecute(Bundle result) {
        // Any reply whose code is not 200 is dropped, so a failed request leaves what the
        // fragments already show, cached data included.
        if (result.getDouble("code") != 200) {
            return;
        }
        String task = result.getString("task");
        // A detail reply updates the title and the card name of the points and credits tabs as
        // well as the info tab. Each branch checks its fragment for null, because optional tabs
        // may be absent and a bare instance has none.
        if (GetCardDetailTask.NAME.equals(task)) {
            if (mInfoFragment != null) {
                mInfoFragment.setCardDetail(result);
                setTitle(result.getString("data.name"));
            }
            if (mPointsFragment != null) {
                mPointsFragment.setCardname(result.getString("data.name"));
            }
            if (mCreditsFragment != null) {
                mCreditsFragment.setCardname(result.getString("data.name"));
            }
        } else if (GetCouponsTask.NAME.equals(task)) {
            if (mCouponFragment != null) {
                mCouponFragment.setCoupons(result);
            }
        } else if (GetCardFeedTask.NAME.equals(task)) {
            if (mFeedFragment != null) {
                mFeedFragment.setCardFeeds(result);
            }
        } else if (GetCardCreditTask.NAME.equals(task)) {
            // Credit replies are shown on the info tab.
            if (mInfoFragment != null) {
                mInfoFragment.setCardCredit(result);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A transaction row's detail screen: reload the log to show what was done there
        if (requestCode == 2002 && mTransactionFragment != null) {
            mTransactionFragment.onStartLoad();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first goes to the feed tab's new-post window. When closeNewFeedWindow returns
        // false, the press goes no further and the activity stays open.
        if (mFeedFragment == null || mFeedFragment.closeNewFeedWindow()) {
            super.onBackPressed();
        }
    }

    /**
     * The remaining task callbacks are not used by this screen.
     */
    @Override
    public void onAttatchAgain() {
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public void onProgressUpdate(Bundle data_pack) {
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onAllFinished() {
    }
}
