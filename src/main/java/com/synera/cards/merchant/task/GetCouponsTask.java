/*
 * Fetches the coupons of one card from the get_coupons endpoint and turns the reply into a Bundle
 * of parallel string lists. doInBackground checks connectivity, posts uuid, token and card_id,
 * parses the reply and, on code 200, saves it under a file name that includes the card id, so
 * getCouponsFromCache can rebuild each card's list offline. onCancelled aborts the request kept in
 * the http field.
 */
package com.synera.cards.merchant.task;

import android.content.Context;
import android.os.Bundle;

import com.synera.cards.merchant.Config;
import com.synera.cards.merchant.util.FileUtils;
import com.synera.cards.merchant.util.HttpUtils;
import com.synera.cards.merchant.util.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCouponsTask extends MyAsyncTask {
    public static final String NAME = "GET_COUPONS";

    private static final String URL = Config.API_URL + "get_coupons";
    private HttpUtils http;

    /**
     * Seconds; converted to milliseconds by multiplying by 1000 before use.
     */
    public int timeout = 300;
    private Context mContext;
    public GetCouponsTask(Context context, TaskCallbacks callbacks) {
        super(context, callbacks);
        mContext = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Bundle doInBackground(Bundle... bundles) {
        Bundle param = bundles[0];
        Bundle result = super.doInBackground(bundles);
        result.putString("task", NAME);

        switch (NetworkUtils.getNetworkStatus(mContext)){
            // Offline gives code 409 without contacting the server, and no cache file is touched.
            case NetworkUtils.NETWORK_STATUS_DISCONNECTED:
                result.putString("msg", "No internet connection");
                result.putDouble("code", 409);
                break;

            default:
                HashMap<String, String> post = new HashMap<String, String>();

                post.put("uuid", param.getString("uuid"));
                post.put("token", param.getString("token"));
                // card_id is read with getInt, so a missing key posts 0. The same value also names
                // the cache file below.
                post.put("card_id", String.valueOf(param.getInt("card_id")));

                http = new HttpUtils();
                http.setConnectionTimeout(timeout * 1000);
                http.setSocketTimeout(timeout * 1000);

                String raw = http.post(mContext, URL, post);

                result = parseJSON(result, raw);

                // An empty reply (408) and an unreadable one (500) are not 200, so only a readable
                // success replaces the cache. For example, card 12 is cached as LM_DATA_COUPONS12.
                if(result.getDouble("code") == 200)
                    FileUtils.writeFile("LM_DATA_COUPONS" + String.valueOf(param.getInt("card_id")), raw, mContext);

                break;
        }

        return result;
    }

    @Override
    protected void onCancelled() {
        if(http != null)
            http.cancelHttpRequest();
        super.onCancelled();
    }

    /**
     * Parses the reply cached for cardId. When the read is empty, only task is set, with no msg or
     * code.
     */
    public Bundle getCouponsFromCache(int cardId){
        Bundle result = new Bundle();

        String raw = FileUtils.readFileAsString("LM_DATA_COUPONS" + String.valueOf(cardId), "", mContext);
        result.putString("task", NAME);

        if(raw.length() > 0)
            result = parseJSON(result, raw);

        return result;
    }

    /**
     * An empty response becomes code 408, and one that can't be read code 500.
     */
    private Bundle parseJSON(Bundle result, String raw){
        if(raw.length() == 0){
            result.putString("msg", "Request Timeout");
            result.putDouble("code", 408);
        }
        else {
            JSONObject jObject;

            try {
                jObject = new JSONObject(raw);
                double code = jObject.getDouble("code");

                result.putString("msg", jObject.getString("msg"));
                result.putDouble("code", code);
                // Non-200 codes keep only msg and code, with no data lists.
                if (code == 200) {
                    JSONArray data = jObject.getJSONArray("data");
                    int length = data.length();

                    // Parallel lists, one entry per coupon in response order, all of equal length.
                    // Every coupon is kept, with no status filter.
                    ArrayList<String> coupon_id     = new ArrayList<String>();
                    ArrayList<String> detail        = new ArrayList<String>();
                    ArrayList<String> verify_code   = new ArrayList<String>();
                    ArrayList<String> begin_date    = new ArrayList<String>();
                    ArrayList<String> expire_date   = new ArrayList<String>();

                    for(int i = 0; i < length; i++){
                        JSONObject jObj = data.getJSONObject(i);

                        coupon_id.add(jObj.getString("coupon_id"));
                        detail.add(jObj.getString("detail"));
                        verify_code.add(jObj.getString("verify_code"));
                        begin_date.add(jObj.getString("begin_date"));
                        expire_date.add(jObj.getString("expire_date"));
                    }

                    result.putStringArrayList("data.coupon_id", coupon_id);
                    result.putStringArrayList("data.detail", detail);
                    result.putStringArrayList("data.verify_code", verify_code);
                    result.putStringArrayList("data.begin_date", begin_date);
                    result.putStringArrayList("data.expire_date", expire_date);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // An unreadable reply is no success
                result.putString("msg", "Server error: " + e.getMessage());
                result.putDouble("code", 500);
            }
        }

        return result;
    }
}
