/*
 * Gson-mapped envelope wrapping a list of HelpdeskMSG entries with a request timestamp and a
 * message string.
 */
package com.synera.cards.merchant.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HelpdeskMSGResult {
    /**
     * Starts null and stays null if the "result" key is absent, so callers should check it before
     * use.
     */
    @SerializedName("result")
    @Expose
    private List<HelpdeskMSG> result = null;
    @SerializedName("request_timestamp")
    @Expose
    private Integer requestTimestamp;
    @SerializedName("msg")
    @Expose
    private String msg;

    public List<HelpdeskMSG> getResult() {
        return result;
    }

    public void setResult(List<HelpdeskMSG> helpdeskMSG) {
        this.result = helpdeskMSG;
    }

    public Integer getRequestTimestamp() {
        return requestTimestamp;
    }

    public void setRequestTimestamp(Integer requestTimestamp) {
        this.requestTimestamp = requestTimestamp;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

}
