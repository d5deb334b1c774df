/*
 * Holds one card as Gson reads it from JSON, each property bound to its key through
 * SerializedName.
 */
package com.synera.cards.merchant.model

import com.google.gson.annotations.SerializedName

/**
 * Text fields default to empty and the Int flags to 0, but levels has no default, so it must be
 * supplied whenever the class is built in code.
 */
data class CardModel(
    @SerializedName("card_id") var card_id:String = "",
    @SerializedName("name") var name:String = "",
    @SerializedName("description") var description:String = "",
    @SerializedName("benefits") var benefits:String = "",
    @SerializedName("price") var price:String = "",
    @SerializedName("verify_code") var verify_code:String = "",
    @SerializedName("image") var image:String = "",
    @SerializedName("seed") var seed:String = "",
    @SerializedName("levels") var levels:ArrayList<Levels>,
    @SerializedName("has_app_point") var has_app_point:Int = 0,
    @SerializedName("has_app_credits") var has_app_credits:Int = 0,
    @SerializedName("has_app_offline_subscription") var has_app_offline_subscription:Int = 0,
    @SerializedName("has_app_helpdesk") var has_app_helpdesk:Int = 0,
    @SerializedName("has_app_plastic") var has_app_plastic:Int = 0,
    @SerializedName("has_app_nfcplastic") var has_app_nfcplastic:Int = 0,
    @SerializedName("") var remark:String = ""
)
