/*
 * Posts a feed entry for a card. The input Bundle supplies uuid, token, card_id, detail and
 * image_path. post() sends these as multipart form parts through a Retrofit LoginInterface client
 * based at Config.API_URL, and parseJSON copies code and msg from the reply into a result Bundle
 * tagged POST_FEED. A non-empty image_path attaches that file as an "image" part through
 * postFeed_img; otherwise postFeed sends only the text parts. The Retrofit call is kept in a field
 * so onCancelled can cancel it.
 */
package com.synera.cards.merchant.task;

import android.content.Context;
import android.os.Bundle;

import com.synera.cards.merchant.Config;
import com.synera.cards.merchant.api.LoginInterface;
import com.synera.cards.merchant.util.HttpUtils;
import com.synera.cards.merchant.util.NetworkUtils;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class PostFeedTask extends MyAsyncTask {
    public static final String NAME = "POST_FEED";
    private static final String URL = Config.API_URL + "post_feed";
    private HttpUtils http;
    // The upload in flight, which onCancelled cancels
    private Call<String> call;
    public int timeout = 10;
    boolean isRequesting;
    String result;
    private Context mContext;

    public PostFeedTask(Context context, TaskCallbacks task) {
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
            // card_id is read as an int and sent as its decimal string; an absent key gives "0".
            rawdata = post(data_pack.getString("uuid"),
                    data_pack.getString("token"),
                    String.valueOf(data_pack.getInt("card_id")),
                    data_pack.getString("detail"),
                    data_pack.getString("image_path"));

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
        if (call != null) {
            call.cancel();
        }
        super.onCancelled();
    }

    private Bundle parseJSON(Bundle result, String rawdata){

        double status_code;
        // post() returns null when execute throws an IOException or Retrofit yields no body, and
        // that case is reported as a 408 timeout, the same as an empty reply.
        if(rawdata == null || rawdata.length()==0){
            result.putString("msg", "Request Timeout");
            result.putDouble("code", 408.0);
        }else {
            try {
                JSONObject jobj = new JSONObject(rawdata);
                status_code = jobj.getDouble("code");
                result.putString("msg", jobj.getString("msg"));
                result.putDouble("code", status_code);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private String post(String uuid, String token, String card_id, String detail, String image_path){
        isRequesting = true;
        result = null;
        String rawdata =null;
        // A new OkHttpClient and Retrofit instance are built for each request.
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // request bodies carry the session token, so only basic request lines are logged
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(interceptor).build();
        Retrofit retrofit = new Retrofit.Builder()
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(ScalarsConverterFactory.create())
                .client(client)
                .baseUrl(Config.API_URL)
                .build();
        LoginInterface loginInterface = retrofit.create(LoginInterface.class);

        // Each text field becomes a form-data part.
        RequestBody _uuid = RequestBody.create(MultipartBody.FORM, uuid);
        RequestBody _token = RequestBody.create(MultipartBody.FORM, token);
        RequestBody _card_id = RequestBody.create(MultipartBody.FORM, card_id);
        RequestBody _detail = RequestBody.create(MultipartBody.FORM, detail);
        // image_path must not be null, because its length is read; an empty string means no image.
        if(image_path.length()>0){
            File file = new File(image_path);
            // The file is sent with the image/jpg type whatever its real format, under its own
            // file name.
            RequestBody requestFile = RequestBody.create(MediaType.parse("image/jpg"), file);
            MultipartBody.Part body = MultipartBody.Part.createFormData("image", file.getName(), requestFile);
            call = loginInterface.postFeed_img(_uuid, _token, _card_id, _detail, body);
        }else{
            call = loginInterface.postFeed(_uuid, _token, _card_id, _detail);
        }
        try {
            // execute() blocks this background thread until the reply arrives. isRequesting is
            // cleared only when it returns without throwing.
            rawdata = call.execute().body();
            isRequesting = false;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rawdata;
    }

}
