/*
 * A Gson-mapped record describing one helpdesk conversation board. It holds the board, card,
 * merchant and customer identifiers, status and priority, and a snapshot of the latest message:
 * text, image, sender uid and username, status, timestamp and sender type. It also keeps read
 * state and an unread count. Each field is bound to a snake_case JSON key through @SerializedName
 * and is read and written only through plain getters and setters, with no validation or derived
 * values.
 */
package com.synera.cards.merchant.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Board {
    @SerializedName("board_id")
    @Expose
    private String boardId;
    @SerializedName("card_id")
    @Expose
    private String cardId;
    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("merchant_uid")
    @Expose
    private String merchantUid;
    @SerializedName("created")
    @Expose
    private String created;
    @SerializedName("updated")
    @Expose
    private String updated;
    @SerializedName("priority")
    @Expose
    private String priority;
    @SerializedName("recent_msg")
    @Expose
    private String recentMsg;
    @SerializedName("recent_image")
    @Expose
    private String recentImage;
    @SerializedName("recent_msg_uid")
    @Expose
    private String recentMsgUid;
    @SerializedName("recent_msg_status")
    @Expose
    private String recentMsgStatus;
    @SerializedName("recent_msg_username")
    @Expose
    private String recentMsgUsername;
    /**
     * Kept as a primitive long, so a missing key leaves 0 rather than null; the unit is whatever
     * the server sends.
     */
    @SerializedName("recent_msg_timestamp")
    @Expose
    private long recentMsgTimestamp;
    @SerializedName("read_msg_status")
    @Expose
    private String readMsgStatus;
    /**
     * An int field, so a missing num_unread deserializes as 0.
     */
    @SerializedName("num_unread")
    @Expose
    private int numUnread;

    @SerializedName("customer_uid")
    @Expose
    private String customerUid;
    @SerializedName("customer_username")
    @Expose
    private String customerUsername;
    @SerializedName("recent_user_type")
    @Expose
    private String recentUserType;

    public String getBoardId() {
        return boardId;
    }

    public void setBoardId(String boardId) {
        this.boardId = boardId;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMerchantUid() {
        return merchantUid;
    }

    public void setMerchantUid(String merchantUid) {
        this.merchantUid = merchantUid;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getRecentMsg() {
        return recentMsg;
    }

    public void setRecentMsg(String recentMsg) {
        this.recentMsg = recentMsg;
    }

    public String getRecentImage() {
        return recentImage;
    }

    public void setRecentImage(String recentImage) {
        this.recentImage = recentImage;
    }

    public String getRecentMsgUid() {
        return recentMsgUid;
    }

    public void setRecentMsgUid(String recentMsgUid) {
        this.recentMsgUid = recentMsgUid;
    }
    public String getRecentMsgStatus() {
        return recentMsgStatus;
    }

    public void setRecentMsgStatus(String recentMsgStatus) {
        this.recentMsgStatus = recentMsgStatus;
    }

    public String getRecentMsgUsername() {
        return recentMsgUsername;
    }

    public void setRecentMsgUsername(String recentMsgUsername) {
        this.recentMsgUsername = recentMsgUsername;
    }

    public long getRecentMsgTimestamp() {
        return recentMsgTimestamp;
    }

    public void setRecentMsgTimestamp(long recentMsgTimestamp) {
        this.recentMsgTimestamp = recentMsgTimestamp;
    }

    /**
     * Returns the int counter widened to long, while the setter still takes an int. Callers get
     * the same value either way.
     */
    public long getNumUnread() {
        return numUnread;
    }

    public void setNumUnread(int numUnread) {
        this.numUnread = numUnread;
    }

    public String getCustomerUid() {
        return customerUid;
    }

    public void setCustomerUid(String customerUid) {
        this.customerUid = customerUid;
    }

    public String getCustomerUsername() {
        return customerUsername;
    }

    public void setCustomerUsername(String customerUsername) {
        this.customerUsername = customerUsername;
    }

    public String getRecentUserType() {
        return recentUserType;
    }

    public void setRecentUserType(String recentUserType) {
        this.recentUserType = recentUserType;
    }

    public String getReadMsgStatus() {
        return readMsgStatus;
    }

    public void setReadMsgStatus(String readMsgStatus) {
        this.readMsgStatus = readMsgStatus;
    }
}
