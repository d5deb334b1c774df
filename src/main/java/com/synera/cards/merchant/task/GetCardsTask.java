/*
 * Fetches the merchant's card list from the get_cards endpoint on a background thread and turns
 * the JSON reply into a Bundle of parallel string lists, one list per card field. doInBackground
 * checks connectivity, posts uuid and token, parses the reply with parseJSON and, on code 200,
 * saves the raw reply so getCardFromCache can rebuild the same Bundle later without the network.
 * Parsing also stores each active card's permission flags in the shared PermissionHelper instance,
 * so both the live path and the cached path refresh it. onCancelled aborts the request held in the
 * http field.
 */
package com.synera.cards.merchant.task;

import android.content.Context;
import android.os.Bundle;

import com.synera.cards.merchant.Config;
import com.synera.cards.merchant.helper.PermissionHelper;
import com.synera.cards.merchant.helper.Permissions;
import com.synera.cards.merchant.util.FileUtils;
import com.synera.cards.merchant.util.HttpUtils;
import com.synera.cards.merchant.util.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCardsTask extends MyAsyncTask {
    public static final String NAME = "GET_CARDS";

    private static final String URL = Config.API_URL + "get_cards";
    /**
     * Assigned only inside doInBackground so onCancelled can abort the request in flight; it stays
     * null when the task is offline or is cancelled before posting.
     */
    private HttpUtils http;

    /**
     * Timeout in seconds for both connecting and reading. It is multiplied by 1000 for HttpUtils,
     * so the default 300 becomes 300000 ms.
     */
    public int timeout = 300;
    private Context mContext;

    public GetCardsTask(Context context, TaskCallbacks callbacks) {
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
            // Offline requests never reach the server: they get code 409 with a fixed message, and
            // the cache is left as it was.
            case NetworkUtils.NETWORK_STATUS_DISCONNECTED:
                result.putString("msg", "No internet connection");
                result.putDouble("code", 409);
                break;

            default:
                HashMap<String, String> post = new HashMap<String, String>();

                post.put("uuid", param.getString("uuid"));
                post.put("token", param.getString("token"));

                http = new HttpUtils();
                http.setConnectionTimeout(timeout * 1000);
                http.setSocketTimeout(timeout * 1000);

                String raw = http.post(mContext, URL, post);

                result = parseJSON(result, raw);

                // Only a reply whose code is exactly 200 is cached. If parsing failed before the
                // code was stored, Bundle.getDouble yields 0.0, so nothing is written and the last
                // cached reply stays.
                if(result.getDouble("code") == 200)
                    FileUtils.writeFile("LM_DATA_CARDS", raw, mContext);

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
     * Rebuilds the card list from the last cached reply through the same parseJSON, which also
     * reloads permissions into PermissionHelper. When the read is empty, the bundle holds only
     * task, with no msg or code.
     */
    public Bundle getCardFromCache(){
        String raw = FileUtils.readFileAsString("LM_DATA_CARDS", "", mContext);

        Bundle result = new Bundle();
        result.putString("task", NAME);

        if(raw.length() > 0)
            result = parseJSON(result, raw);

        return result;
    }

    /**
     * Fills result in place and returns it. A JSONException is only logged, so keys put before it
     * stay, and code may be absent or left as the server sent it.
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
                if (code == 200) {
                    JSONArray data = jObject.getJSONArray("data");
                    int length = data.length();

                    // Parallel lists: index i of each list describes the same card, so all five
                    // lists have equal length.
                    ArrayList<String> card_id   = new ArrayList<String>();
                    ArrayList<String> name      = new ArrayList<String>();
                    ArrayList<String> description= new ArrayList<String>();
                    ArrayList<String> expired   = new ArrayList<String>();
                    ArrayList<String> status    = new ArrayList<String>();

                    PermissionHelper p = PermissionHelper.getInstance();

                    for(int i = 0; i < length; i++){
                        JSONObject jObj = data.getJSONObject(i);

                        final String card_status = jObj.getString("status");

                        // Only cards with status A are kept. For example, three entries with
                        // statuses A, S, A give lists of size 2, and every value in the status
                        // list is A.
                        if (card_status.contentEquals("A")) {
                            card_id.add(jObj.getString("card_id"));
                            name.add(jObj.getString("name"));
                            description.add(jObj.getString("description"));
                            expired.add(jObj.getString("expired"));
                            status.add(jObj.getString("status"));

                            // A card without a permission array causes no setPermission call, so
                            // PermissionHelper keeps whatever it held for that card_id.
                            if(jObj.has("permission")) {
                                JSONArray perm = jObj.getJSONArray("permission");
                                Permissions per = new Permissions();

                                // Each known perm_code switches on one flag. Unknown codes are
                                // ignored, and a repeated code sets the same flag again.
                                for (int j = 0; j < perm.length(); j++) {
                                    String pJObj = perm.getJSONObject(j).getString("perm_code");

                                    if (pJObj.contentEquals("M_POST")) per.post = true;
                                    else if (pJObj.contentEquals("M_COUPON")) per.coupon = true;
                                    else if (pJObj.contentEquals("M_POINT")) per.point = true;
                                    else if (pJObj.contentEquals("U_CREDITS")) per.ucredit = true;
                                    else if (pJObj.contentEquals("M_CREDITS")) per.mcredit = true;
                                    else if (pJObj.contentEquals("M_MEMBER")) per.member = true;
                                    else if (pJObj.contentEquals("M_HELPDESK")) per.helpdesk = true;
                                }

                               p.setPermission(jObj.getString("card_id"), per);
                            }
                        }
                    }

                    result.putStringArrayList("data.card_id", card_id);
                    result.putStringArrayList("data.name", name);
                    result.putStringArrayList("data.description", description);
                    result.putStringArrayList("data.expired", expired);
                    result.putStringArrayList("data.status", status);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }
}
