/*
 * Creates a member for an NFC card through the add_member endpoint on a background thread, sending
 * the card's pcard_id together with the holder's name and phone. doInBackground assembles the
 * form, adds birthday, level and gender only when they are given, and posts it through HttpUtils.
 * parseJSON then sets msg and code from the reply, and on 200 it adds credit and status. Results
 * carry the task name ADD_MEMBER, the same as AddMemberTask and AddPMemberTask.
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

public class AddNfcMemberTask extends MyAsyncTask {
    public static final String NAME = "ADD_MEMBER";
    private static final String URL_ADDMEMBER = Config.API_URL + "add_member";
    private static final String URL_REGISTER = Config.REGISTER_URL;
    private Context mContext;
    private HttpUtils http;
    /**
     * Seconds for the connect and socket timeouts; 300 becomes 300000 ms when the request is
     * built.
     */
    public int timeout = 300;

    public AddNfcMemberTask(Context context, TaskCallbacks tc) {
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
            mmap.put("card_id", String.valueOf(args.getInt("card_id")));
            mmap.put("pcard_id", args.getString("pcard_id"));

            // The phone argument is sent under the form name mobile.
            mmap.put("mobile", args.getString("phone"));

            mmap.put("fname", args.getString("fname"));

            mmap.put("lname", args.getString("lname"));

            // Optional fields are skipped when missing or empty, so the server receives no
            // birthday key rather than an empty one.
            if(args.getString("birthday" ) != null && !args.getString("birthday" ).isEmpty())
                mmap.put("birthday", args.getString("birthday"));

            if(args.getString("level" ) != null && !args.getString("level" ).isEmpty())
                mmap.put("level", args.getString("level"));

            // The sex argument is sent under the form name gender.
            if(args.getString("sex" ) != null && !args.getString("sex" ).isEmpty())
                mmap.put("gender", args.getString("sex"));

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
        // An empty reply is treated as a timeout and reported as code 408.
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
                    // A reply without credit still produces data.credit, set to the string "0", so
                    // a 200 reply with a data object always has the key.
                    if(res.has("credit")){
                        data.putString("data.credit", res.getString("credit") );
                    }
                    else{
                        data.putString("data.credit", "0" );
                    }
                    data.putString("data.status", res.getString("status"));
                }
            } catch (JSONException e) {
                // A parse failure is only printed, and msg and code keep whatever was set before
                // the failure.
                e.printStackTrace();
            }
        }
        return data;
    }
}
