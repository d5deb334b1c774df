/*
 * Runs a login request on a background thread. It takes a Bundle holding user, pass and uuid,
 * posts them to the login endpoint through HttpUtils, and turns the JSON reply into a result
 * Bundle tagged "task" = LOGIN. MyAsyncTask then hands that Bundle to the attached callback in
 * onPostExecute. The "code" value is stored as a double on every path: the server's own code, 500
 * when the reply cannot be parsed, or 409 when there is no network.
 */
package com.synera.cards.merchant.task;

import android.content.Context;
import android.os.Bundle;

import com.synera.cards.merchant.Config;
import com.synera.cards.merchant.util.HashUtils;
import com.synera.cards.merchant.util.HttpUtils;
import com.synera.cards.merchant.util.NetworkUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends MyAsyncTask {
    public static final String NAME = "LOGIN";
    private static final String URL = Config.API_URL + "login";

    public LoginTask(Context context, TaskCallbacks task) {
        super(context, task);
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
        double status_code;
        if(NetworkUtils.getNetworkStatus(this.mContext) != NetworkUtils.NETWORK_STATUS_DISCONNECTED) {
            HashUtils hashUtils = new HashUtils();
            HashMap<String, String> stringMap = new HashMap<String, String>();
            stringMap.put("user", data_pack.getString("user"));
            // The password goes through hashUtils.md5 before it is sent, so the server never
            // receives it as entered.
            stringMap.put("pass", hashUtils.md5(data_pack.getString("pass")));
            stringMap.put("uuid", data_pack.getString("uuid"));
            HttpUtils http = new HttpUtils();
            rawdata = http.post(mContext, URL, stringMap);
            try {
                JSONObject jobj = new JSONObject(rawdata);
                status_code = jobj.getDouble("code");
                result.putString("msg", jobj.getString("msg"));
                result.putDouble("code", status_code);
                // Only a 200 reply is read for its "data" object; any other code leaves just msg
                // and code in the bundle.
                if (status_code == 200) {
                    // 200 OK
                    jobj = jobj.getJSONObject("data");
                    // The uuid is echoed from the request input, not taken from the reply.
                    result.putString("data.uuid", data_pack.getString("uuid"));
                    result.putString("data.token", jobj.getString("token"));
                    result.putString("data.mid", jobj.getString("mid"));
                    result.putString("data.name", jobj.getString("name"));
                    // The server's "position" field is exposed to callers under the key
                    // "data.permission".
                    result.putString("data.permission", jobj.getString("position"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // An unreadable reply is no success
                result.putString("msg", "Server error: " + e.getMessage());
                // Writing 500 replaces any code already stored. A 200 reply whose data part is
                // missing a field may already have put some data.* keys, but it still ends as a
                // failure.
                result.putDouble("code", 500);
            }
        } else{
            // no connections
            result.putString("msg", "No internet connection");
            result.putDouble("code", 409.0);
        }

        return result;
    }

}
