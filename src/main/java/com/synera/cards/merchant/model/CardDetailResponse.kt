/*
 * Holds a decoded card detail response: a status code, a message that defaults to empty, and a
 * CardModel payload.
 */
package com.synera.cards.merchant.model

import com.google.gson.annotations.SerializedName

data class CardDetailResponse(
    @SerializedName("code")
    var code: Int,
    @SerializedName("msg")
    var msg: String = "",
    @SerializedName("data")
    var data: CardModel
)
