/*
 * Drives the coupon screens under Robolectric. A coupon code goes through CustomerTest's simulated
 * camera scan, the resulting CustomerActivity is opened, and use is confirmed through HomeTest's
 * dialog helper. Redemption is checked by scanning the same code again and expecting the used
 * status. CouponDetailActivity is also built straight from hand-written coupon JSON, to check how
 * begin dates, live periods and weekday masks decide whether the use button is active. A member's
 * coupon list is paged from the customer screen and one coupon is force-used from its detail
 * screen.
 */
package com.synera.cards.merchant;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.google.gson.Gson;
import com.synera.cards.merchant.activity.CouponCompleteActivity;
import com.synera.cards.merchant.activity.CouponDetailActivity;
import com.synera.cards.merchant.activity.CouponListActivity;
import com.synera.cards.merchant.activity.CustomerActivity;
import com.synera.cards.merchant.activity.HomeActivity;
import com.synera.cards.merchant.activity.QrScannerActivity;
import com.synera.cards.merchant.debughost.debug.PassLiveActivity;
import com.synera.cards.merchant.model.CouponResponse;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Redeeming a coupon the customer shows (J17) and a member's coupons with force-use (J18). */
public class CouponTest extends AppTest {

    /**
     * Reads the customer screen's status line. Callers only match its start against the
     * coupon_used string, so any text after that prefix is ignored.
     */
    static String status(CustomerActivity customer) {
        return ((TextView) customer.findViewById(R.id.tv_status)).getText().toString();
    }

    @Test
    public void presentedCouponIsRedeemedOnce() {
        HomeActivity home = CustomerTest.readyHome();
        // The code follows the colon form checked in CustomerTest.codeForms: prefix cp, uid, uuid,
        // card OL1, then two numbers, the last of which becomes feed_id.
        CustomerActivity coupon = CustomerTest.open(CustomerTest.scan(home, "cp:1001:dev-anan:OL1:1:501"));
        Button use = coupon.findViewById(R.id.bt_use_coupon);
        // The button becomes usable only after the coupon has loaded, so the test waits for it to
        // be both visible and enabled before it types the private note and clicks.
        await("the coupon", () -> use.getVisibility() == View.VISIBLE && use.isEnabled());
        ((TextView) coupon.findViewById(R.id.et_input_coupon_private)).setText("table 4");
        use.performClick();
        // The use button first asks for confirmation, and only the positive button sends the
        // redemption.
        HomeTest.click(DialogAction.POSITIVE);
        // A one-element array lets the lambda store the started intent, because a lambda can
        // capture only effectively final locals.
        Intent[] done = {null};
        await("the redemption", () -> (done[0] = CustomerTest.started(coupon, CouponCompleteActivity.class)) != null);
        // Building the completion screen from the intent the customer screen started checks that
        // it sets up from those extras without failing.
        Robolectric.buildActivity(CouponCompleteActivity.class, done[0]).setup();

        // Scanning the identical code a second time is how the test sees that the first redemption
        // took effect.
        CustomerActivity again = CustomerTest.open(CustomerTest.scan(home, "cp:1001:dev-anan:OL1:1:501"));
        await("the used status", () -> status(again).startsWith(again.getString(R.string.coupon_used)));
        // The assertion passes when the button is hidden or disabled, so either way of blocking a
        // second use satisfies it.
        assertFalse(again.findViewById(R.id.bt_use_coupon).getVisibility() == View.VISIBLE
                && again.findViewById(R.id.bt_use_coupon).isEnabled());

        // A code naming a card other than the one readyHome selected is refused: scan returns
        // null, because no CustomerActivity starts, and the incorrect-card dialog is shown.
        assertNull(CustomerTest.scan(home, "cp:1001:dev-anan:OL2:3:505"));
        assertEquals(home.getString(R.string.incorrect_card), HomeTest.dialogTitle());
    }

    @Test
    public void liveCouponShowsThePassWhoseScanReturnsToTheScanner() {
        HomeActivity home = CustomerTest.readyHome();
        // Here the fifth field is 2 rather than 1, and the customer screen answers by starting
        // PassLiveActivity for a result.
        CustomerActivity customer = CustomerTest.open(CustomerTest.scan(home, "cp:1001:dev-anan:OL1:2:502"));
        ShadowActivity.IntentForResult[] pass = {null};
        await("the live pass", () -> (pass[0] = CustomerTest.startedForResult(customer, PassLiveActivity.class)) != null);
        PassLiveActivity live = Robolectric.buildActivity(PassLiveActivity.class, pass[0].intent).setup().get();
        live.findViewById(R.id.scan).performClick();
        // The pass's result is delivered through the same request intent that started it, since
        // Robolectric matches a delivered result to its pending request by intent.
        shadowOf(customer).receiveResult(pass[0].intent, shadowOf(live).getResultCode(), shadowOf(live).getResultIntent());
        // The customer screen finishes itself once the pass reports a scan, which hands control
        // back to home.
        assertTrue(customer.isFinishing());
        Intent toHome = new Intent(home, CustomerActivity.class);
        // A fresh intent for the same component is enough to match home's pending request. Home
        // reacts to the customer's result by opening the scanner again for a result.
        shadowOf(home).receiveResult(toHome, shadowOf(customer).getResultCode(), shadowOf(customer).getResultIntent());
        assertTrue(CustomerTest.startedForResult(home, QrScannerActivity.class) != null);
        // the task used the live coupon when it found it
        CustomerActivity again = CustomerTest.open(CustomerTest.scan(home, "cp:1001:dev-anan:OL1:2:502"));
        await("the used status", () -> status(again).startsWith(again.getString(R.string.coupon_used)));
    }

    // Usable now: inside its dates and without a live period; the weekdays shown from the mask
    static CouponDetailActivity detail(String json) {
        // Gson fills the coupon from JSON keys such as coupon_id and begin_date. The screen reads
        // it as a one-item list from the coupon extra, next to cuid 1002 and filter V.
        java.util.ArrayList<CouponResponse.Coupon> coupon = new java.util.ArrayList<>();
        coupon.add(new Gson().fromJson(json, CouponResponse.Coupon.class));
        Intent intent = new Intent(context(), CouponDetailActivity.class).putExtra("cuid", "1002")
                .putExtra("filter", "V").putParcelableArrayListExtra("coupon", coupon);
        return Robolectric.buildActivity(CouponDetailActivity.class, intent).setup().get();
    }

    @Test
    public void usabilityByDatesLivePeriodAndWeekdays() {
        // The JSON carries times as Unix seconds, so the clock is divided by 1000. expired is one
        // day (86400 s) ahead in every case, which leaves begin_date and live_begin to decide.
        long now = System.currentTimeMillis() / 1000;
        String base = "{\"coupon_id\":\"2\",\"detail\":\"d\",\"image\":\"images/coupon/1/2.png\",\"available_count\":\"1\","
                + "\"total_count\":\"5\",\"expired\":\"" + (now + 86400) + "\",";
        // This coupon began a minute ago and has live_begin 0, so it has no live period. The
        // button gets a click listener, and the SAT plus SUN mask is shown as the single weekend
        // string.
        CouponDetailActivity usable = detail(base + "\"begin_date\":\"" + (now - 60) + "\",\"live_begin\":\"0\","
                + "\"usable_day\":[\"SAT\",\"SUN\"]}");
        assertTrue(shadowOf((View) usable.findViewById(R.id.bt_use_coupon)).getOnClickListener() != null);
        assertEquals(usable.getString(R.string.date_weekend), ((TextView) usable.findViewById(R.id.useable_day)).getText().toString());

        // Starting a minute from now makes the coupon not yet usable: no listener, and not
        // clickable. MON and WED are listed as short day names, each followed by a space, hence
        // the trailing space in "Mon Wed ".
        CouponDetailActivity early = detail(base + "\"begin_date\":\"" + (now + 60) + "\",\"live_begin\":\"0\","
                + "\"usable_day\":[\"MON\",\"WED\"]}");
        assertEquals("Mon Wed ", ((TextView) early.findViewById(R.id.useable_day)).getText().toString());
        assertNull(shadowOf((View) early.findViewById(R.id.bt_use_coupon)).getOnClickListener());
        assertFalse(early.findViewById(R.id.bt_use_coupon).isClickable());

        // A live_begin of now marks a live period, which shows the live button and removes the use
        // button (GONE). This JSON has no usable_day at all.
        CouponDetailActivity live = detail(base + "\"begin_date\":\"" + (now - 60) + "\",\"live_begin\":\"" + now + "\"}");
        assertEquals(View.VISIBLE, live.findViewById(R.id.item_feed_button_live).getVisibility());
        assertEquals(View.GONE, live.findViewById(R.id.bt_use_coupon).getVisibility());
    }

    @Test
    public void membersCouponsPageAndForceUse() {
        HomeActivity home = CustomerTest.readyHome();
        CustomerActivity bua = CustomerTest.open(CustomerTest.scan(home, "c0:1002:dev-bua:OL1"));
        bua.findViewById(R.id.bt_customer_coupons).performClick();
        CouponListActivity list = next(bua, CouponListActivity.class);
        RecyclerView rows = list.findViewById(R.id.lv_coupons);
        // ten first, the eleventh when the list is scrolled to its end
        await("the first page", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() >= 10);
        // Position 9 is the last row of the first page of ten. The await then expects exactly 11,
        // so a second page of any size other than one coupon fails the test.
        rows.scrollToPosition(9);
        await("the next page", () -> rows.getAdapter().getItemCount() == 11);

        TransactionTest.row(rows, 0).performClick();
        CouponDetailActivity detail = next(list, CouponDetailActivity.class);
        // The first coupon in the member's list is expected to show the weekday string from its
        // mask.
        assertEquals(detail.getString(R.string.date_weekday),
                ((TextView) detail.findViewById(R.id.useable_day)).getText().toString());
        detail.findViewById(R.id.bt_use_coupon).performClick();
        // Force-use answers with a colordialog PromptDialog rather than a MaterialDialog, so the
        // latest dialog is checked by type before its views are searched.
        await("the answer", () -> ShadowDialog.getLatestDialog() instanceof cn.refactor.lib.colordialog.PromptDialog);
        View answer = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // find walks the dialog's views depth first and returns the first TextView it meets, so
        // the message has to be the first TextView in that tree.
        assertTrue(CustomerTest.find(answer, TextView.class).getText().toString()
                .equals(detail.getString(R.string.use_coupon_success)));
        CustomerTest.find(answer, Button.class).performClick();
        // Dismissing the prompt through its first Button also closes the detail screen.
        assertTrue(detail.isFinishing());
    }
}
