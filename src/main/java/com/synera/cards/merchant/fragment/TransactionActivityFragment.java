/*
 * Shows one card's transactions in an endlessly scrolling list that can be filtered by type from a
 * popup menu. The list is kept fresh by an update broadcast, a 30-second reload while the list is
 * at the top, and a saved "newest seen" creation time. onStartLoad fetches the first page,
 * replaces the adapter and sets currentUpdated just below the oldest row's creation time;
 * onLoadNext uses that cursor to fetch older rows. When a first page holds a row newer than the
 * time saved under "newtime" plus the card id, timeDelay saves the newer time after 10 seconds and
 * reloads, and create gives the saved time to each TransactionHolder. The receiver is registered
 * in onCreateView and unregistered in onDestroyView.
 */
package com.synera.cards.merchant.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.synera.cards.merchant.BuildConfig;
import com.synera.cards.merchant.Config;
import com.synera.cards.merchant.R;
import com.synera.cards.merchant.activity.CardActivity;
import com.synera.cards.merchant.adapter.TransactionHolder;
import com.synera.cards.merchant.api.LoginInterface;
import com.synera.cards.merchant.helper.AccountHelper;
import com.synera.cards.merchant.model.Transaction;
import com.synera.cards.merchant.model.TransactionResponse;
import com.synera.cards.merchant.util.PrefUtils;
import com.synera.endlessrecyclerview.EndlessAdapter;
import com.synera.endlessrecyclerview.EndlessView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Acts as the list's load listener, as the row-holder factory, and as the click handler for the
 * filter button.
 */
public class TransactionActivityFragment extends Fragment implements
        EndlessView.EndlessViewListener,
        EndlessAdapter.EndlessFactory<TransactionHolder, Transaction> , View.OnClickListener{

    private static final String ARG_CARDID = "cardid";
    private TextView showFilter;

    private Retrofit retrofit;
    private OkHttpClient client;

    private EndlessView listview;
    private EndlessAdapter<Transaction, TransactionHolder> adapter;
    /**
     * Paging cursor: one less than the oldest loaded row's creation time. 0 means onLoadNext sends
     * no request.
     */
    private long currentUpdated=0L;
    /**
     * "A" selects the unfiltered endpoints; any other code is sent as the filter parameter.
     */
    private String filter="A";

    private int cardid;

    private LoginInterface loginInterface;
    /**
     * Set in onAttach and never cleared; used to register and unregister the receiver and to read
     * account data.
     */
    private Context mContext;
    private CardActivity cardActivity;
    private BroadcastReceiver mReceiver;
    private IntentFilter intentFilter;

    /**
     * Set by each menu choice so that a first page with null data shows the empty state once.
     */
    private boolean statusNewSelectFilter=false;

    public static TransactionActivityFragment newInstance(int id) {
        TransactionActivityFragment fragment = new TransactionActivityFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CARDID, id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext=context;
        // The cast is not guarded here, so the host must be a CardActivity.
        cardActivity=(CardActivity) context;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so each view has exactly one receiver.
        mContext.unregisterReceiver(mReceiver);
        // The next view's first page starts the timer again
        if (timer != null) timer.cancel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_transaction, container, false);
        // Clicks on the filter button go to onClick, which opens the filter menu.
        view.findViewById(R.id.filter).setOnClickListener(this);
        showFilter=(TextView)view.findViewById(R.id.tvFilter);
        listview=(EndlessView)view.findViewById(R.id.listview);
        intentFilter = new IntentFilter();
        intentFilter.addAction("com.synera.cards.merchant.transactionupdate");

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("mymy receive", "yo");
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String cardOLid=extras.getString("cardid");
                    Log.d("mymy receive2", cardid+";"+cardOLid);
                    // Matches only this card's broadcasts: for card 42 the extra must be "OL42".
                    if (cardOLid.contentEquals("OL"+cardid)) {
                        // Scrolled away from the top while transactions are showing, or with no
                        // CardActivity host, the user gets a refresh snackbar; otherwise the list
                        // reloads at once.
                        if (!listview.isTop() && (cardActivity==null || cardActivity.isShowingTransaction())) {
                            Log.d("mymy receive4", cardid+";"+cardOLid);
                            Snackbar.make(listview,"Has new transaction", Snackbar.LENGTH_INDEFINITE)
                                    .setAction("Refresh", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            onStartLoad();
                                        }
                                    }).show();
                        }else {
                            Log.d("mymy receive3", cardid+";"+cardOLid);
                            onStartLoad();
                        }
                    }
                }
            }
        };
        // Registered through the attach context, the same one onDestroyView unregisters from.
        mContext.registerReceiver(mReceiver,intentFilter);
        return view;
    }

    /**
     * Shared by timeReload and onDestroyView; holds the single pending 30-second reload.
     */
    Timer  timer;

    // Reloads after 30 seconds if the list is still at the top
    private void timeReload(){
        // Cancelling the previous timer keeps no more than one reload pending.
        if(timer!=null)
            timer.cancel();
        timer=new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
               // Runs on the Timer's own thread and reloads only if the user is still at the top.
               if(listview.isTop()) onStartLoad();
            }
        },1000*30);
    }
    // After 10 seconds, stores the newest creation time and reloads
    private void timeDelay(final long maxoldtime){
        // A Handler made without a looper binds to the calling thread; this one is called from the
        // main-thread subscriber.
        Handler handler= new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips the save and reload if the fragment has been detached in the meantime.
                if (getContext() != null) {
                    // After the save, the reload no longer finds a newer row, so no loop starts.
                    // For example, newest 1700 against a saved 1500 calls timeDelay(1700); ten
                    // seconds later 1700 is saved, and 1700 is not greater than 1700.
                    PrefUtils.saveLong(getContext(), "newtime" + cardid, maxoldtime);
                    onStartLoad();
                }
            }
        },1000*10);
    }

    @Override
    public void onClick(View v) {

        // The popup is anchored to the clicked filter button.
        PopupMenu popup = new PopupMenu(getActivity(), v);
       popup.getMenuInflater().inflate(R.menu.filter_transactions, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Set before the switch, so an unknown item still sets the flag.
                statusNewSelectFilter=true;
                // Each known item sets the filter code, shows its label and reloads; an unknown
                // item returns false to leave the click unhandled.
                switch (item.getItemId()) {
                    case R.id.transaction_all:
                        filter="A";
                        showFilter.setText(R.string.filter_transaction_all);
                        onStartLoad();
                        return true;
                    case R.id.transaction_point:
                        filter="P";
                        showFilter.setText(R.string.filter_transaction_point);
                        onStartLoad();
                        return true;
                    case R.id.transaction_credit:
                        filter="D";
                        showFilter.setText(R.string.filter_transaction_credit);
                        onStartLoad();
                        return true;
                    case R.id.transaction_coupon:
                        filter="C";
                        showFilter.setText(R.string.filter_transaction_coupon);
                        onStartLoad();
                        return true;
                    case R.id.transaction_order:
                        filter="O";
                        showFilter.setText(R.string.filter_transaction_order);
                        onStartLoad();
                        return true;
                    default:
                        return false;
                }
            }
        });

        popup.show();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            cardid = getArguments().getInt(ARG_CARDID);
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        if (listview != null) listview.onStart(this);
    }


    @Override
    public void onStartLoad() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // Requests carry the session token, so bodies are logged only in debug builds
        if (BuildConfig.DEBUG) {
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        }
        client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .build();

        retrofit = new Retrofit.Builder()
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .baseUrl(Config.API_URL).build();

        loginInterface = retrofit.create(LoginInterface.class);

        // Before onAttach no context exists, so no request is made.
        if(mContext!=null) {
            String uuid = AccountHelper.getUUID(mContext);
            String token = AccountHelper.getToken(mContext);

            Observable<TransactionResponse> observable=null;

            // "A" calls the start endpoint, which takes no filter parameter.
            if(filter.contentEquals("A") ) observable = loginInterface.getTransactionsStart(uuid, token,String.valueOf(cardid));
            else  observable = loginInterface.getTransactionsFStart(uuid, token,String.valueOf(cardid),filter);

            observable.subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(ResponseData -> {
                        List<Transaction> data = ResponseData.getData();
                        // Null data is handled apart from an empty list. Without a pending filter
                        // change it leaves the list as it is and does not call onStop.
                        if (data != null) {
                            if (!data.isEmpty()) {

                                // With nothing saved yet the stored time reads as 0, so the first
                                // page with a positive creation time starts timeDelay.
                                long oldtime=PrefUtils.loadLong(getContext(),"newtime"+cardid,0L);
                                long maxoldtime=0L;
                                for( Transaction tran : data){
                                    if(tran.getCreated()>maxoldtime) maxoldtime=tran.getCreated();
                                }
                                if(maxoldtime>oldtime){
                                        timeDelay(maxoldtime);
                                                  }

                                adapter = new EndlessAdapter<>(data, this, R.layout.item_transaction);
                                // Subtracting 1 keeps the cursor below the oldest row's own time,
                                // for example 5000 gives 4999.
                                currentUpdated = data.get(data.size() - 1).getCreated() - 1;
                                listview.setAdapter(adapter);
                                // No page size is sent, so a page shorter than 10 rows is taken as
                                // the end of the list.
                                adapter.setDone((data.size()<10));
                                // The 30-second reload is started again only after a non-empty
                                // first page.
                                timeReload();
                            } else {
                                listview.showEmpty();
                            }
                            listview.onStop();
                        } else if (statusNewSelectFilter) {
                            listview.showEmpty();
                            statusNewSelectFilter = false;
                        }

                    }, ErrorResponse -> {
                        // Errors leave the adapter and cursor as they were.
                        listview.onLoadingError("Error");
                        listview.onStop();
                    });


        }

    }

    @Override
    public void onLoadNext() {

        String uuid = AccountHelper.getUUID(getActivity());
        String token = AccountHelper.getToken(getActivity());

        // A cursor of 0 means no page is pending, for example after an error or after an empty
        // first page.
        if (currentUpdated != 0) {

            Observable<TransactionResponse> observable=null;
            if(filter.contentEquals("A") ) observable = loginInterface.getTransactionsNext(uuid, token,String.valueOf(cardid), 0L,currentUpdated);
            else  observable = loginInterface.getTransactionsFNext(uuid, token,String.valueOf(cardid), 0L,currentUpdated, filter);
            
            // Cleared before subscribing, so another scroll event during this request sends
            // nothing.
            currentUpdated = 0L;
            // Captures the filter this page was requested for, to compare when the response
            // arrives.
            final String pageFilter = filter;
            observable.subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(ResponseData -> {
                        // A page of the filter before the current one belongs to no list now
                        if (!pageFilter.contentEquals(filter)) return;

                        List<Transaction> data = ResponseData.getData();
                        if (data != null) {
                            if (data.size() > 0) {
                                // Moves the cursor below the oldest row of this page for the next
                                // request.
                                currentUpdated = data.get(data.size() - 1).getCreated() - 1;
                                // A page shorter than 10 rows marks the list as done.
                                adapter.addData(data, (data.size()<10));
                            } else {
                                adapter.setDone(true);
                            }
                        }
                        else if (statusNewSelectFilter) {

                            // Null data only clears the flag and leaves the list and cursor
                            // untouched.
                            statusNewSelectFilter = false;
                        }

                    }, ErrorResponse -> {
                        // The cursor stays 0 after an error, so paging stops until onStartLoad
                        // runs again.
                        listview.onLoadingError("Error");
                    });

        }

    }



    @Override
    public TransactionHolder create(View v) {
        // Each new holder gets the newest time saved for this card at the moment it is built.
        long oldtime=PrefUtils.loadLong(getContext(),"newtime"+cardid,0L);
        return new TransactionHolder(v,oldtime);
    }

    @Override
    public int getType(Transaction data) {
        // Stamps this card's id onto each row as it is shown; every row still uses the same view
        // type.
        if(data!=null) data.cardId=cardid;
        return 1;
    }

    @Override
    public void onReset() {

    }

}
