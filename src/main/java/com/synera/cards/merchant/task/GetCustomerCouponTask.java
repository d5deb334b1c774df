/*
 * Checks one customer's coupon through get_customer_coupon and, when the reply reports
 * usage_status L, immediately posts the same form to use_customer_coupon. Both replies are parsed
 * into one Bundle: parseJSON stores the coupon fields, then parseUseJSON replaces msg and code and
 * adds the use record, so callers see the outcome of the last call made. The http field holds the
 * single HttpUtils used for both posts, which lets onCancelled abort whichever one is in progress.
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

public class GetCustomerCouponTask extends MyAsyncTask {
    public static final String NAME = "GET_CUSTOMER_COUPON";

    private static final String URL = Config.API_URL + "get_customer_coupon";
    private HttpUtils http;

    public int timeout = 300;
    private Context mContext;

    boolean isFinish;

    public GetCustomerCouponTask(Context context, TaskCallbacks callbacks) {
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
            case NetworkUtils.NETWORK_STATUS_DISCONNECTED:
                result.putString("msg", "No internet connection");
                result.putDouble("code", 409);
                break;

            default:
                HashMap<String, String> post = new HashMap<String, String>();

                post.put("uuid", param.getString("uuid"));
                post.put("token", param.getString("token"));
                post.put("card_id", String.valueOf(param.getInt("card_id")));

                // getBoolean yields false when plastic is absent. For a plastic card the cuid
                // parameter is sent as pcard_id and no username is sent; otherwise cuid and
                // username go out under their own names.
                if(param.getBoolean("plastic")) {
                    post.put("pcard_id", param.getString("cuid"));
                } else {
                    post.put("cuid", param.getString("cuid"));
                    post.put("username", param.getString("username"));
                }

                // feed_id and coupon_id are read with getInt, so a missing key posts 0.
                post.put("feed_id", String.valueOf(param.getInt("feed_id")));
                post.put("coupon_id", String.valueOf(param.getInt("coupon_id")));

                http = new HttpUtils();
                http.setConnectionTimeout(timeout * 1000);
                http.setSocketTimeout(timeout * 1000);

                String raw = http.post(mContext, URL, post);

                result = parseJSON(result, raw);

                // The empty default means the second call runs only when parseJSON succeeded with
                // code 200 and usage_status is exactly L. Any other status leaves the check result
                // as the final answer.
                if(result.getString("data.usage_status", "").contentEquals("L")) {
                    String USE_URL = Config.API_URL + "use_customer_coupon";

                    // Reuses the same post map and http instance, so the use request carries
                    // identical fields and timeouts.
                    raw = http.post(mContext, USE_URL, post);
                    // The return value is ignored because parseUseJSON writes into result itself.
                    // data.feed_id is overwritten with the use reply's value and data.time is
                    // added, while the other data.* keys from the check remain.
                    parseUseJSON(result, raw);
                }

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
     * There is no empty-response check. An empty body makes the JSONObject constructor throw,
     * which is caught and reported as code 500, so the use does not pass for done.
     */
    private Bundle parseUseJSON(Bundle out, String raw){
        JSONObject jObject;

        try {
            jObject = new JSONObject(raw);
            double code = jObject.getDouble("code");

            out.putString("msg", jObject.getString("msg"));
            out.putDouble("code", code);
            // Only code 200 adds the use record; other codes just replace msg and code.
            if (code == 200) {
                JSONObject jObj = jObject.getJSONObject("data");
                out.putString("data.feed_id", jObj.getString("feed_id"));
                out.putString("data.time", jObj.getString("time"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // An unreadable reply is no success
            out.putString("msg", "Server error: " + e.getMessage());
            out.putDouble("code", 500);
        }

        return out;
    }

    private Bundle parseJSON(Bundle result, String raw){
        // An empty check reply becomes 408, which also keeps the use step from running.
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
                // end_time is stored as data.coupon_until, so callers must read that key.
                if (code == 200) {
                    JSONObject jObj = jObject.getJSONObject("data");
                    result.putString("data.feed_id", jObj.getString("feed_id"));
                    result.putString("data.coupon_id", jObj.getString("coupon_id"));
                    result.putString("data.expired_date", jObj.getString("expired_date"));
                    result.putString("data.status", jObj.getString("status"));
                    result.putString("data.usage_status", jObj.getString("usage_status"));
                    result.putString("data.coupon_type", jObj.getString("coupon_type"));
                    result.putString("data.coupon_detail", jObj.getString("coupon_detail"));
                    result.putString("data.coupon_until", jObj.getString("end_time"));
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
