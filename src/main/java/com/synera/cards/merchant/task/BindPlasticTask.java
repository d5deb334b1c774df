/*
 * Binds a plastic card, given by its barcode and NFC values, to a customer through the
 * bind_plastic_card endpoint on a background thread. doInBackground posts the form via HttpUtils.
 * parseJSON records only msg, code and the raw reply, with no fields specific to success. Being
 * offline gives code 409 and an empty reply 408.
 */
package com.synera.cards.merchant.task;

import android.os.Bundle;

import com.synera.cards.merchant.Config;
import com.synera.cards.merchant.util.HttpUtils;
import com.synera.cards.merchant.util.NetworkUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BindPlasticTask extends MyAsyncTask {
    public static final String NAME = "BIND_PLASTIC";
    private static final String URL = Config.API_URL + "bind_plastic_card";
    private android.content.Context mContext;
    private HttpUtils http;
    public int timeout = 300;

    public BindPlasticTask(android.content.Context context, TaskCallbacks tc){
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

        if(NetworkUtils.getNetworkStatus(mContext) != NetworkUtils.NETWORK_STATUS_DISCONNECTED){ //have internet connection
            HashMap<String, String> mmap = new HashMap<String, String>();
            mmap.put("barcode", args.getString("barcode"));
            mmap.put("nfc", args.getString("nfc"));
            mmap.put("uuid", args.getString("uuid"));
            mmap.put("token", args.getString("token"));
            // Here card_id is read as a string, whereas the member and point tasks read it as an
            // int.
            mmap.put("card_id", args.getString("card_id"));
            mmap.put("cuid", args.getString("cuid"));

            http = new HttpUtils();
            http.setConnectionTimeout(timeout * 1000);
            http.setSocketTimeout(timeout * 1000);
            String res = http.post(mContext, URL, mmap);
            data = parseJSON(data, res);
        } else {
            data.putString("msg", "No internet connection");
            data.putDouble("code", 409);
        }

        // The task name is added after either branch, so both offline and online results carry it.
        data.putString("task", NAME);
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
                // The code is read as an int and widened into the double slot. JSONObject.getInt
                // truncates, so 200.7 would be stored as 200.0.
                Integer code = json.getInt("code");
                data.putString("msg", json.getString("msg"));
                data.putDouble("code", code);
                // rawdata holds the whole reply, so callers can read fields that parseJSON does
                // not extract.
                data.putString("rawdata", responseJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return data;
    }
}
