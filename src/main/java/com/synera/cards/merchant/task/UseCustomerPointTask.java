/*
 * Sends a request to the server to spend points on a customer card, on a background thread, and
 * turns the JSON reply into a result Bundle. doInBackground first checks connectivity, then builds
 * form parameters from the input Bundle and picks a timeout. It posts through an HttpUtils
 * instance kept in a field so that onCancelled can abort it. parseJSON then writes msg, code and,
 * on success, the data keys into the same Bundle. When the device is offline it returns code 409
 * and sends no request.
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

public class UseCustomerPointTask extends MyAsyncTask{
	public final static String NAME = "USE_CUSTOMER_POINT";
	
	/**
	 * Stays null until doInBackground creates it, so a cancel that comes earlier has no request to
	 * abort.
	 */
	private HttpUtils http; 
	private Context mContext;
	private final static String URL = Config.API_URL+"use_customer_point_1stop";
	
	/**
	 * Timeout in seconds, used for both the connection and socket timeouts after conversion to
	 * milliseconds; it defaults to 300 and is lowered when the request refers to an existing
	 * transaction.
	 */
	public int timeout = 300; //seconds
	
	public UseCustomerPointTask(Context context, MyAsyncTask.TaskCallbacks taskCallbacks) {
		super(context, taskCallbacks);
		mContext = context;
	}
	
	@Override
	protected void onPreExecute(){
		super.onPreExecute();
	}
	
	@Override
	protected Bundle doInBackground(Bundle... bundles) {
		Bundle inBundle = bundles[0];
		// Starts from the superclass result and tags it with NAME under "task", then adds msg and
		// code to it on every path.
		Bundle result = super.doInBackground(bundles);
		result.putString("task", NAME);
		
		if(NetworkUtils.getNetworkStatus(mContext) == NetworkUtils.NETWORK_STATUS_DISCONNECTED){
	    	result.putString("msg", "No internet connection");
	    	result.putInt("code", 409); //409 CONFLICT
			return result;
		}
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uuid", inBundle.getString("uuid"));
		params.put("token", inBundle.getString("token"));
		params.put("card_id", String.valueOf(inBundle.getInt("card_id")));
		// The plastic flag picks the identifier keys: a plastic card sends the "cuid" value as
		// pcard_id, and any other card sends cuid together with username.
		if(inBundle.getBoolean("plastic")){
			params.put("pcard_id", inBundle.getString("cuid"));
		}else{
			params.put("cuid", inBundle.getString("cuid"));
			params.put("username", inBundle.getString("username"));	
		}
		params.put("private_remark", inBundle.getString("private_remark"));
		params.put("cuuid", inBundle.getString("cuuid"));
		// The input key "id" is sent as pp_id; card_id, trans_id and point are ints turned into
		// strings, and Bundle.getInt reads a missing key as 0.
		params.put("pp_id", inBundle.getString("id"));
		params.put("tid", String.valueOf(inBundle.getInt("trans_id")));
		params.put("remark", inBundle.getString("remark"));
		params.put("point", String.valueOf(inBundle.getInt("point")));
		params.put("transaction_token", inBundle.getString("transaction_token"));
		
		// For example, trans_id 12 sets the timeout to 45, which becomes 45000 ms below; trans_id
		// 0 keeps 300, which becomes 300000 ms.
		if(inBundle.getInt("trans_id") > 0) //relate to another transaction (with existing)
			this.timeout = 45;
		
		this.http = new HttpUtils();
		this.http.setConnectionTimeout(this.timeout * 1000);
		this.http.setSocketTimeout(this.timeout * 1000);
		
		String json = this.http.post(mContext, URL, params);
	    result = this.parseJSON(result, json);
	    
	    return result;
	}
	
	@Override
	protected void onCancelled() {
		if(this.http != null)
			this.http.cancelHttpRequest();
		super.onCancelled();
	}

	/**
	 * An empty reply means timeout code 408. Otherwise msg and code are always copied, while the
	 * data fields are read only for codes 200 or 201. A JSONException is printed, and the Bundle
	 * keeps whatever keys were written before the failure.
	 */
	private Bundle parseJSON(Bundle result, String json) {
		if(json.length() == 0){
			result.putString("msg", "Request Timeout");
	    	result.putInt("code", 408); //408: request timeout.
		}else{
		    try {
				JSONObject jObject  = new JSONObject(json);
				int returnCode = jObject.getInt("code");
				result.putString("msg", jObject.getString("msg"));
		    	result.putInt("code", returnCode);
		    	if(returnCode == 200 || returnCode == 201){
		    		JSONObject jData = jObject.getJSONObject("data");
		    		result.putInt("data.tid", jData.getInt("tid"));
		    		result.putInt("data.point", jData.getInt("point"));
		    		result.putInt("data.status", jData.getInt("status"));
		    		result.putString("data.remark", jData.getString("remark"));
		    		// point.new is first set from data.point and is overwritten by cust_point.new
		    		// when that object is present.
		    		result.putInt("point.new", jData.getInt("point"));
		    		if(jData.has("cust_point")){
		    			JSONObject jCustPoint = jData.getJSONObject("cust_point");
		    			result.putInt("point.now", jCustPoint.getInt("now"));
		    			result.putInt("point.new", jCustPoint.getInt("new"));
		    			result.putString("point.remark", jCustPoint.getString("remark"));
		    		}
		    	}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	    return result;
	}

}
