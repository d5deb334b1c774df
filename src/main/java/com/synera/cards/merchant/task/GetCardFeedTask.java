/*
 * Loads a card's feed posts from the server, keeps only active ones in the result Bundle and
 * stores the raw reply on disk for offline reads. doInBackground posts uuid, token and card_id
 * through the http field, parses the reply with parseJSON and, only when the parsed code is 200,
 * writes the raw text to a file named "LM_DATA_FEED" plus the card id; getFromCache reads that
 * file back through the same parser. The "code" is a double: 409 offline, 408 for an empty reply,
 * 500 for an unreadable one, otherwise the server's value.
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

public class GetCardFeedTask extends MyAsyncTask {

    private Context mContext;
    private HttpUtils http;

    public final static String NAME = "GET_CARD_FEED";

    private static final String URL = Config.API_URL + "get_feed";

    /**
     * Converted to milliseconds for both the connect and socket timeouts, so 300 gives 300000 ms.
     */
    public int timeout = 300; // second

    public GetCardFeedTask(Context context, MyAsyncTask.TaskCallbacks callback) {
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

            // A reply that reported 200 but failed while its posts were read is already 500 here,
            // so it is not cached.
            if (returnBundle.getDouble("code") == 200) {

                FileUtils.writeFile("LM_DATA_FEED" + bundles.getInt("card_id"), response, mContext);
            }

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

    /**
     * Works without executing the task. If the read yields an empty string, only "task" is set and
     * the Bundle has no "code" key, so getDouble("code") returns 0.0.
     */
    public Bundle getFromCache(int card_id) {

        Bundle returnBundle = new Bundle();
        String data = FileUtils.readFileAsString("LM_DATA_FEED" + card_id, "", mContext);
        returnBundle.putString("task", NAME);

        if (data.length() > 0) {
            returnBundle = parseJSON(returnBundle, data);
        }

        return returnBundle;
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

                // The nine lists grow in step, so index i in each refers to the same post; they
                // are put into the Bundle only after the loop, so a failure on any post leaves no
                // data.* lists at all.
                if (code == 200) {

                    JSONArray data = object.getJSONArray("data");
                    int datalen = data.length();

                    ArrayList<String> pid = new ArrayList<String>();
                    ArrayList<String> card_id = new ArrayList<String>();
                    ArrayList<String> detail = new ArrayList<String>();
                    ArrayList<String> img_count = new ArrayList<String>();
                    ArrayList<String> post_date = new ArrayList<String>();
                    ArrayList<String> expire_date = new ArrayList<String>();
                    ArrayList<String> status = new ArrayList<String>();
                    ArrayList<String> create_by = new ArrayList<String>();
                    ArrayList<String> create_date = new ArrayList<String>();

                    for (int x = 0; x < datalen; x++) {
                        JSONObject s = data.getJSONObject(x);

                        // Only posts whose status is exactly "A" are kept, compared
                        // case-sensitively; for statuses A, X, A the lists end with two entries at
                        // indices 0 and 1, and data.status holds only "A".
                        if (s.getString("status").contentEquals("A")) {
                            pid.add(s.getString("pid"));
                            card_id.add(s.getString("card_id"));
                            detail.add(s.getString("detail"));
                            img_count.add(s.getString("img_count"));
                            post_date.add(s.getString("post_date"));
                            expire_date.add(s.getString("expire_date"));
                            status.add(s.getString("status"));
                            create_by.add(s.getString("create_by"));
                            create_date.add(s.getString("create_date"));
                        }

                    }

                    returnBundle.putStringArrayList("data.pid", pid);
                    returnBundle.putStringArrayList("data.card_id", card_id);
                    returnBundle.putStringArrayList("data.detail", detail);
                    returnBundle.putStringArrayList("data.img_count", img_count);
                    returnBundle.putStringArrayList("data.post_date", post_date);
                    returnBundle.putStringArrayList("data.expire_date", expire_date);
                    returnBundle.putStringArrayList("data.status", status);
                    returnBundle.putStringArrayList("data.create_by", create_by);
                    returnBundle.putStringArrayList("data.create_date", create_date);

                }

            } catch (JSONException e) {
                e.printStackTrace();
                // An unreadable reply is no success
                returnBundle.putString("msg", "Server error: " + e.getMessage());
                returnBundle.putDouble("code", 500);
            }

        }

        return returnBundle;
    }
}
