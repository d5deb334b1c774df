package com.synera.cards.merchant.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one activity-log entry. created is in seconds; read_date is null or 0 while
 * unread. cardId is not part of the reply: the list stamps it.
 */
public class Transaction {
    @SerializedName("transaction_id")
    @Expose
    private String transactionId;
    @SerializedName("detail")
    @Expose
    private String detail;
    @SerializedName("created")
    @Expose
    private long created;
    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("read_date")
    @Expose
    private Long readDate;
    @SerializedName("store_id")
    @Expose
    private String storeId;

    public transient int cardId;

    public String getTransactionId() {
        return transactionId;
    }

    public String getDetail() {
        return detail;
    }

    public long getCreated() {
        return created;
    }

    public String getType() {
        return type;
    }

    public Long getReadDate() {
        return readDate;
    }

    public String getStoreId() {
        return storeId;
    }
}
