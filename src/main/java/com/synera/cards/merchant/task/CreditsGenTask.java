/*
 * Sends a credit-creation request for a card to the server in the background and turns the JSON
 * reply into a result Bundle tagged with NAME. doInBackground checks connectivity, hands the input
 * fields to post, which fills a form map and sends it through an HttpUtils instance kept in the
 * http field, and then passes the reply text to parseJSON. onCancelled uses that same http field
 * to abort a request still in flight. The result carries an int "code": 409 when offline, 408 for
 * an empty reply, otherwise the server's own code with its "msg" and raw "data" string.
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

public class CreditsGenTask extends MyAsyncTask {

    private Context mContext;
    private HttpUtils http;

    public final static String NAME = "POINT_GET";

    private static final String URL = Config.SERVER_URL + "merchantjson/create_credit_qr";

    public int timeout = 10; // second

    /**
     * True only while post is running its HTTP call; set back to false once http.post returns.
     */
    boolean isRequesting;
    String result;

    public CreditsGenTask(Context context, TaskCallbacks callback) {
        super(context, callback);
        this.mContext = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Bundle doInBackground(Bundle... params) {
        Bundle bundles = params[0];

        // The Bundle from the superclass is extended in place, so whatever it already holds
        // reaches the caller alongside the keys added here.
        Bundle returnBundle = super.doInBackground(params);
String response;
        returnBundle.putString("task", NAME);

        if (NetworkUtils.getNetworkStatus(mContext) != NetworkUtils.NETWORK_STATUS_DISCONNECTED) {
            // card_id is held as an int in the input Bundle but sent as text, e.g. 42 becomes
            // "42"; a missing key reads as 0 and is sent as "0".
            response = post(
                    bundles.getString("uuid"),
                    bundles.getString("token"),
                    bundles.getInt("card_id")+"",
                    bundles.getString("amount"),
                    bundles.getString("cdid"),
                    bundles.getString("remark")
            );

            Log.d("mymy post response",response);

            returnBundle = parseJSON(returnBundle, response);

        } else {
            returnBundle.putString("msg", "No internet connection");
            returnBundle.putInt("code", 409);
        }

        return returnBundle;
    }

    @Override
    protected void onCancelled() {

        // http is assigned only inside post, so it is still null if the task is cancelled before
        // the request starts.
        if (http != null) {
            http.cancelHttpRequest();
        }

        super.onCancelled();
    }

    private Bundle parseJSON(Bundle returnBundle, String response) {

        // An empty reply is treated as a timeout. Codes here are stored with putInt, so callers
        // must read them with getInt, unlike the tasks that use putDouble.
        if (response.length() == 0) {
            returnBundle.putString("msg", "Request Timeout");
            returnBundle.putInt("code", 408);

        } else {

            try {
                JSONObject object = new JSONObject(response);
                // code is read before anything is written, so a reply without "code" leaves no msg
                // or code in the Bundle; a missing "data" still leaves msg and code in place
                // because they were written first.
                int code = object.getInt("code");

                returnBundle.putString("msg", object.getString("msg"));
                returnBundle.putInt("code", code);
                returnBundle.putString("data", object.getString("data"));

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return returnBundle;
    }


    private String post(String uuid, String token, String card_id, String amount,String cdid,String remark) {

        isRequesting = true;
        result = null;
        HashUtils hashUtils = new HashUtils();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uuid", uuid);
        params.put("token", token);
        params.put("card_id", card_id);
        params.put("cdid", cdid);
        params.put("remark", remark);
        params.put("amount", amount);

        http = new HttpUtils();
        String response = http.post(mContext, URL, params);

        isRequesting = false;
        return response;
    }
}
