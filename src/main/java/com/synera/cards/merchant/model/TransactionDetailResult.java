package com.synera.cards.merchant.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of get_activity_detail and update_activity: the entry with its status and the
 * actions that can still be taken on it.
 */
public class TransactionDetailResult {
    @SerializedName("code")
    @Expose
    private int code;
    @SerializedName("msg")
    @Expose
    private String msg;
    @SerializedName("data")
    @Expose
    private Detail data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Detail getDetail() {
        return data;
    }

    public static class Detail extends Transaction {
        @SerializedName("status")
        @Expose
        private String status;
        @SerializedName("actions")
        @Expose
        private List<String> actions;

        public String getStatus() {
            return status;
        }

        public List<String> getActions() {
            return actions;
        }
    }
}
