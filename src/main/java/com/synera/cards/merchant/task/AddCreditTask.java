/*
 * Posts a credit top-up for one customer card to the add_customer_credits endpoint on a background
 * thread and returns the outcome in a Bundle. doInBackground builds the form from the first
 * argument Bundle, sends it through HttpUtils and passes the reply to parseJSON. parseJSON fills
 * msg and code, and on success it also adds the new credit figures. The HttpUtils instance is kept
 * in a field so onCancelled can abort the request in flight. Being offline gives code 409, an
 * empty reply 408 and an unparsable reply 500.
 */
package com.synera.cards.merchant.task;

import android.content.Context;
import android.os.Bundle;

import com.synera.cards.merchant.Config;
import com.synera.cards.merchant.util.HttpUtils;
import com.synera.cards.merchant.util.NetworkUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AddCreditTask extends MyAsyncTask {
    public static final String NAME = "ADD_CUSTOMER_CREDITS";
    private static final String URL = Config.API_URL + "add_customer_credits";
    private Context mContext;
    private HttpUtils http;
    /**
     * Seconds for both the connect and socket timeouts, multiplied by 1000 before use, so the
     * default 300 becomes 300000 ms. It is read in doInBackground, so set it before the task runs.
     */
    public int timeout = 300;


    public AddCreditTask(Context context, MyAsyncTask.TaskCallbacks tc) {
        super(context, tc);
        mContext = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Bundle doInBackground(Bundle... params) {
        // Only the first argument Bundle is read, and executing with no arguments throws here.
        Bundle args = params[0];
        Bundle data = super.doInBackground(params);
        data.putString("task",NAME);
        if (NetworkUtils.getNetworkStatus(mContext) != NetworkUtils.NETWORK_STATUS_DISCONNECTED) { //have internet connection
            HashMap<String, String> mmap = new HashMap<String, String>();
            mmap.put("uuid", args.getString("uuid"));
            mmap.put("token", args.getString("token"));
            mmap.put("card_id", args.getString("card_id"));
            // With plastic set, the value stored under cuid is sent as pcard_id instead of cuid,
            // so the server receives one of the two form names, not both.
            if(args.getBoolean("plastic")){
                mmap.put("pcard_id", args.getString("cuid"));
            }else{
                mmap.put("cuid", args.getString("cuid"));
            }
            mmap.put("cdid", args.getString("cdid"));
            mmap.put("remark", args.getString("remark"));
            mmap.put("private_remark", args.getString("private_remark"));
            mmap.put("amount", args.getString("amount"));
            mmap.put("transaction_token", args.getString("transaction_token"));

            http = new HttpUtils();
            http.setConnectionTimeout(timeout * 1000);
            http.setSocketTimeout(timeout * 1000);
            String res = http.post(mContext, URL, mmap);
            data = parseJSON(data, res);
        } else {
            data.putString("msg", "No internet connection");
            data.putDouble("code", 409);
        }
        return data;
    }

    @Override
    protected void onCancelled() {
        // http is still null if the task is cancelled before the request is built or while
        // offline, hence the check.
        if (http != null) {
            http.cancelHttpRequest();
        }
        super.onCancelled();
    }

    private Bundle parseJSON(Bundle data, String responseJSON){
        if (responseJSON.length() == 0){
            data.putString("msg", "Request Timeout");
            data.putDouble("code", 408);
        } else {
            try {
                JSONObject json = new JSONObject(responseJSON);
                double code = json.getDouble("code");
                data.putString("msg", json.getString("msg"));
                data.putDouble("code", code);
                // The raw reply is kept for every parsed code, not only on success, so callers can
                // inspect server error bodies.
                data.putString("rawdata", responseJSON);
                // Codes are compared as doubles, so a reply code of 200.0 matches. Any other code
                // leaves only msg, code and rawdata in the bundle.
                if (code == 200 || code == 201) { //success
                    JSONObject credit = json.getJSONObject("data").getJSONObject("credits");
                    data.putString("current", credit.getString("current"));
                    data.putString("remark", credit.getString("remark"));
                    // The credit object's new field is stored under the key amount in the result
                    // bundle.
                    data.putString("amount", credit.getString("new"));
                    data.putString("cduid", credit.getString("cduid"));
                }
            } catch (JSONException e){
                e.printStackTrace();
                // An unreadable reply is no success
                data.putString("msg", "Server error: " + e.getMessage());
                data.putDouble("code", 500);
            }
        }
        return data;
    }
}
