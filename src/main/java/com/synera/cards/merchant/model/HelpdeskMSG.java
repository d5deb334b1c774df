/*
 * Holds one helpdesk message as Gson reads or writes it, with each field mapped to the JSON key in
 * its annotation. All eight fields are strings, including the timestamp, so callers parse numbers
 * themselves. Every field except boardId has a getter; boardId can only be set.
 */
package com.synera.cards.merchant.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one helpdesk message. user_type is "C" for the customer and "M" for the merchant;
 * timestamp is in seconds.
 */
public class HelpdeskMSG {
    @SerializedName("board_id")
    @Expose
    private String boardId;
    @SerializedName("user_type")
    @Expose
    private String userType;
    @SerializedName("msg")
    @Expose
    private String msg;
    @SerializedName("staffnote")
    @Expose
    private String staffNote;
    @SerializedName("image")
    @Expose
    private String image;
    /**
     * Kept as text, so a seconds value such as "120" has to be multiplied by 1000 before it goes
     * to millisecond APIs.
     */
    @SerializedName("timestamp")
    @Expose
    private String timestamp;
    @SerializedName("uid")
    @Expose
    private String uid;
    @SerializedName("username")
    @Expose
    private String username;

    public void setBoardId(String boardId) {
        this.boardId = boardId;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getStaffNote() {
        return staffNote;
    }

    public void setStaffNote(String staffNote) {
        this.staffNote = staffNote;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
