/*
 * Reads the card id and transaction id from the intent and builds a Retrofit client whose calls
 * return RxJava Observables. It then loads the transaction detail. show renders the detail and
 * info lines and a button per action. Each button sends updateTransaction through show again, so
 * the update's response redraws the same screen with the new status and remaining actions.
 */
package com.synera.cards.merchant.activity;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.synera.cards.merchant.Config;
import com.synera.cards.merchant.R;
import com.synera.cards.merchant.api.LoginInterface;
import com.synera.cards.merchant.helper.AccountHelper;
import com.synera.cards.merchant.model.TransactionDetailResult;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * One activity-log entry (a row of the log, or an order from a push): its detail, and a button for
 * each action the server still offers on it. An action taken is the result for the log.
 */
public class TransactionActivity extends AppCompatActivity {
    private LoginInterface mLoginInterface;
    private String mCardId;
    private String mTransactionId;
    private TextView tvDetail;
    private TextView tvInfo;
    private LinearLayout llActions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        setContentView(R.layout.activity_transaction);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The card id arrives as an int and the API takes it as a string; a missing extra becomes
        // "0".
        mCardId = String.valueOf(getIntent().getIntExtra("cardid", 0));
        // Required: setTitle calls toUpperCase on it, so a missing "transactionind" extra makes
        // onCreate throw.
        mTransactionId = getIntent().getStringExtra("transactionind");
        setTitle(mTransactionId.toUpperCase());
        tvDetail = (TextView) findViewById(R.id.tv_transaction_detail);
        tvInfo = (TextView) findViewById(R.id.tv_transaction_info);
        llActions = (LinearLayout) findViewById(R.id.ll_transaction_actions);
        mLoginInterface = new Retrofit.Builder()
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(Config.API_URL)
                .build()
                .create(LoginInterface.class);
        show(mLoginInterface.getTransactionDetail(AccountHelper.getUUID(this), AccountHelper.getToken(this),
                mCardId, mTransactionId));
    }

    /**
     * Both the detail fetch and the action update answer with a TransactionDetailResult, so one
     * renderer handles both. The request runs on a new thread and the views are touched on the
     * main thread.
     */
    private void show(Observable<TransactionDetailResult> request) {
        request.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    TransactionDetailResult.Detail detail = result.getDetail();
                    // On a non-200 code or no detail, only the server message is shown; the info
                    // line and any earlier buttons stay as they were.
                    if (result.getCode() != 200 || detail == null) {
                        tvDetail.setText(result.getMsg());
                        return;
                    }
                    tvDetail.setText(detail.getDetail());
                    // A null store id becomes "", and created is in seconds, so e.g. a value 120
                    // seconds before now, times 1000, reads as "2 minutes ago".
                    tvInfo.setText(getString(R.string.transaction_info, detail.getType(), detail.getStatus(),
                            detail.getStoreId() == null ? "" : detail.getStoreId(),
                            DateUtils.getRelativeTimeSpanString(detail.getCreated() * 1000L)));
                    // Clears the previous buttons so that redrawing after an action does not stack
                    // a second set.
                    llActions.removeAllViews();
                    if (detail.getActions() != null) {
                        for (final String action : detail.getActions()) {
                            Button button = new Button(this);
                            button.setText(action);
                            button.setOnClickListener(v -> {
                                // Marks the log as changed as soon as an action is tapped,
                                // whatever the update's response turns out to be.
                                setResult(RESULT_OK);
                                show(mLoginInterface.updateTransaction(AccountHelper.getUUID(this),
                                        AccountHelper.getToken(this), mCardId, mTransactionId, action));
                            });
                            llActions.addView(button);
                        }
                    }
                }, error -> tvDetail.setText(R.string.network_error));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow just finishes, returning RESULT_OK only if an action was tapped.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
