/*
 * Loads a card's full detail from the server, flattens it into a result Bundle and keeps the raw
 * reply on disk so it can be read again offline. doInBackground posts uuid, token and card_id
 * through the http field, parses the reply with parseJSON and, only when the parsed code is 200,
 * writes the untouched reply to a file named "LM_DATA_DETAIL" plus the card id.
 * getCardDetailFromCache reads that file back and runs the same parseJSON, so cached and live
 * results carry the same keys. The "code" is a double: 409 offline, 408 for an empty reply, 500
 * for an unreadable one, otherwise the server's value.
 */
package com.synera.cards.merchant.task;

import android.content.Context;
import android.os.Bundle;

import com.synera.cards.merchant.Config;
import com.synera.cards.merchant.util.FileUtils;
import com.synera.cards.merchant.util.HttpUtils;
import com.synera.cards.merchant.util.NetworkUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCardDetailTask extends MyAsyncTask {

    private Context mContext;
    private HttpUtils http;

    public final static String NAME = "GET_CARD_DETAIL";

    private static final String URL = Config.API_URL + "get_card_detail";

    /**
     * Converted to milliseconds for both the connect and socket timeouts, so 300 gives 300000 ms.
     */
    public int timeout = 300; // second

    public GetCardDetailTask(Context context, TaskCallbacks callback) {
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

            // Reading the code back after parsing means only replies that parsed completely are
            // cached.
            if (returnBundle.getDouble("code") == 200) {

                // The raw JSON text is stored rather than the Bundle, which lets
                // getCardDetailFromCache rebuild every key through parseJSON.
                FileUtils.writeFile("LM_DATA_DETAIL" + bundles.getInt("card_id"), response, mContext);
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
     * Needs only the Context given to the constructor, so it works on an instance that is never
     * executed. When the read yields an empty string, parseJSON is skipped and the Bundle holds
     * only "task", so getDouble("code") on it returns Bundle's default of 0.0 rather than 408.
     */
    public Bundle getCardDetailFromCache(int card_id) {

        Bundle returnBundle = new Bundle();
        String data = FileUtils.readFileAsString("LM_DATA_DETAIL" + card_id, "", mContext);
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

                if (code == 200) {

                    JSONObject data = object.getJSONObject("data");

                    returnBundle.putString("data.card_id", data.getString("card_id"));
                    returnBundle.putString("data.name", data.getString("name"));
                    returnBundle.putString("data.description", data.getString("description"));
                    returnBundle.putString("data.benefits", data.getString("benefits"));
                    returnBundle.putString("data.price", data.getString("price"));
                    returnBundle.putString("data.verify_code", data.getString("verify_code"));
                    returnBundle.putString("data.image", data.getString("image"));
                    returnBundle.putString("data.seed", data.getString("seed"));


                    // Each of the six has_app_* flags defaults to 0 when the server omits it, so
                    // callers always find an int under these keys.
                    if (data.has("has_app_point")) {
                        returnBundle.putInt("data.has_app_point", data.getInt("has_app_point"));
                    } else {
                        returnBundle.putInt("data.has_app_point", 0);
                    }

                    if (data.has("has_app_helpdesk")) {
                        returnBundle.putInt("data.has_app_helpdesk", data.getInt("has_app_helpdesk"));
                    } else {
                        returnBundle.putInt("data.has_app_helpdesk", 0);
                    }
                    if (data.has("has_app_credits")) {
                        returnBundle.putInt("data.has_app_credits", data.getInt("has_app_credits"));
                    } else {
                        returnBundle.putInt("data.has_app_credits", 0);
                    }
                    if (data.has("has_app_plastic")) {
                        returnBundle.putInt("data.has_app_plastic", data.getInt("has_app_plastic"));
                    } else {
                        returnBundle.putInt("data.has_app_plastic", 0);
                    }
                    if (data.has("has_app_nfcplastic")) {
                        returnBundle.putInt("data.has_app_nfcplastic", data.getInt("has_app_nfcplastic"));
                    } else {
                        returnBundle.putInt("data.has_app_nfcplastic", 0);
                    }



                    if (data.has("has_app_offline_subscription")) {
                        returnBundle.putInt("data.has_app_offline_subscription", data.getInt("has_app_offline_subscription"));
                    } else {
                        returnBundle.putInt("data.has_app_offline_subscription", 0);
                    }
                    // The three credit arrays are parallel: index x in credit.cdid, credit.name
                    // and credit.unit describes the same credit. Without "credits" none of these
                    // keys is written and getStringArray returns null for them.
                    if (data.has("credits")) {
                        JSONArray credit = data.getJSONArray("credits");
                        int creditLen = credit.length();
                        String cdids[] = new String[creditLen];
                        String credit_names[] = new String[creditLen];
                        String credit_units[] = new String[creditLen];
                        for (int x = 0; x < creditLen; x++) {
                            JSONObject c = credit.getJSONObject(x);
                            cdids[x] = c.getString("cdid");
                            credit_names[x] = c.getString("credit_name");
                            credit_units[x] = c.getString("credit_unit");
                        }
                        returnBundle.putStringArray("credit.cdid",cdids);
                        returnBundle.putStringArray("credit.name",credit_names);
                        returnBundle.putStringArray("credit.unit",credit_units);
                    }

                    if (data.has("levels")) {
                        // levels is kept as its raw JSON text, or an empty string when absent, for
                        // the caller to parse.
                        returnBundle.putString("levels", data.getString("levels"));
                    } else {
                        returnBundle.putString("levels", "");
                    }

                    // When point_product is present it must hold both an "add" and a "use" array;
                    // a missing one throws and the whole reply ends as code 500.
                    if (data.has("point_product")) {
                        JSONArray add = data.getJSONObject("point_product").getJSONArray("add");
                        int addlen = add.length();
                        String adds[] = new String[addlen];
                        String add_ids[] = new String[addlen];
                        String add_remarks[] = new String[addlen];
                        String add_amounts[] = new String[addlen];
                        String add_editables[] = new String[addlen];
                        String add_units[] = new String[addlen];
                        boolean is_formula[] = new boolean[addlen];

                        for (int x = 0; x < addlen; x++) {
                            JSONObject p = add.getJSONObject(x);
                            adds[x] = p.getString("name");
                            // A formula entry takes its id from formula_id and is always marked
                            // editable "1"; a plain entry uses id and the server's editable value.
                            // The is_formula array tells callers which kind each id is, e.g. an
                            // entry with formula_id "7" yields id "7", formula true, editable "1".
                            if (p.has("formula_id")) {
                                add_ids[x] = p.getString("formula_id");
                                is_formula[x] = true;
                                add_editables[x] = "1";
                            } else {
                                add_ids[x] = p.getString("id");
                                is_formula[x] = false;
                                add_editables[x] = p.getString("editable");
                            }

                            // Entries without a currency get the unit "THB".
                            if(p.has("currency")){
                                add_units[x] = p.getString("currency");
                            }else{
                                add_units[x]="THB";
                            }
                            add_remarks[x] = p.getString("remark");
                            add_amounts[x] = p.getString("amount");
                        }

                        // All seven add arrays share one length and index order, one slot per
                        // entry of the add array.
                        returnBundle.putStringArray("point_product.add.name", adds);
                        returnBundle.putStringArray("point_product.add.id", add_ids);
                        returnBundle.putStringArray("point_product.add.remark", add_remarks);
                        returnBundle.putStringArray("point_product.add.amount", add_amounts);
                        returnBundle.putStringArray("point_product.add.editable",add_editables);
                        returnBundle.putBooleanArray("point_product.add.formula",is_formula);
                        returnBundle.putStringArray("point_product.add.unit",add_units);

                        JSONArray use = data.getJSONObject("point_product").getJSONArray("use");
                        int uselen = use.length();
                        String uses[] = new String[uselen];
                        String use_ids[] = new String[uselen];
                        String use_remarks[] = new String[uselen];
                        String use_amounts[] = new String[uselen];
                        String use_editable[] = new String[uselen];
                        // Use entries get no formula or currency handling, so each one must carry
                        // name, id, remark, amount and editable or parsing fails.
                        for (int x = 0; x < uselen; x++) {
                            JSONObject p = use.getJSONObject(x);
                            uses[x] = p.getString("name");
                            use_ids[x] = p.getString("id");
                            use_remarks[x] = p.getString("remark");
                            use_amounts[x] = p.getString("amount");
                            use_editable[x] = p.getString("editable");
                        }

                        returnBundle.putStringArray("point_product.use.name", uses);
                        returnBundle.putStringArray("point_product.use.id", use_ids);
                        returnBundle.putStringArray("point_product.use.remark", use_remarks);
                        returnBundle.putStringArray("point_product.use.amount", use_amounts);
                        returnBundle.putStringArray("point_product.use.editable", use_editable);

                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
                // An unreadable reply is no success
                returnBundle.putString("msg", "Server error: " + e.getMessage());
                // This overwrites any code already stored, so a reply that reported 200 but had
                // incomplete data ends as 500, which also keeps doInBackground from caching it.
                returnBundle.putDouble("code", 500);
            }

        }

        return returnBundle;
    }
}
