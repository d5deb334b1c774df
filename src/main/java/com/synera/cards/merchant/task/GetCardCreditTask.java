/*
 * Fetches a card's credit settings from the server and flattens the JSON reply into a result
 * Bundle tagged with NAME. doInBackground checks connectivity, posts uuid, token and card_id
 * through an HttpUtils instance kept in the http field, and hands the reply to parseJSON;
 * onCancelled uses the same field to abort a running request. The "code" is stored as a double:
 * 409 when offline, 408 for an empty reply, otherwise the server's value, and only 200 adds the
 * "data." fields.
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

public class GetCardCreditTask extends MyAsyncTask {

    private Context mContext;
    private HttpUtils http;

    public final static String NAME = "GET_CARD_CREDIT";

    private static final String URL = Config.API_URL + "get_card_credit";

    /**
     * Applied to both the connect and socket timeouts after conversion to milliseconds, so 300
     * gives 300000 ms; changing it before execute affects that request.
     */
    public int timeout = 300; // second

    public GetCardCreditTask(Context context, TaskCallbacks callback) {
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

        Bundle returnBundle = super.doInBackground(params);
        returnBundle.putString("task", NAME);

        if (NetworkUtils.getNetworkStatus(mContext) != NetworkUtils.NETWORK_STATUS_DISCONNECTED) {

            HashMap<String, String> postParams = new HashMap<String, String>();
            postParams.put("uuid", bundles.getString("uuid"));
            postParams.put("token", bundles.getString("token"));
            postParams.put("card_id", bundles.getInt("card_id")+"");

            http = new HttpUtils();
            http.setConnectionTimeout(timeout * 1000);
            http.setSocketTimeout(timeout * 1000);

            String response = http.post(mContext, URL,  postParams);
            returnBundle = parseJSON(returnBundle, response);

        } else {
            returnBundle.putString("msg", "No internet connection");
            returnBundle.putDouble("code", 409);
        }

        return returnBundle;
    }

    @Override
    protected void onCancelled() {

        if (http != null) {
            http.cancelHttpRequest();
        }

        super.onCancelled();
    }

    private Bundle parseJSON(Bundle returnBundle, String response) {

        if (response.length() == 0) {
            returnBundle.putString("msg", "Request Timeout");
            returnBundle.putDouble("code", 408);

        } else {

            try {
                JSONObject object = new JSONObject(response);

                double code = object.getDouble("code");

                returnBundle.putString("msg", object.getString("msg"));
                returnBundle.putDouble("code", code);

                // Each getter throws if its key is missing and the exception is only logged, so a
                // reply with code 200 but an incomplete data object keeps msg, code and whichever
                // fields were read before the failure.
                if (code == 200) {

                    JSONObject data = object.getJSONObject("data");

                    returnBundle.putBoolean("data.is_private", data.getBoolean("is_private"));
                    returnBundle.putBoolean("data.is_free", data.getBoolean("is_free"));
                    returnBundle.putInt("data.credit", data.getInt("credit"));
                    returnBundle.putInt("data.credit_add_membership", data.getInt("credit_add_membership"));
                    returnBundle.putInt("data.credit_extend_membership", data.getInt("credit_extend_membership"));
                    // The server keys can_subscribe and display_quota land under
                    // data.credit_cansubscribe and data.credit_displayquota, so callers read those
                    // Bundle keys, not the JSON names.
                    returnBundle.putBoolean("data.credit_cansubscribe",data.getBoolean("can_subscribe"));
                    returnBundle.putBoolean("data.credit_displayquota",data.getBoolean("display_quota"));


                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return returnBundle;
    }
}
