/*
 * Tests the helpdesk tab of CardActivity and the HelpdeskActivity conversation under Robolectric.
 * The board list is reached by selecting the tab and finding HelpdeskFragment, then waiting for
 * three boards. The list test drives the SearchView and sort Spinner from the options menu and
 * reads board names row by row. The conversation test opens the first board, sends a text with a
 * note and then an image picked through CardTest.pickAndCrop, and opens the image full size to
 * share and save it. It then toggles the ongoing switch and stops the shared server to check that
 * failures roll back the switch and the reply, restarting the server in finally so later tests can
 * use it.
 */
package com.synera.cards.merchant;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.Menu;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.synera.cards.merchant.activity.CardActivity;
import com.synera.cards.merchant.activity.HelpdeskActivity;
import com.synera.cards.merchant.activity.ImageFullViewActivity;
import com.synera.cards.merchant.fragment.HelpdeskFragment;
import com.synera.cards.merchant.model.HelpdeskMSG;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The helpdesk: the board list with its filter, sort and search (J28), and a conversation (J29). */
public class HelpdeskTest extends AppTest {

    static RecyclerView boards(CardActivity card) {
        CardTest.selectTab(card, R.string.tab_helpdesk);
        Fragment helpdesk = PrintTest.fragment(card, HelpdeskFragment.class);
        RecyclerView list = helpdesk.getView().findViewById(R.id.list);
        // The wait asks for exactly three boards, so a server answer with any other count makes
        // every helpdesk test time out here.
        await("the boards", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        return list;
    }

    static String customer(RecyclerView list, int position) {
        // Reads the board_name of the row at the given position; the list test compares these
        // names to check order.
        return ((TextView) TransactionTest.row(list, position).findViewById(R.id.board_name)).getText().toString();
    }

    @Test
    public void boardsFilterSortAndSearch() {
        CardActivity card = CardTest.openCard();
        RecyclerView list = boards(card);
        // newest first
        assertEquals("anan", customer(list, 0));
        assertEquals("dao", customer(list, 2));
        Menu menu = shadowOf(card).getOptionsMenu();
        SearchView search = (SearchView) menu.findItem(R.id.action_helpdesk_search).getActionView();
        // Submitting the phrase leaves the one matching board, and submitting an empty query
        // brings all three back.
        search.setQuery("did not arrive", true);
        await("the found board", () -> list.getAdapter().getItemCount() == 1 && customer(list, 0).equals("bua"));
        search.setQuery("", true);
        await("all boards", () -> list.getAdapter().getItemCount() == 3);

        Spinner sort = (Spinner) menu.findItem(R.id.action_helpdesk_sort).getActionView();
        // most unread first
        sort.setSelection(1);
        await("the unread order", () -> list.getAdapter().getItemCount() == 3 && customer(list, 0).equals("dao"));
        assertEquals("bua", customer(list, 2));
        // closed cases only
        sort.setSelection(3);
        await("the closed board", () -> list.getAdapter().getItemCount() == 1 && customer(list, 0).equals("bua"));
        // ongoing cases only
        sort.setSelection(2);
        // Each spinner choice applies to the full board list rather than narrowing the last
        // result: after only the closed board was shown, position 2 brings back two boards.
        await("the ongoing boards", () -> list.getAdapter().getItemCount() == 2 && customer(list, 0).equals("dao"));
    }

    @Test
    public void conversationRepliesWithNoteAndImageAndClosesTheCase() throws Exception {
        CardActivity card = CardTest.openCard();
        RecyclerView boards = boards(card);
        // Row 0, the newest board, opens its conversation.
        TransactionTest.row(boards, 0).performClick();
        HelpdeskActivity chat = next(card, HelpdeskActivity.class);
        RecyclerView messages = chat.findViewById(R.id.list);
        await("the messages", () -> messages.getAdapter() != null && messages.getAdapter().getItemCount() == 3);
        // Position 0 holds the newest message, so every new one below is read at index 0.
        assertEquals("Thanks! Here is my receipt.", text(messages, 0, R.id.title_c));

        ((EditText) chat.findViewById(R.id.msg_text)).setText("We will check it");
        // The note is attached before sending, and it comes back in the sent message's msg_note
        // field.
        chat.findViewById(R.id.attach_note).performClick();
        ((EditText) chat.findViewById(R.id.msg_note)).setText("receipt 1234");
        chat.findViewById(R.id.send_button).performClick();
        // the posted message comes back from the server, with its author
        await("the reply", () -> messages.getAdapter().getItemCount() == 4
                && text(messages, 0, R.id.msg_name).equals("Somchai Coffee"));
        assertEquals("We will check it", text(messages, 0, R.id.title_m));
        assertEquals("receipt 1234", text(messages, 0, R.id.msg_note));

        chat.findViewById(R.id.add_image).performClick();
        Intent pick = CustomerTest.startedForResult(chat, com.synera.imagepickercropper.PickActivity.class).intent;
        // The picker is answered with RESULT_OK and an intent whose data is the uri from
        // CardTest.pickAndCrop.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(CardTest.pickAndCrop(pick)));
        ((EditText) chat.findViewById(R.id.msg_text)).setText("Your receipt");
        chat.findViewById(R.id.send_button).performClick();
        // The image message comes back as the fifth item, again with the merchant as author.
        await("the image", () -> messages.getAdapter().getItemCount() == 5
                && text(messages, 0, R.id.msg_name).equals("Somchai Coffee"));

        // the image opens full size, from its original
        TransactionTest.row(messages, 0).findViewById(R.id.msg_image).performClick();
        Intent full = started(chat, ImageFullViewActivity.class);
        // The full view gets a cardurl with a time query. Sharing sends a text naming the
        // _original file with the same kind of query.
        assertTrue(full.getStringExtra("cardurl").contains("?time="));
        ImageFullViewActivity image = Robolectric.buildActivity(ImageFullViewActivity.class, full).setup().get();
        shadowOf(image).clickMenuItem(R.id.action_share_photo);
        Intent share = shadowOf(image).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("_original?time="));
        // with storage granted, "save" puts the loaded original into the gallery and tells of it
        shadowOf(image.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ImageView photo = image.findViewById(R.id.photo_view);
        // Saving uses the loaded bitmap, so the wait makes sure the original is shown before the
        // save item is clicked.
        await("the original", () -> photo.getDrawable() instanceof BitmapDrawable);
        shadowOf(image).clickMenuItem(R.id.action_save_photo);
        // The save shows up as an insert into the external images table and a notification with id
        // 100 titled photo.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(image.getContentResolver()).getInsertStatements().get(0).getUri());
        assertEquals("photo", shadowOf(shadowOf((NotificationManager) image.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(100)).getContentTitle().toString());
        // an image that failed to load has nothing to save
        ImageFullViewActivity broken = Robolectric.buildActivity(ImageFullViewActivity.class,
                new Intent(full).putExtra("cardurl", Host.SERVER_URL + "images/none/gone.png")).setup().get();
        // After the idle time the missing image has failed to load. Counting inserts before and
        // after the click keeps the earlier save out of the check.
        idleFor(500);
        int saved = shadowOf(broken.getContentResolver()).getInsertStatements().size();
        shadowOf(broken).clickMenuItem(R.id.action_save_photo);
        assertEquals(saved, shadowOf(broken.getContentResolver()).getInsertStatements().size());

        // The switch starts checked. Unchecking it closes the case, which getStatus then reports
        // as false.
        CompoundButton ongoing = chat.findViewById(R.id.ongoing);
        assertTrue(ongoing.isChecked());
        ongoing.setChecked(false);
        await("the case closed", () -> !chat.getStatus());
        // with the server gone the switch goes back, and a reply is taken back to be sent again
        server.stop();
        try {
            ongoing.setChecked(true);
            await("the roll-back", () -> !ongoing.isChecked());
            assertFalse(chat.getStatus());
            EditText reply = chat.findViewById(R.id.msg_text);
            reply.setText("Are you there?");
            chat.findViewById(R.id.send_button).performClick();
            await("the reply back", () -> reply.getText().toString().equals("Are you there?"));
            assertEquals(5, messages.getAdapter().getItemCount());
        } finally {
            // The server is started again even when an assertion fails, so the rest of the suite
            // still has it.
            startServer();
        }
    }

    /**
     * Returns "" when the row has no view with that id, so callers can read optional fields
     * without a null check.
     */
    static String text(RecyclerView list, int position, int id) {
        TextView view = TransactionTest.row(list, position).findViewById(id);
        return view == null ? "" : view.getText().toString();
    }
}
