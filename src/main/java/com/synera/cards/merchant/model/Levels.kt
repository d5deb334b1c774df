/*
 * Gson model for one card level: a numeric id and a name.
 */
package com.synera.cards.merchant.model

import com.google.gson.annotations.SerializedName

data class Levels(
    @SerializedName("level_id") var level_id:Long,
    @SerializedName("name") var name:String = ""
)
