/*
 * Gson-mapped envelope for a page of helpdesk boards, carrying the list together with count,
 * timestamp, message and paging hints. Only getters and setters are present; the fields pass
 * through unchanged.
 */
package com.synera.cards.merchant.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HelpdeskBoard {
    /**
     * The JSON key is "result", not "board". A missing key leaves this null, so callers must check
     * before iterating.
     */
    @SerializedName("result")
    @Expose
    private List<Board> board;
    @SerializedName("num_board")
    @Expose
    private Integer numBoard;
    @SerializedName("request_timestamp")
    @Expose
    private Integer requestTimestamp;
    @SerializedName("msg")
    @Expose
    private String msg;
    /**
     * Boxed Boolean and String, so both paging fields are null when the server omits them; an
     * absent flag is not the same as false.
     */
    @SerializedName("has_more")
    @Expose
    private Boolean hasmore;
    @SerializedName("next_page")
    @Expose
    private String nextpage;

    public List<Board> getBoard() {
        return board;
    }

    public void setBoard(List<Board> board) {
        this.board = board;
    }

    public Integer getNumBoard() {
        return numBoard;
    }

    public void setNumBoard(Integer numBoard) {
        this.numBoard = numBoard;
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

    public Boolean getHasmore() {
        return hasmore;
    }

    public void setHasmore(Boolean hasmore) {
        this.hasmore = hasmore;
    }

    public String getNextpage() {
        return nextpage;
    }

    public void setNextpage(String nextpage) {
        this.nextpage = nextpage;
    }

}
