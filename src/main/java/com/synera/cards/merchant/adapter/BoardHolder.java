/*
 * setData fills the row's views and keeps the board, and a tap uses that kept board. The tap opens
 * HelpdeskActivity with the board's card id, board id, customer name and an ongoing flag.
 */
package com.synera.cards.merchant.adapter;

import android.content.Intent;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.synera.cards.merchant.R;
import com.synera.cards.merchant.activity.HelpdeskActivity;
import com.synera.cards.merchant.model.Board;
import com.synera.endlessrecyclerview.EndlessHolder;

/**
 * One helpdesk board: customer, recent message, its age, unread count and status. A tap opens the
 * conversation.
 */
public class BoardHolder extends EndlessHolder<Board> implements View.OnClickListener {
    private final TextView name;
    private final TextView message;
    private final TextView time;
    private final TextView unread;
    private final TextView status;
    /**
     * The board last bound by setData; onClick reads it, so a tap always opens the row's current
     * board.
     */
    private Board mData;

    public BoardHolder(View itemView) {
        super(itemView);
        name = (TextView) itemView.findViewById(R.id.board_name);
        message = (TextView) itemView.findViewById(R.id.board_msg);
        time = (TextView) itemView.findViewById(R.id.board_time);
        unread = (TextView) itemView.findViewById(R.id.board_unread);
        status = (TextView) itemView.findViewById(R.id.board_status);
        itemView.setOnClickListener(this);
    }

    @Override
    public void setData(Board board) {
        mData = board;
        name.setText(board.getCustomerUsername());
        message.setText(board.getRecentMsg());
        // The timestamp is in seconds, so it is scaled to milliseconds, e.g. 90 seconds ago shows
        // as "1 minute ago".
        time.setText(DateUtils.getRelativeTimeSpanString(board.getRecentMsgTimestamp() * 1000L));
        unread.setText(String.valueOf(board.getNumUnread()));
        // The count is always set but shown only when above zero, so rebinding a recycled row
        // hides an old badge.
        unread.setVisibility(board.getNumUnread() > 0 ? View.VISIBLE : View.GONE);
        // Only status "N" counts as ongoing; any other value, including null, reads as closed.
        status.setText("N".equals(board.getStatus()) ? R.string.helpdesk_ongoing : R.string.helpdesk_closed);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(v.getContext(), HelpdeskActivity.class);
        // The plain card id: the conversation adds "OL" itself when it matches broadcasts.
        intent.putExtra(HelpdeskActivity.ARG_CARDID, mData.getCardId().replace("OL", ""));
        intent.putExtra(HelpdeskActivity.ARG_BOARDID, mData.getBoardId());
        intent.putExtra(HelpdeskActivity.ARG_BOARDNAME, mData.getCustomerUsername());
        // Sends the same "N" test as a boolean, true for an ongoing conversation.
        intent.putExtra(HelpdeskActivity.ARG_BOARDSTATUS, "N".equals(mData.getStatus()));
        v.getContext().startActivity(intent);
    }
}
