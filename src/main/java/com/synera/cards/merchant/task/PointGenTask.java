/*
 * Creates a points ticket. doInBackground reads uuid, token, card_id, amount and remark from the
 * input Bundle, post() sends them to the server's create_ticket endpoint, and parseJSON copies
 * code, msg and the reply's data.serial into a result Bundle tagged POINT_GET. The URL is built
 * from Config.SERVER_URL, and "code" is stored as an int on every path. The HttpUtils instance is
 * kept in a field so that onCancelled can cancel the request in flight.
 */
package com.synera.cards.merchant.task;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.synera.cards.merchant.Config;
import com.synera.cards.merchant.util.HashUtils;
import com.synera.cards.merchant.util.HttpUtils;
import com.synera.cards.merchant.util.NetworkUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PointGenTask extends MyAsyncTask {
    public static final String NAME = "POINT_GET";
    private static final String URL = Config.SERVER_URL + "api/points/create_ticket";
    private HttpUtils http;
    public int timeout = 10;
    boolean isRequesting;
    String result;
    /**
     * Shadows the base class field; both hold the context passed to the constructor.
     */
    private Context mContext;

    public PointGenTask(Context context, TaskCallbacks task) {
        super(context, task);
        mContext = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute(); // MyAsyncTask taskCallback
    }

    @Override
    protected Bundle doInBackground(Bundle... params) {
        Bundle data_pack = params[0];
        Bundle result = super.doInBackground(params);
        result.putString("task", NAME);
        String rawdata = "";
        if(NetworkUtils.getNetworkStatus(this.mContext) != NetworkUtils.NETWORK_STATUS_DISCONNECTED) {
            // card_id is read as an int and sent as its decimal string, so 42 becomes "42"; an
            // absent key gives 0.
            rawdata = post(data_pack.getString("uuid"),
                    data_pack.getString("token"),
                    String.valueOf(data_pack.getInt("card_id")),
                    data_pack.getString("amount"),
                    data_pack.getString("remark"));

            Log.d("mymy post response", rawdata);
            result = parseJSON(result, rawdata);

        } else{
            // no connections
            result.putString("msg", "No internet connection");
            result.putInt("code", 409);
        }
        return result;
    }

    @Override
    protected void onCancelled() {
        if (http != null){
            http.cancelHttpRequest();
        }
        super.onCancelled();
    }

    private Bundle parseJSON(Bundle result, String rawdata){
        int status_code;
        // An empty reply is treated as a timeout and reported as 408.
        if(rawdata.length()==0){
            result.putString("msg", "Request Timeout");
            result.putInt("code", 408);
        }else {
            try {
                JSONObject jobj = new JSONObject(rawdata);
                status_code = jobj.getInt("code");
                result.putString("msg", jobj.getString("msg"));
                result.putInt("code", status_code);
                JSONObject dd = jobj.getJSONObject("data");
                // If data or serial is missing, the catch writes 408 with the parse message,
                // replacing the server code already stored at this point.
                result.putString("serial", dd.getString("serial"));
            } catch (JSONException e) {
                result.putString("msg", "Network error:" + e.getMessage());
                result.putInt("code", 408);
                e.printStackTrace();
            }
        }
        return result;
    }

    private String post(String uuid, String token, String card_id, String amount, String remark){
        // isRequesting is true only while the blocking post runs.
        isRequesting = true;
        result = null;
        HashUtils hashUtils = new HashUtils();
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("uuid", uuid);
        hashMap.put("token", token);
        hashMap.put("card_id", card_id);
        hashMap.put("amount", amount);
        hashMap.put("remark", remark);

        // http is assigned before the blocking call, so a cancellation during the request finds it
        // and can cancel it.
        http = new HttpUtils();
        String rawdata = http.post(mContext, URL, hashMap);

        isRequesting = false;

        return rawdata;
    }
}
