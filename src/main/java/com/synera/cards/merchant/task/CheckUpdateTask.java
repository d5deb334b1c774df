/*
 * Asks the check_update endpoint whether a newer app build exists for the given code_version, on a
 * background thread. doInBackground posts uuid, token and code_version through HttpUtils.
 * parseJSON sets msg and code and saves the consent flag through UTIL.setConsent whenever the
 * reply carries one. On 200 it also copies the update's name, version, filename, checksum, size
 * and force flag into the bundle. Being offline gives code 409, an empty reply 408 and an
 * unparsable reply 500.
 */
package com.synera.cards.merchant.task;

import android.content.Context;
import android.os.Bundle;

import com.synera.cards.merchant.Config;
import com.synera.cards.merchant.util.HttpUtils;
import com.synera.cards.merchant.util.NetworkUtils;
import com.synera.cards.merchant.util.UTIL;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckUpdateTask extends MyAsyncTask {
    public static final String NAME = "CHECK_UPDATE_TASK";
    private static final String URL = Config.API_URL + "check_update";
    private Context mContext;
    private HttpUtils http;
    /**
     * Seconds for the connect and socket timeouts; the default 300 becomes 300000 ms.
     */
    public int timeout = 300;

    public CheckUpdateTask(Context context, TaskCallbacks tc) {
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

        data.putString("task", NAME);

        if (NetworkUtils.getNetworkStatus(mContext) == NetworkUtils.NETWORK_STATUS_DISCONNECTED) { //no internet connection
            data.putString("msg", "No internet connection");
            data.putDouble("code", 409);
        } else {
            HashMap<String, String> mmap = new HashMap<String, String>();
            mmap.put("uuid", args.getString("uuid"));
            mmap.put("token", args.getString("token"));
            // code_version is passed through as given. The reply's own code_version is stored
            // separately under data.code_version.
            mmap.put("code_version", args.getString("code_version"));
            http = new HttpUtils();
            http.setConnectionTimeout(timeout * 1000);
            http.setSocketTimeout(timeout * 1000);
            String res = http.post(mContext, URL, mmap);

            data = parseJSON(data, res);
        }

        return data;
    }

    @Override
    protected void onCancelled() {
        // Null when the task is cancelled before the request is built or while offline.
        if (http != null) {
            http.cancelHttpRequest();
        }
        super.onCancelled();
    }

    private Bundle parseJSON(Bundle data, String responseJSON) {
        if (responseJSON.length() == 0) {
            data.putString("msg", "Request Timeout");
            data.putDouble("code", 408);
        } else {
            try {
                JSONObject json = new JSONObject(responseJSON);
                double code = json.getDouble("code");
                data.putString("msg", json.getString("msg"));
                data.putDouble("code", code);

                // Consent is handled before the code check, so it is saved for any parsed reply
                // whose data object has it, even one that is not 200.
                if(json.has("data")) {
                    JSONObject jData = json.getJSONObject("data");
                    if(jData.has("consent")) {
                        // Only "y", in either letter case, saves true; any other value saves
                        // false.
                        UTIL.setConsent(this.mContext, jData.getString("consent").equalsIgnoreCase("y"));
                    }
                }

                // On 200, data and all six fields are required. A missing field throws and the reply
                // counts as a server error, while consent may already be saved.
                if (code == 200) {
                    JSONObject jData = json.getJSONObject("data");
                    data.putString("data.version_name", jData.getString("version_name"));
                    data.putString("data.code_version", jData.getString("code_version"));
                    data.putString("data.filename", jData.getString("filename"));
                    data.putString("data.md5", jData.getString("md5"));
                    // size is read as an int and is_force as a boolean. JSONObject also accepts
                    // the strings "true" and "false" for is_force.
                    data.putInt("data.size", jData.getInt("size") );
                    data.putBoolean("data.is_force", jData.getBoolean("is_force"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // An unreadable reply is no success
                data.putString("msg", "Server error: " + e.getMessage());
                data.putDouble("code", 500);
            }
        }
        return data;
    }
}
