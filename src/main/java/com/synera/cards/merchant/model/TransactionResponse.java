package com.synera.cards.merchant.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of a page of the activity log, newest first.
 */
public class TransactionResponse {
    @SerializedName("data")
    @Expose
    private List<Transaction> data;

    public List<Transaction> getData() {
        return data;
    }
}
