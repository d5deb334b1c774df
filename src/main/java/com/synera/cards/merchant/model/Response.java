/*
 * Maps the server's common reply envelope as Gson reads it, with the nested Data class holding the
 * session values. The subclasses add nothing and reuse this mapping for replies that carry only
 * code and msg.
 */
package com.synera.cards.merchant.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the common reply {"code", "msg", "data"}; data carries the session after a login.
 */
public class Response {
    @SerializedName("code")
    @Expose
    private int code;
    @SerializedName("msg")
    @Expose
    private String msg;
    @SerializedName("data")
    @Expose
    private Data data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Data getData() {
        return data;
    }

    /**
     * Null when the reply has no data object.
     */
    public static class Data {
        @SerializedName("token")
        @Expose
        private String token;
        @SerializedName("mid")
        @Expose
        private String mid;
        @SerializedName("position")
        @Expose
        private String position;

        public String getToken() {
            return token;
        }

        public String getMid() {
            return mid;
        }

        public String getPosition() {
            return position;
        }
    }
}
