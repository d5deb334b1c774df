/*
 * Binds one helpdesk message to a recycled row, in one of two layouts. The constructor tells them
 * apart by whether the view contains title_c. The client layout shows the text, user name,
 * relative time and an optional image. The other layout also shows an optional staff note. getType
 * reports which layout this is. Tapping the image opens a full-screen viewer with the URL of the
 * last bound message, so setData must run before any click.
 */
package com.synera.cards.merchant.adapter;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.synera.cards.merchant.R;
import com.synera.cards.merchant.activity.ImageFullViewActivity;
import com.synera.cards.merchant.model.HelpdeskMSG;
import com.synera.cards.merchant.util.ImageDownloader;
import com.synera.endlessrecyclerview.EndlessHolder;

public class MsgHolder extends EndlessHolder<HelpdeskMSG> implements View.OnClickListener {
    private TextView title;
    private TextView name;
    private TextView note;
    private TextView date;
    private ImageView image;

    private HelpdeskMSG mData;
    private boolean isClient;

    private ImageDownloader im;

    public MsgHolder(View itemView) {
        super(itemView);

        title = (TextView) itemView.findViewById(R.id.title_c);
        // A missing title_c means the staff-side layout; only that branch looks up `note`, so
        // `note` stays null for client rows and is never touched for them.
        if (title==null)
        {
            isClient = false;
            title = (TextView) itemView.findViewById(R.id.title_m);
            name = (TextView) itemView.findViewById(R.id.msg_name);
            note = (TextView) itemView.findViewById(R.id.msg_note);
            date = (TextView) itemView.findViewById(R.id.msg_time);
            image = (ImageView) itemView.findViewById(R.id.msg_image);

        }
        else
        {
            isClient = true;
            name = (TextView) itemView.findViewById(R.id.msg_name);
            date = (TextView) itemView.findViewById(R.id.msg_time);
            image = (ImageView) itemView.findViewById(R.id.msg_image);
        }
        // Both layouts must contain msg_image, since the listener is attached unconditionally.
        image.setClickable(true);
        image.setOnClickListener(this);
    }

    @Override
    public void setData(HelpdeskMSG msg) {
        mData = msg;
        // One downloader is created lazily per holder and reused on every rebind.
        if (im == null) {
            im = new ImageDownloader(itemView.getContext());
        }
        if (isClient)
        {
            title.setText(msg.getMsg());
            name.setText(msg.getUsername());
            // The timestamp is a string of seconds. Long.valueOf throws on non-numeric text, and
            // the result is scaled to milliseconds, for example "1700000000" becomes
            // 1700000000000.
            date.setText(DateUtils.getRelativeTimeSpanString(
                    Long.valueOf(msg.getTimestamp()) * 1000,
                    System.currentTimeMillis(),
                    0,
                    DateUtils.FORMAT_ABBREV_RELATIVE)
                    .toString());

            String strImageUrl= msg.getImage();
            // Visibility is set in both cases because holders are recycled; without the GONE, a
            // row with no image would keep the previous message's image.
            if (strImageUrl!=null && !strImageUrl.isEmpty()){
                // card_loading is shown while the remote image loads.
                im.loadDrawable(strImageUrl, image, R.drawable.card_loading, 0, 0, false);
                image.setVisibility(View.VISIBLE);
            }
            else
                image.setVisibility(View.GONE);

        }
        else
        {
            title.setText(msg.getMsg());
            name.setText(msg.getUsername());
            date.setText(DateUtils.getRelativeTimeSpanString(
                    Long.valueOf(msg.getTimestamp()) * 1000,
                    System.currentTimeMillis(),
                    0,
                    DateUtils.FORMAT_ABBREV_RELATIVE)
                    .toString());

            String strNote = msg.getStaffNote();
            // A null or empty note is hidden explicitly, so a recycled row does not show a stale
            // note.
            if (strNote!=null && !strNote.isEmpty()) {
                note.setText(strNote);
                note.setVisibility(View.VISIBLE);
            }
            else
                note.setVisibility(View.GONE);
            String strImageUrl= msg.getImage();
            if (strImageUrl!=null && !strImageUrl.isEmpty()){
                im.loadDrawable(strImageUrl, image, R.drawable.card_loading, 0, 0, false);
                image.setVisibility(View.VISIBLE);
            }
            else
                image.setVisibility(View.GONE);

        }



    }

    @Override
    public int getType() {
        // 1 marks the client layout and 0 the staff layout.
        return isClient ? 1:0;
    }

    @Override
    public void onClick(View v) {
        Intent i = new Intent(itemView.getContext(), ImageFullViewActivity.class);
        Bundle b = new Bundle();
        // Passes the URL of whichever message was bound most recently.
        b.putString(ImageFullViewActivity.ARG_CARDURL, mData.getImage());
        i.putExtras(b);
        itemView.getContext().startActivity(i);
    }
}
