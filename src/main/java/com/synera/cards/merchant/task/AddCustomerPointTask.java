/*
 * Awards points on a customer card through the add_customer_point endpoint from a background
 * thread and returns the result in a Bundle. doInBackground checks connectivity first, then builds
 * the form from the first argument Bundle, formats the point amount as plain decimal text and
 * posts it through HttpUtils. parseJSON then sets msg and code from the reply, and for 200 or 201
 * it also adds the transaction id and point balances. The HttpUtils field is shared with
 * onCancelled so a cancel can abort the request.
 */
package com.synera.cards.merchant.task;

import android.os.Bundle;

import com.synera.cards.merchant.Config;
import com.synera.cards.merchant.util.HttpUtils;
import com.synera.cards.merchant.util.NetworkUtils;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AddCustomerPointTask extends MyAsyncTask {
    public static final String NAME = "ADD_CUSTOMER_POINT";
    private static final String URL = Config.API_URL + "add_customer_point";
    private android.content.Context mContext;
    private HttpUtils http;
    /**
     * Timeout in seconds for both connect and socket, converted to milliseconds (300 becomes
     * 300000) when the request is built.
     */
    public int timeout = 300;

    public AddCustomerPointTask(android.content.Context context, TaskCallbacks tc){
        super(context, tc);
        this.mContext = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Bundle doInBackground(Bundle... params) {
        Bundle args = params[0];
        Bundle data = super.doInBackground(params);

        data.putString("task", NAME);

        if (NetworkUtils.getNetworkStatus(mContext) == NetworkUtils.NETWORK_STATUS_DISCONNECTED) { //no internet connection
            data.putString("msg", "No internet connection");
            data.putDouble("code", 409);
        } else {
            HashMap<String, String> mmap = new HashMap<String, String>();
            mmap.put("uuid", args.getString("uuid"));
            mmap.put("token", args.getString("token"));
            mmap.put("cuuid", args.getString("cuuid"));
            // card_id is read as an int and sent as text, so a missing key gives Bundle's default
            // of 0 and "0" is posted.
            mmap.put("card_id", String.valueOf(args.getInt("card_id")));
            // For plastic cards the cuid value is sent as pcard_id and no username goes out. For
            // app cards both cuid and username are sent.
            if (args.getBoolean("plastic")) {
                mmap.put("pcard_id", args.getString("cuid"));
            } else {
                mmap.put("cuid", args.getString("cuid"));
                mmap.put("username", args.getString("username"));
            }
            // The same id value is sent as formula_id or as pp_id, depending on isformula.
            if (args.getBoolean("isformula")) {
                mmap.put("formula_id", args.getString("id"));
            } else {
                mmap.put("pp_id", args.getString("id"));
            }
            mmap.put("remark", args.getString("remark"));
            mmap.put("private_remark", args.getString("private_remark"));
            mmap.put("transaction_token", args.getString("transaction_token"));

            // An English locale keeps '.' as the decimal separator. With at most two fraction
            // digits, none forced and no grouping, 1234.567 becomes "1234.57", 10.0 becomes "10"
            // and 12500.5 becomes "12500.5".
            NumberFormat decimalFormat = NumberFormat.getInstance(new Locale("en", "EN"));
            decimalFormat.setMaximumFractionDigits(2);
            decimalFormat.setMinimumFractionDigits(0);
            decimalFormat.setGroupingUsed(false);
            mmap.put("point", decimalFormat.format(args.getDouble("point")));

            http = new HttpUtils();
            http.setConnectionTimeout(timeout * 1000);
            http.setSocketTimeout(timeout * 1000);
            String res = http.post(mContext, URL, mmap);
            data = parseJSON(data, res);
        }

        return data;
    }

    @Override
    protected void onCancelled() {
        if (http != null) {
            http.cancelHttpRequest();
        }
        super.onCancelled();
    }

    private Bundle parseJSON(Bundle data, String responseJSON){
        if (responseJSON.length() == 0){
            data.putString("msg", "Request Timeout");
            data.putDouble("code", 408);
        }
        else {
            try {
                JSONObject json = new JSONObject(responseJSON);
                double code = json.getDouble("code");
                data.putString("msg", json.getString("msg"));
                data.putDouble("code", code);
                if (code == 200 || code == 201) { // success
                    JSONObject res = json.getJSONObject("data");
                    data.putString("tid", res.getString("tid"));
                    JSONObject point = res.getJSONObject("point");
                    // now and new are read with getInt, so a fractional balance such as 10.5
                    // arrives in the bundle as 10 under the dotted keys.
                    data.putInt("point.now", point.getInt("now"));
                    data.putInt("point.new", point.getInt("new"));
                    data.putString("point.remark", point.getString("remark"));
                } else {
                    data.putString("msg", json.getString("msg"));
                    data.putDouble("code", code);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // An unreadable reply is no success
                data.putString("msg", "Server error: " + e.getMessage());
                data.putDouble("code", 500);
            }
        }
        return data;
    }
}
