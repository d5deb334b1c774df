/*
 * Tests the transaction log tab of a signed-in card. openLog selects the tab and returns its
 * RecyclerView, row and id scroll to a position and read the bound view, and listIn finds the
 * ListView inside a popup. One test pages through the log and filters it. The other opens an
 * entry's detail, runs one action and checks that the log marks the entry.
 */
package com.synera.cards.merchant;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.synera.cards.merchant.activity.CardActivity;
import com.synera.cards.merchant.activity.TransactionActivity;
import com.synera.cards.merchant.fragment.TransactionActivityFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The card's transaction log (J27) and the detail of one entry with its actions. */
public class TransactionTest extends AppTest {

    static RecyclerView openLog(CardActivity card) {
        CardTest.selectTab(card, R.string.tab_transactions);
        Fragment log = PrintTest.fragment(card, TransactionActivityFragment.class);
        return log.getView().findViewById(R.id.list);
    }

    /**
     * scrollToPosition only asks for a layout, so the view holder is awaited before it is read.
     */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        await("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String id(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.transaction_id)).getText().toString();
    }

    /**
     * A depth-first search that returns the first ListView in child order, or null when the tree
     * has none. For a leaf that isn't a ListView, the ViewGroup check in the loop condition ends
     * the loop at once.
     */
    static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // Ten a page, newest first; the next page starts below the last one's time; a short page ends the list
    @Test
    public void logPagesOnScrollAndTheFilterReloads() {
        CardActivity card = CardTest.openCard();
        RecyclerView list = openLog(card);
        // ten rows and the loading row
        await("the first page", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 11);
        assertEquals("T6", id(list, 0));
        // Scrolling to position 10, the loading row, is what brings in the second page.
        list.scrollToPosition(10);
        await("the second page", () -> list.getAdapter().getItemCount() == 14);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 14; i++) {
            ids.add(id(list, i));
        }
        // Fourteen distinct ids show that the second page repeats none of the first page's
        // entries.
        assertEquals(14, ids.stream().distinct().count());
        assertEquals("T15", ids.get(7));

        card.findViewById(R.id.filter).performClick();
        // the filter menu's fifth item: orders
        ListView filters = listIn(shadowOf(card.getApplication()).getLatestPopupWindow().getContentView());
        // The arguments are the view (null here), position 4 and id 4. After filtering, the log
        // holds 2 items.
        filters.performItemClick(null, 4, 4);
        await("the orders", () -> list.getAdapter().getItemCount() == 2);
        assertEquals(card.getString(R.string.filter_transaction_order),
                ((TextView) card.findViewById(R.id.tvFilter)).getText().toString());
        // the order without a store has no dash; the next row, recycled or not, has one
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.textView6).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.textView6).getVisibility());
    }

    @Test
    public void rowOpensTheDetailAndItsActionIsSeenInTheLog() {
        CardActivity card = CardTest.openCard();
        RecyclerView list = openLog(card);
        await("the first page", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 11);
        ImageView read = row(list, 0).findViewById(R.id.read_indicator);
        // getCreatedFromResId tells which drawable resource made the icon: ic_check_round before
        // the detail opens, and ic_check_cutgreen after it returns.
        assertEquals(R.drawable.ic_check_round, shadowOf(read.getDrawable()).getCreatedFromResId());

        row(list, 0).performClick();
        ShadowActivity.IntentForResult started = CustomerTest.startedForResult(card, TransactionActivity.class);
        // The same intent is handed back to receiveResult below, so the result reaches request
        // 2002.
        assertEquals(2002, started.requestCode);
        Intent open = started.intent;
        TransactionActivity detail = Robolectric.buildActivity(TransactionActivity.class, open).setup().get();
        LinearLayout actions = detail.findViewById(R.id.ll_transaction_actions);
        // The buttons appear asynchronously, so they are awaited. Pressing accept leaves a single
        // complete button and puts accepted in the info text.
        await("the actions", () -> actions.getChildCount() == 2);
        assertEquals("accept", ((Button) actions.getChildAt(0)).getText().toString());
        actions.getChildAt(0).performClick();
        await("the next action", () -> actions.getChildCount() == 1
                && ((Button) actions.getChildAt(0)).getText().toString().equals("complete"));
        assertTrue(((TextView) detail.findViewById(R.id.tv_transaction_info)).getText().toString().contains("accepted"));

        // The detail's own result code, which must be RESULT_OK, is delivered to the card. The log
        // then redraws its first row with the green read mark.
        shadowOf(card).receiveResult(open, shadowOf(detail).getResultCode(), null);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        await("the log read mark", () -> list.findViewHolderForAdapterPosition(0) != null
                && shadowOf(((ImageView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.read_indicator))
                .getDrawable()).getCreatedFromResId() == R.drawable.ic_check_cutgreen);
    }
}
