/*
 * Gson model for a customer search reply: a code and msg beside an optional list of matches, each
 * a DataModel of card and contact fields.
 */
package com.synera.cards.merchant.model

import com.google.gson.annotations.SerializedName

class SearchCustomerResponse {
    /**
     * Left null when the reply has no data key, so readers must check it before iterating.
     */
    @SerializedName("data") var data: ArrayList<DataModel>? = null
    @SerializedName("code")var code:String = ""
    @SerializedName("msg") var msg:String = ""

    class DataModel {
        @SerializedName("pcard_id") var pcard_id:String = ""
        @SerializedName("pcard_no") var pcard_no:String = ""
        @SerializedName("uid") var uid:String = ""
        @SerializedName("card_type") var card_type:String = ""
        @SerializedName("name") var name:String = ""
        @SerializedName("mail") var mail:String = ""
        @SerializedName("fname") var fname:String = ""
        @SerializedName("lname") var lname:String = ""
        @SerializedName("tel") var tel:String = ""
        @SerializedName("remark") var remark:String = ""

    }
}
