/*
 * Creates a member from a phone number and name through the add_member endpoint on a background
 * thread, sending no card identifier besides card_id. doInBackground builds the form from the
 * first argument Bundle, posts it via HttpUtils and passes the reply to parseJSON. parseJSON sets
 * msg and code, and on 200 it adds an integer credit and a status string. Being offline gives code
 * 409 and an empty reply 408. onCancelled aborts the request through the shared HttpUtils field.
 */
package com.synera.cards.merchant.task;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.synera.cards.merchant.Config;
import com.synera.cards.merchant.util.HttpUtils;
import com.synera.cards.merchant.util.NetworkUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AddPMemberTask extends MyAsyncTask {
    public static final String NAME = "ADD_MEMBER";
    private static final String URL_ADDMEMBER = Config.API_URL + "add_member";
    private static final String URL_REGISTER = Config.REGISTER_URL;
    private Context mContext;
    private HttpUtils http;
    public int timeout = 300;

    public AddPMemberTask(Context context, TaskCallbacks tc) {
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

        if (NetworkUtils.getNetworkStatus(mContext) != NetworkUtils.NETWORK_STATUS_DISCONNECTED) { //have internet connection
            HashMap<String, String> mmap = new HashMap<String, String>();

            mmap.put("uuid", args.getString("uuid"));
            mmap.put("token", args.getString("token"));
            // card_id is taken as an int and posted as text, so an absent key gives "0".
            mmap.put("card_id", String.valueOf(args.getInt("card_id")));

            // The phone argument goes out under the form name mobile.
            mmap.put("mobile", args.getString("phone"));

            mmap.put("fname", args.getString("fname"));

            mmap.put("lname", args.getString("lname"));

            http = new HttpUtils();
            http.setConnectionTimeout(timeout * 1000);
            http.setSocketTimeout(timeout * 1000);
            String res = http.post(mContext, URL_ADDMEMBER, mmap);
            Log.d("mymy response", res );

            data = parseJSON(data, res);
        } else {
            data.putString("msg", "No internet connection");
            data.putDouble("code", 409);
        }
        return data;
    }

    @Override
    protected void onCancelled() {
        // Null when the task is cancelled before the request is built or while offline.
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
                if (code == 200 ) { // success
                    JSONObject res = json.getJSONObject("data");
                    if(res.has("credit")){
                        // Unlike AddNfcMemberTask, credit is stored as an int here, so callers
                        // must use getInt for data.credit. A fractional credit such as 12.5
                        // becomes 12, and a non-numeric one throws.
                        data.putInt("data.credit", res.getInt("credit") );
                    }
                    else{
                        // An absent credit defaults to 0, so the key exists on every 200 reply
                        // that has a data object.
                        data.putInt("data.credit", 0 );
                    }
                    data.putString("data.status", res.getString("status"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return data;
    }
}
