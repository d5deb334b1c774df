/*
 * Looks up a customer for one card through get_customer_info and, when the reply code is 200 or
 * 252, fetches get_card_detail and stores that second reply unparsed under rawCardDetail. The
 * customer is named either by a plastic card identifier (puid) or by cuid. parseJSON reads one of
 * three data shapes, card, plastic_card or user, into flat user.* keys, and for code 200 it also
 * reads card dates and the point history. Codes here are stored with putInt, so readers must use
 * getInt. onCancelled aborts whichever post the shared http field is running.
 */
package com.synera.cards.merchant.task;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.synera.cards.merchant.Config;
import com.synera.cards.merchant.util.HttpUtils;
import com.synera.cards.merchant.util.NetworkUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCustomerInfoTask extends MyAsyncTask {
    public static final String NAME = "GET_CUSTOMER_INFO";

    private static final String URL = Config.API_URL + "get_customer_info";
    private static final String URL_CARD = Config.API_URL + "get_card_detail";

    private HttpUtils http;

    public int timeout = 300;
    private Context mContext;

    public GetCustomerInfoTask(Context context, TaskCallbacks callbacks) {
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
                // Offline reports 408, the same code parseJSON uses for an empty reply, so callers
                // cannot tell the two apart by code.
                result.putInt("code", 408);
                break;

            default:
                HashMap<String, String> post = new HashMap<String, String>();

                post.put("uuid", param.getString("uuid"));
                post.put("uid", param.getString("uid"));
                post.put("token", param.getString("token"));
                post.put("card_id", param.getString("card_id"));

                // A puid takes precedence. cuid is sent only when there is no puid key.
                if(param.containsKey("puid")) {
                    String puid = param.getString("puid");

                    // Replace a leading '+' and two-digit country code with '0'
                    if(puid.charAt(0) == '+'){
                        // For example, +44123 becomes 0123. puid must be non-empty for the charAt
                        // check.
                        puid = "0" + puid.substring(3);
                    }

                    post.put("plastic_ident", puid);
                } else {
                    post.put("cuid", param.getString("cuid"));
                }

                // username is optional and is sent only when present.
                if(param.containsKey("username"))
                    post.put("username", param.getString("username"));

                http = new HttpUtils();
                http.setConnectionTimeout(timeout * 1000);
                http.setSocketTimeout(timeout * 1000);

                String raw = http.post(mContext, URL, post);

                result = parseJSON(result, raw);

                // 252 is treated like 200 here. If parsing stopped after the code was stored, that
                // code still applies, so the detail fetch can run even when parsing ended early.
                if(result.getInt("code") == 200 || (result.getInt("code") == 252)) {
                    HashMap<String, String> cardPost = new HashMap<String, String>();

                    cardPost.put("uuid", param.getString("uuid"));
                    cardPost.put("token", param.getString("token"));
                    cardPost.put("card_id", param.getString("card_id"));

                    // Reuses uuid, token and card_id from the lookup and the same http instance.
                    // The reply is kept as text, even when it is empty.
                    final String rawCardDetail = http.post(mContext, URL_CARD, cardPost);
                    result.putString("rawCardDetail", rawCardDetail);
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

    private Bundle parseJSON(Bundle out, String raw){
        // Writes the whole reply to the debug log before any check.
        Log.d("mymy json", raw);

        if (raw.length() == 0) {
            out.putString("msg", "Request Timeout");
            out.putInt("code", 408);
        } else {
            JSONObject jObject;

            try {
                jObject = new JSONObject(raw);


                int code = jObject.getInt("code");
                out.putString("msg", jObject.getString("msg"));
                out.putInt("code", code);
                // The raw reply is kept so callers can reach fields that are not copied here.
                out.putString("rawdata", raw);

                // Only 200 and 252 are read further; any other code keeps just msg, code and
                // rawdata.
                if (code == 200 || (code == 252)) {
                    JSONObject data = jObject.getJSONObject("data");

                    // Shapes are tried in order: card with user_info, then plastic_card, then a
                    // plain user. Each shape sets user.plastic, user.uid, user.username,
                    // user.fname, user.lname and user.pcard_no.
                    if(data.has("card")){
                        JSONObject card = data.getJSONObject("card");
                        JSONObject userinfo = data.getJSONObject("user_info");

                        if(card.has("branch_name"))
                            out.putString("user.branch", card.getString("branch_name"));
                        else
                            out.putString("user.branch", "");

                        // A card with pcard_id is plastic: its id becomes user.uid, and the card
                        // number from user_info doubles as the username.
                        if(card.has("pcard_id")) {
                            out.putBoolean("user.plastic", true);
                            out.putString("user.pcard_no", userinfo.getString("pcard_no"));
                            out.putString("user.uid", card.getString("pcard_id"));
                            out.putString("user.username", userinfo.getString("pcard_no"));
                            out.putString("user.fname", userinfo.getString("fname"));
                            out.putString("user.lname", userinfo.getString("lname"));
                        }
                        else {
                            out.putBoolean("user.plastic", false);
                            out.putString("user.uid", card.getString("uid"));
                            // JSON nulls become the literal text null instead of being left out.
                            out.putString("user.username", userinfo.isNull("name") ? "null" : userinfo.getString("name"));
                            out.putString("user.fname", userinfo.isNull("fname") ? "null" : userinfo.getString("fname"));
                            out.putString("user.lname", userinfo.isNull("lname") ? "null" : userinfo.getString("lname"));
                        }

                        // card.pcard_no, when present, overrides the value from user_info, and a
                        // blank or null-text value is stored as empty. Without it, a number
                        // already set in the plastic branch is kept, and otherwise empty is
                        // stored.
                        if(card.has("pcard_no")) {
                            final String pcard_no = card.getString("pcard_no");

                            if(pcard_no == null || pcard_no.isEmpty() || pcard_no.equalsIgnoreCase("null"))
                                out.putString("user.pcard_no", "");
                            else
                                out.putString("user.pcard_no", card.getString("pcard_no"));
                        } else if( out.getString("user.pcard_no", "").isEmpty() ) {
                            out.putString("user.pcard_no", "");
                        }

                        final String tmpUid = userinfo.isNull("uid") ? "null" : userinfo.getString("uid");
                        out.putString("uid", tmpUid);

                    } else if(data.has("plastic_card")) {
                        JSONObject pcard = data.getJSONObject("plastic_card");

                        out.putBoolean("user.plastic", true);
                        out.putString("user.uid", pcard.getString("pcard_id"));
                        out.putString("user.pcard_no", pcard.getString("pcard_no"));
                        out.putString("user.username", pcard.getString("pcard_no"));
                        out.putString("user.fname", pcard.getString("fname"));
                        out.putString("user.lname", pcard.getString("lname"));

                        // uid is set only when the plastic card lists one; otherwise the key stays
                        // unset.
                        if(pcard.has("uid")){
                            out.putString("uid", pcard.getString("uid"));
                        }
                    }
                    else {
                        out.putBoolean("user.plastic", false);

                        JSONObject user = data.getJSONObject("user");

                        out.putString("user.uid", user.getString("uid"));
                        out.putString("user.username", user.getString("username"));

                        // Empty defaults, replaced below when user_info is present.
                        out.putString("user.pcard_no", "");
                        out.putString("user.fname", "");
                        out.putString("user.lname", "");

                        out.putString("uid", user.getString("uid"));

                        if ( data.has("user_info")) {
                            JSONObject ud = data.getJSONObject("user_info");
                            out.putString("user.username", ud.getString("name"));
                            out.putString("user.fname", ud.getString("fname"));
                            out.putString("user.lname", ud.getString("lname"));
                        }
                    }

                    // Point data is read only for 200; a 252 reply skips to the shared fields
                    // below. For 200, data must hold card and point objects, or the JSONException
                    // ends parsing with only the keys put so far.
                    if(code == 200) {
                        JSONObject card = data.getJSONObject("card");

                        out.putString("card.created", card.getString("created"));
                        out.putString("card.expired", card.getString("expired"));
                        out.putString("card.status", card.getString("status"));

                        JSONObject pnt = data.getJSONObject("point");

                        out.putInt("point.now", pnt.getInt("now"));

                        // A missing expiring count is stored as 0, so the key is always present
                        // for code 200.
                        if(pnt.has("expiring")) {
                            out.putInt("point.expiring", pnt.getInt("expiring"));
                        }
                        else {
                            out.putInt("point.expiring", 0);
                        }

                        JSONArray hst = pnt.getJSONArray("history");
                        int hstLen = hst.length();

                        // Four parallel arrays, one slot per history entry, sized from the JSON
                        // array length.
                        String[] hstName = new String[hstLen];
                        int[] hstAt = new int[hstLen];
                        int[] hstAmount = new int[hstLen];
                        int[] hstBalance = new int[hstLen];

                        for (int i = 0; i < hst.length(); i++) {
                            JSONObject hstItem = hst.getJSONObject(i);

                            Log.d("mymy subhist", hstItem.toString());

                            hstName[i] = hstItem.getString("name");
                            // at, amount and balance arrive as strings and are parsed as decimal
                            // ints, for example amount -50 and balance 150.
                            hstAt[i] = Integer.parseInt(hstItem.getString("at"));
                            hstAmount[i] = Integer.parseInt(hstItem.getString("amount"));
                            hstBalance[i] = Integer.parseInt(hstItem.getString("balance"));
                        }

                        out.putStringArray("point.history.names", hstName);
                        out.putIntArray("point.history.ats", hstAt);
                        out.putIntArray("point.history.amounts", hstAmount);
                        out.putIntArray("point.history.balances", hstBalance);
                    }

                    // available_coupon and remark are required for both 200 and 252. tags stays
                    // unset when absent, while level falls back to empty.
                    out.putString("available_coupon", data.getString("available_coupon"));
                    out.putString("user.remark", data.getString("remark"));

                    if(data.has("tags"))
                        out.putString("user.tags", data.getString("tags"));
                    if(data.has("level_text"))
                        out.putString("user.level", data.getString("level_text"));
                    else
                        out.putString("user.level", "");


                    // uid2 always comes from data.user, so card and plastic_card replies must also
                    // hold a user object; uid may instead come from user_info or the plastic card.
                    JSONObject u = data.getJSONObject("user");

                    out.putString("uid2", u.getString("uid"));
                }
            } catch (JSONException e) {
                // Parse errors are only logged. Keys already written stay, and no code is present
                // when the error came before it was read.
                e.printStackTrace();
            }
        }

        return out;
    }
}
