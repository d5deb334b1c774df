/*
 * Cancels an earlier use of customer points. doInBackground posts uuid, token, card_id, cuid,
 * username and the transaction id tid to cancel_use_customer_point, with 300-second timeouts.
 * parseJSON copies code and msg into a result Bundle tagged USE_CUSTOMER_POINT_CANCEL, and on a
 * 200 reply also copies the reply's data.tid as an int. Codes are stored as doubles on every path.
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

public class UseCustomerPointCancelTask extends MyAsyncTask {
    public static final String NAME = "USE_CUSTOMER_POINT_CANCEL";
    private static final String URL = Config.API_URL + "cancel_use_customer_point";
    private HttpUtils http;
    public int timeout = 300;
    private Context mContext;

    public UseCustomerPointCancelTask(Context context, TaskCallbacks task) {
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
            HashMap<String, String> stringMap = new HashMap<String, String>();
            stringMap.put("uuid", data_pack.getString("uuid"));
            stringMap.put("token", data_pack.getString("token"));
            // card_id and tid are read as ints and sent as decimal strings; an absent key gives
            // "0".
            stringMap.put("card_id", String.valueOf(data_pack.getInt("card_id")));

            stringMap.put("cuid", data_pack.getString("cuid"));
            stringMap.put("username", data_pack.getString("username"));
            stringMap.put("tid", String.valueOf(data_pack.getInt("tid")));
            http = new HttpUtils();
            // timeout is in seconds, so 300 becomes 300000 for both limits.
            http.setConnectionTimeout(timeout*1000);
            http.setSocketTimeout(timeout*1000);
            rawdata = http.post(mContext, URL, stringMap);

            result = parseJSON(result, rawdata);
        } else{
            // no connections
            result.putString("msg", "No internet connection");
            result.putDouble("code", 409.0);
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
        double status_code;
        // An empty reply is reported as a 408 timeout.
        if(rawdata.length()==0){
            result.putString("msg", "Request Timeout");
            result.putDouble("code", 408.0);
        }else {
            try {
                JSONObject jobj = new JSONObject(rawdata);
                status_code = jobj.getDouble("code");
                result.putString("msg", jobj.getString("msg"));
                result.putDouble("code", status_code);
                if(status_code == 200){
                    JSONObject tidJSON = jobj.getJSONObject("data");
                    // data.tid is stored as an int, while the other data.* keys in these tasks are
                    // strings.
                    result.putInt("data.tid", tidJSON.getInt("tid"));
                }
            } catch (JSONException e) {
                // A parse failure is only logged. If it happens while reading data, the server's
                // code and msg are already in the bundle.
                e.printStackTrace();
            }
        }
        return result;
    }
}
