/*
 * Registers a customer as a member of a card through the add_member endpoint on a background
 * thread and reports the result in a Bundle. doInBackground posts uuid, token, card_id, one
 * identity field and username via HttpUtils. parseJSON turns the reply into msg and code, and on
 * 200 it adds the member's credit and status. Being offline gives code 409, an empty reply 408 and
 * an unparsable reply 500. The HttpUtils field lets onCancelled abort the request.
 */
package com.synera.cards.merchant.task;

import android.os.Bundle;

import com.synera.cards.merchant.Config;
import com.synera.cards.merchant.util.HttpUtils;
import com.synera.cards.merchant.util.NetworkUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AddMemberTask extends MyAsyncTask {
    public static final String NAME = "ADD_MEMBER";
    private static final String URL = Config.API_URL + "add_member";
    private android.content.Context mContext;
    private HttpUtils http;
    public int timeout = 300;

    public AddMemberTask(android.content.Context context, MyAsyncTask.TaskCallbacks tc) {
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
            HashMap<String, String> mmap = new HashMap<>();
            mmap.put("uuid", args.getString("uuid"));
            mmap.put("token", args.getString("token"));
            mmap.put("card_id", String.valueOf(args.getInt("card_id")));
            // istag defaults to false when absent. When it is true, the plastic_ident value is
            // sent as pcard_id; otherwise cuid is sent.
            if(args.getBoolean("istag", false))
                mmap.put("pcard_id", args.getString("plastic_ident"));
            else
                mmap.put("cuid", args.getString("cuid"));

            // username is sent for tags and app cards alike.
            mmap.put("username", args.getString("username"));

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
                // Only 200 counts as success here, while the credit and point tasks also accept
                // 201. A 201 reply leaves just msg and code in the bundle.
                if (code == 200 ) { // success
                    JSONObject res = json.getJSONObject("data");
                    // credit and status are kept as strings. If either is missing, the catch below
                    // replaces the code with 500 even though msg and code were already set.
                    data.putString("data.credit", res.getString("credit") );
                    data.putString("data.status", res.getString("status") );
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
