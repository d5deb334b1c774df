/*
 * Shows one card's helpdesk boards as an endlessly scrolling list, loaded from the helpdesk API
 * through Retrofit and RxJava, and reloads it when an update broadcast for that card arrives.
 * onStartLoad builds a new HTTP client and fetches the first page with the current status filter,
 * sort and keyword, then replaces the adapter. onLoadNext follows the next-page token that the
 * last response stored in pagenext, and it uses the loginInterface that onStartLoad created, so a
 * first page must have loaded before more pages can be fetched. setKeyword and updateFilter change
 * the query state from outside and start loading again.
 */
package com.synera.cards.merchant.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.synera.cards.merchant.BuildConfig;
import com.synera.cards.merchant.Config;
import com.synera.cards.merchant.R;
import com.synera.cards.merchant.activity.CardActivity;
import com.synera.cards.merchant.adapter.BoardHolder;
import com.synera.cards.merchant.api.LoginInterface;
import com.synera.cards.merchant.helper.AccountHelper;
import com.synera.cards.merchant.model.Board;
import com.synera.cards.merchant.model.HelpdeskBoard;
import com.synera.endlessrecyclerview.EndlessAdapter;
import com.synera.endlessrecyclerview.EndlessView;

import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Serves both as the list's load listener and as the factory that builds a BoardHolder for each
 * row.
 */
public class HelpdeskFragment extends Fragment implements
        EndlessView.EndlessViewListener,
        EndlessAdapter.EndlessFactory<BoardHolder, Board> {

    /**
     * Key under which newInstance stores the card id and onCreate reads it back.
     */
    private static final String ARG_CARDID = "cardid";

    /**
     * Token for the next page from the last successful response. Null or empty means no next-page
     * request is sent.
     */
    private String pagenext;
    /**
     * Starts empty, so the first request sends no search term.
     */
    private String keyword = "";
    /**
     * 0 sends no status filter; see getBoardStatus for the values that do.
     */
    private int filter = 0;
    private boolean sortByTime=true;

    private Retrofit retrofit;
    private OkHttpClient client;

    private EndlessView listview;
    private EndlessAdapter<Board, BoardHolder> adapter;


    private int cardid;

    private LoginInterface loginInterface;
    private CardActivity cardActivity;
    BroadcastReceiver mReceiver;

    /**
     * The id goes into the fragment arguments, which Android keeps when it recreates the fragment,
     * rather than into a field.
     */
    public static HelpdeskFragment newInstance(int id) {
        HelpdeskFragment fragment = new HelpdeskFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CARDID, id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            cardid = getArguments().getInt(ARG_CARDID);
        }
    }

    public void setKeyword(String key) {
        // Reloads only when the text really changes, so setting the same keyword again sends no
        // request.
        if (!keyword.contentEquals(key)) {
            keyword = key;
            onStartLoad();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host is not a CardActivity, cardActivity stays null, and the receiver then treats
        // the fragment as showing transactions.
        try {
            cardActivity = (CardActivity) context;
        } catch (ClassCastException e) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_helpdesklist, container, false);

        listview = (EndlessView) view.findViewById(R.id.listview);

        return view;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Hands this fragment to the list as its EndlessViewListener.
        if (listview != null) listview.onStart(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.synera.cards.merchant.helpdeskupdate");

        // A view made again without a detach replaces the receiver of the one before
        if (mReceiver != null) getContext().unregisterReceiver(mReceiver);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("mymy receive", "yo");
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String cardOLid = extras.getString("cardid");
                    Log.d("mymy receive2", cardid + ";" + cardOLid);
                    // Reacts only to this card's broadcasts. For card 42 it matches "OL42" and
                    // ignores "OL7".
                    if (cardOLid.contentEquals("OL" + cardid)) {
                        // If the user has scrolled away from the top, a snackbar offers a refresh
                        // instead of replacing the rows under them. At the top, or when the
                        // activity is not showing transactions, it reloads at once.
                        if (!listview.isTop() && (cardActivity == null || cardActivity.isShowingTransaction())) {
                            Log.d("mymy receive4", cardid + ";" + cardOLid);
                            Snackbar.make(listview, "Has new message", Snackbar.LENGTH_INDEFINITE)
                                    .setAction("Refresh", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            onStartLoad();
                                        }
                                    }).show();
                        } else {
                            onStartLoad();
                        }
                    }
                }
            }
        };
        // Stays registered on the context until onDetach or the next onViewCreated unregisters it.
        getContext().registerReceiver(mReceiver, intentFilter);
    }

    public void updateFilter(int filter, boolean sortByTime) {
        this.filter = filter;
        this.sortByTime = sortByTime;
        // Resets the list with the new status and sort; the caller's values are kept for every
        // later request.
        if (listview != null) listview.onStart(this);
    }

    @Override
    public void onDetach() {
        // Clearing the field after unregistering lets a later onViewCreated skip its own
        // unregister.
        getContext().unregisterReceiver(mReceiver);
        mReceiver = null;
        super.onDetach();
    }

    public String getBoardStatus() {
        // 1 gives "N", 2 gives "C", and any other value, including the default 0, gives an empty
        // status.
        return filter == 1 ? "N" : (filter == 2 ? "C" : "");
    }
    public String getSort() {
        // Sorting by time sends an empty sort, otherwise "unread".
        return ( sortByTime ) ? "" : "unread";
    }

    @Override
    public void onStartLoad() {

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // Requests carry the session token, so bodies are logged only in debug builds
        if (BuildConfig.DEBUG) {
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        }


        // The client and Retrofit instance are built again on each first-page load. The
        // loginInterface made from them is reused by onLoadNext.
        client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .build();

        retrofit = new Retrofit.Builder()
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .baseUrl(Config.API_HELPDESK_URL).build();


        loginInterface = retrofit.create(LoginInterface.class);
        String uuid = AccountHelper.getUUID(getActivity());
        String token = AccountHelper.getToken(getActivity());

        // Asks for pages of 10 boards for this card, using the current status, sort and keyword.
        Observable<HelpdeskBoard> observable = loginInterface.getAllBoardNew(uuid, token, String.valueOf(cardid),getBoardStatus(),getSort(),10, keyword);
        observable.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ResponseData -> {
                    List<Board> data = ResponseData.getBoard();
                    // A null or empty board list shows the empty state and leaves the adapter and
                    // pagenext as they were.
                    if (data != null && !data.isEmpty()) {
                        adapter = new EndlessAdapter<>(data, this, R.layout.item_board);
                        listview.setAdapter(adapter);
                        // The server's hasmore flag, not the page size, decides when the list
                        // stops asking for more.
                        adapter.setDone(!ResponseData.getHasmore());
                        pagenext = ResponseData.getNextpage();
                    } else {
                        listview.showEmpty();
                    }
                    // Ends the list's loading state on success and on error alike.
                    listview.onStop();
                }, ErrorResponse -> {
                    ErrorResponse.printStackTrace();
                    listview.onLoadingError("Error");
                    listview.onStop();
                });
    }

    @Override
    public void onResume() {
        Log.d("mymy helpdesk", "onresume");
        // Reloads on every resume, so coming back to the screen shows fresh boards.
        onStartLoad();
        super.onResume();
    }

    @Override
    public void onLoadNext() {

        String uuid = AccountHelper.getUUID(getActivity());
        String token = AccountHelper.getToken(getActivity());

        if (pagenext != null && !pagenext.isEmpty()) {

            Observable<HelpdeskBoard> observable = loginInterface.getAllBoardNext(uuid, token, String.valueOf(cardid), getBoardStatus(),getSort(), pagenext, 10, keyword);

            // Cleared before subscribing, so a second scroll event during this request finds no
            // token and sends nothing.
            pagenext = null;
            observable.subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(ResponseData -> {

                        List<Board> data = ResponseData.getBoard();

                        // An empty page ends paging even if the server reported more.
                        if (data.size() > 0) {

                            adapter.addData(data, !ResponseData.getHasmore());
                            pagenext = ResponseData.getNextpage();

                        } else {
                            adapter.setDone(true);
                        }

                    }, ErrorResponse -> {
                        ErrorResponse.printStackTrace();
                        // pagenext stays null after an error, so no more pages load until
                        // onStartLoad runs again.
                        listview.onLoadingError("Error");
                    });

        }

    }

    @Override
    public void onReset() {

    }

    @Override
    public BoardHolder create(View v) {
        return new BoardHolder(v);
    }

    @Override
    public int getType(Board data) {
        // Every board uses the same view type.
        return 1;
    }

}
