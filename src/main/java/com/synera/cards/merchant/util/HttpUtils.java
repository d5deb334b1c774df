/*
 * Sends form POSTs and blocks the calling thread until each one finishes, turning every failure
 * into an empty string. The timeouts are copied into a per-call client derived from the shared
 * one. After cancelHttpRequest has run, the current call is aborted and every later post on the
 * same instance returns "" without sending a request, because the flag is never cleared.
 */
package com.synera.cards.merchant.util;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Form-encoded POST for the tasks. post returns the response body, or "" on a timeout, an error or
 * after cancelHttpRequest, which the tasks report as 408.
 */
public class HttpUtils {
    // One connection pool and dispatcher for every task; each post sets its own timeouts
    private static final OkHttpClient CLIENT = new OkHttpClient();
    /**
     * In milliseconds; set them before post, because each post reads them when it builds its
     * client.
     */
    private int connectionTimeout = 30000;
    private int socketTimeout = 30000;
    private Call mCall;
    private boolean isCancelled = false;

    public void setConnectionTimeout(int timeout) {
        connectionTimeout = timeout;
    }

    public void setSocketTimeout(int timeout) {
        socketTimeout = timeout;
    }

    public String post(Context context, String url, HashMap<String, String> params) {
        OkHttpClient client = CLIENT.newBuilder()
                .connectTimeout(connectionTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(socketTimeout, TimeUnit.MILLISECONDS)
                .build();
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Entries with null values are left out of the body rather than sent.
            if (param.getValue() != null) {
                form.add(param.getKey(), param.getValue());
            }
        }
        Call call;
        // The flag check and the storing of the call share a lock with cancelHttpRequest. A cancel
        // therefore either stops the request here or finds mCall and cancels it, which makes
        // execute throw, and post then returns "".
        synchronized (this) {
            if (isCancelled) {
                return "";
            }
            call = client.newCall(new Request.Builder().url(url).post(form.build()).build());
            mCall = call;
        }
        try (Response response = call.execute()) {
            // Try-with-resources closes the response after its body is read.
            return response.body() != null ? response.body().string() : "";
        } catch (Exception e) {
            return "";
        }
    }

    public synchronized void cancelHttpRequest() {
        isCancelled = true;
        if (mCall != null) {
            mCall.cancel();
        }
    }
}
