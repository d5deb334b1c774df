/*
 * Binds a transaction to a list row. The type icon depends on the type code and on whether the
 * creation time is later than the threshold given to the constructor; later ones get pink icons.
 * The row also shows a read marker, the upper-cased transaction id, the store and a relative time.
 * A tap opens TransactionActivity for result, which requires the row's context to be an Activity.
 */
package com.synera.cards.merchant.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.synera.cards.merchant.R;
import com.synera.cards.merchant.activity.TransactionActivity;
import com.synera.cards.merchant.model.Transaction;
import com.synera.endlessrecyclerview.EndlessHolder;

public class TransactionHolder extends EndlessHolder<Transaction> implements View.OnClickListener{
    private TextView title, date, id, store, dash;
    private ImageView type, read_indicator;
    /**
     * The threshold is in the same unit as getCreated(), which is seconds, since setData
     * multiplies by 1000 for milliseconds.
     */
    private long time=0;
    private View main;
    private Transaction mData;

    public TransactionHolder(View itemView, long time) {
        super(itemView);

        main = itemView;
        this.time = time;
        title = (TextView) itemView.findViewById(R.id.title);
        date = (TextView) itemView.findViewById(R.id.time);
        id = (TextView) itemView.findViewById(R.id.transaction_id);
        store = (TextView) itemView.findViewById(R.id.transaction_store);
        type = (ImageView) itemView.findViewById(R.id.type_image);
        read_indicator = (ImageView) itemView.findViewById(R.id.read_indicator);
        dash = (TextView) itemView.findViewById(R.id.textView6);
        // The whole row is the tap target.
        itemView.setOnClickListener(this);
    }

    @Override
    public void setData(Transaction transaction) {
        mData = transaction;
        title.setText(transaction.getDetail());
        // The comparison is strict: with time 1000, created 1001 is pink and created 1000 is not.
        if (transaction.getCreated() > time) {
            // "P" and "PP" map to the point icon, "D" and "PD" to credit, "O" to order, and any
            // other code to coupon; both branches use the same mapping.
            if (transaction.getType().contentEquals("P") || transaction.getType().contentEquals("PP"))
                type.setImageResource(R.drawable.ic_transaction_point_pink);
            else if (transaction.getType().contentEquals("D") || transaction.getType().contentEquals("PD"))
                type.setImageResource(R.drawable.ic_transaction_credit_pink);
            else if (transaction.getType().contentEquals("O"))
                type.setImageResource(R.drawable.ic_transaction_order_pink);
            else
                type.setImageResource(R.drawable.ic_transaction_coupon_pink);
        } else {
            if (transaction.getType().contentEquals("P") || transaction.getType().contentEquals("PP"))
                type.setImageResource(R.drawable.ic_transaction_point);
            else if (transaction.getType().contentEquals("D") || transaction.getType().contentEquals("PD"))
                type.setImageResource(R.drawable.ic_transaction_credit);
            else if (transaction.getType().contentEquals("O"))
                type.setImageResource(R.drawable.ic_transaction_order);
            else
                type.setImageResource(R.drawable.ic_transaction_coupon);
        }
        // A null or non-positive read date shows the round check, and a positive one shows the
        // green check.
        if (transaction.getReadDate()!=null && transaction.getReadDate() > 0)
            read_indicator.setImageResource(R.drawable.ic_check_cutgreen);
        else
            read_indicator.setImageResource(R.drawable.ic_check_round);
        id.setText(transaction.getTransactionId().toUpperCase());
        if (transaction.getStoreId() == null || transaction.getStoreId().isEmpty()) {
            // INVISIBLE keeps the dash's space, so the row layout does not shift when the store id
            // is null or empty.
            dash.setVisibility(View.INVISIBLE);
        } else {
            dash.setVisibility(View.VISIBLE);
        }
        store.setText(transaction.getStoreId());
        // The 1000L literal makes the conversion from seconds to milliseconds happen in long
        // arithmetic.
        date.setText(DateUtils.getRelativeTimeSpanString(transaction.getCreated() * 1000L));

    }

    @Override
    public void onClick(View v) {
        Activity activity = (Activity) main.getContext();
        Intent intent = new Intent(activity, TransactionActivity.class);
        intent.putExtra("cardid", mData.cardId);
        intent.putExtra("transactionind", mData.getTransactionId());
        intent.putExtra("time",mData.getCreated());
        intent.putExtra("type",mData.getType());
        // 2002 is the request code the launching activity's onActivityResult receives.
        activity.startActivityForResult(intent, 2002);

    }
}
