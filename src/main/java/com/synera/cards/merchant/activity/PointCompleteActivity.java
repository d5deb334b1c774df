/*
 * Shows the receipt after a points transaction. onCreate reads the new and current point amounts,
 * user name, transaction id and date-time from the launching intent and writes them into the views
 * found by initView. The back button only finishes the screen. Amounts use the device locale with
 * at most two decimals. The remaining-points line is labelled with ARG_NAME and followed by
 * ARG_UNIT when they are given.
 */
package com.synera.cards.merchant.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.synera.cards.merchant.R;

import java.text.NumberFormat;
import java.util.Locale;

public class PointCompleteActivity extends Activity {

    /**
     * Extra keys callers must use. The two point values are read with getFloatExtra, so a missing
     * extra, or one stored as another type, shows as 0.
     */
    public static String EXTRA_NEW_POINT = "NEW_POINT";

    public static String EXTRA_CURRENT_POINT = "CURRENT_POINT";
    public static String EXTRA_USERNAME = "USERNAME";
    public static String EXTRA_TRANSACTION_ID = "TRANSACTION_ID";
    public static String EXTRA_POINT_PRODUCT = "POINT_PRODUCT";
    public static String EXTRA_DATE_TIME = "DATE_TIME";
    public static String EXTRA_IS_USE_POINT = "IS_USE_POINT";

    public static String ARG_NAME = "ARG_NAME";
    public static String ARG_UNIT = "ARG_UNIT";

    private Context mContext;

    private LinearLayout llTop;
    private ImageView ivStatus;
    private TextView tvPoint;
    private TextView tvCurrentPoint;
    private TextView tvUsername;
    private TextView tvTransactionID;
    private TextView tvDateTime;
    private Button btBack;
    private String cname;
    private String unit;


    /**
     * API 24 and later report a locale list, and its first entry is used; earlier versions expose
     * a single locale.
     */
    public Locale getCurrentLocaleL(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        } else {
            //noinspection deprecation
            return context.getResources().getConfiguration().locale;
        }
    }

    /**
     * Groups digits and keeps at most two decimals: 1234.567 in an English locale gives
     * "1,234.57", and 3.0 gives "3".
     */
    public String numberFormat(float value) {
        NumberFormat numberFormat = NumberFormat.getNumberInstance(getCurrentLocaleL(PointCompleteActivity.this));
        numberFormat.setMaximumFractionDigits(2);
        return numberFormat.format(value);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        setContentView(R.layout.activity_point_complete);
        mContext = this;

        initView();
        initListener();

        Intent mIntent = getIntent();

        float newPoint = mIntent.getFloatExtra(EXTRA_NEW_POINT, 0);
        float currentPoint = mIntent.getFloatExtra(EXTRA_CURRENT_POINT, 0);
        String Username = mIntent.getStringExtra(EXTRA_USERNAME);
        String TransactionID = mIntent.getStringExtra(EXTRA_TRANSACTION_ID);
        String PointProduct = mIntent.getStringExtra(EXTRA_POINT_PRODUCT);
        String DateTime = mIntent.getStringExtra(EXTRA_DATE_TIME);

        // Only positive amounts get a "+"; negatives already carry the formatter's minus sign, and
        // zero shows as "0".
        if (newPoint > 0) {
            tvPoint.setText("+" + numberFormat(newPoint));
        } else {
            tvPoint.setText(numberFormat(newPoint));
        }

        // Without ARG_NAME the label falls back to the points string; without ARG_UNIT, only a
        // space follows the balance.
        if (mIntent.hasExtra(ARG_NAME)) {
            cname = mIntent.getStringExtra(ARG_NAME);
        } else {
            cname = getString(R.string.points);
        }
        if (mIntent.hasExtra(ARG_UNIT)) {
            unit = mIntent.getStringExtra(ARG_UNIT);
        } else {
            unit = "";
        }

        // The Remaining_points text serves as a format pattern with cname as its argument,
        // followed by a space, the balance, another space and the unit.
        tvCurrentPoint.setText(String.format(getString(R.string.Remaining_points) + " ", cname) + numberFormat(currentPoint) + " " + unit);
        tvUsername.setText(Username);
        tvDateTime.setText(DateTime);
        tvTransactionID.setText(TransactionID);
    }

    private void initView() {
        tvPoint = (TextView) findViewById(R.id.tv_point);
        tvCurrentPoint = (TextView) findViewById(R.id.tv_current_point);
        tvUsername = (TextView) findViewById(R.id.tv_username);
        tvDateTime = (TextView) findViewById(R.id.tv_date_time);
        tvTransactionID = (TextView) findViewById(R.id.tv_transaction_id);
        btBack = (Button) findViewById(R.id.bt_back);
    }

    private void initListener() {
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Rounds and compares the difference: 12.00003 is within 0.0001 of 12 and gives "+12", while
     * 1234.5 gives "+1,234.50". Unlike onCreate, zero here gets a "+".
     */
    private void setTop(float newPoint, float currentPoint, String userName, String cname, String unit) {
        float temp = (float) Math.round(newPoint);

        // Show whole numbers without decimals
        if (Math.abs(temp - newPoint) < .0001)
            tvPoint.setText(String.format("%s%,d", newPoint >= 0 ? "+" : "", (int) temp));
        else
            tvPoint.setText(String.format("%s%,.2f", newPoint >= 0 ? "+" : "", newPoint));

        // Same test for the balance, which is passed as text into current_points with name and
        // unit: 250.0 becomes "250" and 10.257 becomes "10.26".
        float temp2 = (float) Math.round(currentPoint);
        if (Math.abs(temp2 - currentPoint) < .0001)
            tvCurrentPoint.setText(getResources().getString(R.string.current_points, cname, String.valueOf((int) temp2), unit));
        else
            tvCurrentPoint.setText(getResources().getString(R.string.current_points, cname, String.format("%.2f", currentPoint), unit));
        tvUsername.setText(userName);
    }

    /**
     * Writes the transaction id and an already formatted date-time into their views.
     */
    private void setDetail(String transactionID, String pointProduct, String formattedDateTime) {
        tvTransactionID.setText(transactionID);
        tvDateTime.setText(formattedDateTime);
    }

    private void setIsUsePoint(Boolean isUsePoint) {
        llTop.setEnabled(!isUsePoint);
        ivStatus.setEnabled(true);
    }

}
