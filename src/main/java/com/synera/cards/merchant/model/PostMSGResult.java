package com.synera.cards.merchant.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a posted helpdesk message: "Success" and the message's timestamp in seconds.
 */
public class PostMSGResult {
    @SerializedName("result")
    @Expose
    private String result;
    @SerializedName("request_timestamp")
    @Expose
    private Integer requestTimestamp;

    public String getResult() {
        return result;
    }

    public Integer getRequestTimestamp() {
        return requestTimestamp;
    }
}
