/*
 * Exercises how the merchant app identifies a customer and what the customer screen then does,
 * under Robolectric. Codes reach the home screen in three ways: a simulated camera scan, text
 * typed into the query field, or a mock NFC tag. Each success shows up as a started
 * CustomerActivity intent, which is then built and waited on until its customer has loaded. The
 * static helpers are shared with the coupon and helpdesk tests, so their conventions carry over,
 * for example that a refused scan yields null. Later tests give and use points through the
 * confirmation dialog, check a staff sign-in, and call CodeHelper, CardHelper and TotpUtils
 * directly.
 */
package com.synera.cards.merchant;

import android.app.Activity;
import android.content.Intent;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.google.android.gms.vision.barcode.Barcode;
import com.synera.cards.merchant.activity.CustomerActivity;
import com.synera.cards.merchant.activity.HomeActivity;
import com.synera.cards.merchant.activity.PointCompleteActivity;
import com.synera.cards.merchant.activity.QrScannerActivity;
import com.synera.cards.merchant.activity.SearchCustomerActivity;
import com.synera.cards.merchant.helper.CardHelper;
import com.synera.cards.merchant.helper.CodeHelper;
import com.synera.cards.merchant.util.BarcodeTrackerFactory;
import com.synera.cards.merchant.util.TotpUtils;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Identifying a customer (J10-J13) and the customer screen: info (J14), giving points (J15), using and cancelling (J16). */
public class CustomerTest extends AppTest {

    /**
     * Returns home only after awaitDetail(1), so callers start with the first card's details
     * loaded. The card-switching test calls awaitDetail again after each change.
     */
    static HomeActivity readyHome() {
        HomeActivity home = home();
        awaitDetail(1);
        return home;
    }

    // The camera: the detector hands what it read to the scanner's tracker
    static Intent scan(HomeActivity home, String code) {
        // Clicking the scanner button makes home start QrScannerActivity for a result. Its request
        // intent is kept so that the result can be routed back to it.
        home.findViewById(R.id.bt_qr_scanner).performClick();
        Intent open = startedForResult(home, QrScannerActivity.class).intent;
        QrScannerActivity scanner = Robolectric.buildActivity(QrScannerActivity.class, open).setup().get();
        Barcode barcode = new Barcode();
        barcode.rawValue = code;
        barcode.displayValue = code;
        // Instead of a camera frame, a Barcode carrying the code as both raw and display value
        // goes to the tracker that BarcodeTrackerFactory creates for the scanner, with tracker id
        // 0.
        new BarcodeTrackerFactory(scanner).create(barcode).onNewItem(0, barcode);
        // The scanner finishes once it accepts a code, and its result code and intent are read
        // only after that.
        await("the scan", scanner::isFinishing);
        // Robolectric does not return results between activities by itself, so the scanner's
        // result is handed to home through the original request intent.
        shadowOf(home).receiveResult(open, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // Yields the CustomerActivity intent home started, or null when the code was refused.
        // Callers assert null for codes with the wrong card or TOTP.
        return started(home, CustomerActivity.class);
    }

    static CustomerActivity open(Intent intent) {
        // visible() attaches the window, so views get laid out and gain sizes, such as the wheel
        // height used by turn.
        CustomerActivity customer = Robolectric.buildActivity(CustomerActivity.class, intent).setup().visible().get();
        TextView name = customer.findViewById(R.id.tv_customer_name);
        // The name or the not-found message filling in shows that the lookup has finished. This
        // lets open return for unknown customers as well.
        await("the customer", () -> name.getText().length() > 0
                || ((TextView) customer.findViewById(R.id.tv_customer_not_found)).getText().length() > 0);
        return customer;
    }

    static String name(CustomerActivity customer) {
        return ((TextView) customer.findViewById(R.id.tv_customer_name)).getText().toString();
    }

    static String balance(CustomerActivity customer) {
        return ((TextView) customer.findViewById(R.id.tv_customer_point)).getText().toString();
    }

    @Test
    public void cameraCodesOpenTheirCustomer() {
        HomeActivity home = readyHome();
        CustomerActivity anan = open(scan(home, "c0:1001:dev-anan:OL1"));
        assertEquals("Anan Srisuk", name(anan));
        // This account starts at 120 points with two history rows. The point-giving test below
        // builds on that 120.
        assertEquals("120", balance(anan));
        assertEquals(2, ((android.widget.LinearLayout) anan.findViewById(R.id.ll_point_history)).getChildCount());
        // The same customer is also reached through the JSON form with uid and uuid, a bare
        // number, and an ldcd URI, each fed through the scanner path.
        assertEquals("Anan Srisuk", name(open(scan(home, "{\"uid\":\"1001\",\"uuid\":\"dev-anan\"}"))));
        assertEquals("Dao Kaew", name(open(scan(home, "8000000002"))));
        assertEquals("Anan Srisuk", name(open(scan(home, "ldcd://BP01:02:04A1B2C3D4"))));

        // getTotp takes the card's key, 30-second steps and 6 digits, and gives the current code
        // for that key.
        String totp = TotpUtils.getTotp("OL1:S1EEDCOFFEE:K7Q2", 30, 6);
        assertEquals("Anan Srisuk", name(open(scan(home, "c1:1001:dev-anan:OL1:K7Q2:" + totp))));
        // Adding one modulo 1000000 and padding to six digits always gives a different six-digit
        // code, for example 999999 becomes 000000. Only the TOTP is wrong in the code built from
        // it.
        String wrong = String.format("%06d", (Integer.parseInt(totp) + 1) % 1000000);
        assertNull(scan(home, "c1:1001:dev-anan:OL1:K7Q2:" + wrong));
        // A refused TOTP shows a toast instead of a dialog, and no customer screen starts.
        assertEquals("wrong totp", ShadowToast.getTextOfLatestToast());

        // The same member's code for OL2 is refused, because readyHome selected another card. Home
        // shows the incorrect-card dialog.
        assertNull(scan(home, "c0:1001:dev-anan:OL2"));
        assertEquals(home.getString(R.string.incorrect_card), HomeTest.dialogTitle());
    }

    @Test
    public void typedAndScannerTypedCodes() {
        HomeActivity home = readyHome();
        EditText query = home.findViewById(R.id.text_user);
        // a scanner types the code and a new line
        query.setText("un:1003:dev-chai\n");
        // The trailing new line alone starts the lookup; no button is pressed here, unlike the
        // phone search below.
        CustomerActivity chai = open(started(home, CustomerActivity.class));
        assertEquals("Chai Dee", name(chai));
        // not a member of this card
        assertEquals(chai.getString(R.string.not_member), ((TextView) chai.findViewById(R.id.tv_customer_card)).getText().toString());
        // An un code carries no card field, which gives an empty card_id as codeForms shows. A
        // customer who is not a member is offered the add-member button.
        assertEquals(View.VISIBLE, chai.findViewById(R.id.bt_add_member).getVisibility());

        query.setText("0812345678");
        // A plain phone number has no new line, so the mobile-search button is what starts the
        // lookup.
        home.findViewById(R.id.search_mobile).performClick();
        assertEquals("Anan Srisuk", name(open(started(home, CustomerActivity.class))));

        // A typed code for the wrong card is refused just like a scanned one: nothing starts and
        // the same dialog appears.
        query.setText("c0:1001:dev-anan:OL2\n");
        assertNull(started(home, CustomerActivity.class));
        assertEquals(home.getString(R.string.incorrect_card), HomeTest.dialogTitle());

        // a typed code's TOTP is checked as a scanned one's
        String totp = TotpUtils.getTotp("OL1:S1EEDCOFFEE:K7Q2", 30, 6);
        query.setText("c1:1001:dev-anan:OL1:K7Q2:" + String.format("%06d", (Integer.parseInt(totp) + 1) % 1000000) + "\n");
        assertNull(started(home, CustomerActivity.class));
        assertEquals("wrong totp", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nfcTagOpensItsHolder() {
        HomeActivity home = readyHome();
        // the tag's id bytes, read last byte first: 04E5F6A7B8
        home.onTagDiscovered(Tag.createMockTag(new byte[]{(byte) 0xB8, (byte) 0xA7, (byte) 0xF6, (byte) 0xE5, 0x04},
                new int[0], new Bundle[0], 0L));
        // The tag's handling is given 100 ms of idle time before the started intent is read.
        idleFor(100);
        CustomerActivity dao = open(started(home, CustomerActivity.class));
        assertEquals("Dao Kaew", name(dao));
        assertEquals("15", balance(dao));
    }

    @Test
    public void searchListsMembersAndOpensOne() throws Exception {
        HomeActivity home = readyHome();
        home.findViewById(R.id.btSearchCustomer).performClick();
        SearchCustomerActivity search = next(home, SearchCustomerActivity.class);
        RecyclerView list = search.findViewById(R.id.rv_search_customer);
        // The list first shows at least three members. The action bar's SearchView exists only
        // once the options menu is built, hence the second wait.
        await("the members", () -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 3);
        // the search field in the action bar
        await("the menu", () -> find(search.getWindow().getDecorView(), SearchView.class) != null);
        // With submit false, the list filters on the changed query text alone.
        find(search.getWindow().getDecorView(), SearchView.class).setQuery("oat", false);
        // "oat" is expected to match exactly one member, who opens from row 0.
        await("the match", () -> list.getAdapter().getItemCount() == 1);
        TransactionTest.row(list, 0).performClick();
        assertEquals("Anan Srisuk", name(open(started(search, CustomerActivity.class))));

        // a server error's answer, which has no body, leaves the list as it is
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path is answered with status 500 and length -1, which HttpServer sends as a
        // response without a body, and the exchange is closed at once.
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        String server = Host.SERVER_URL;
        // Binding to port 0 lets the system choose a free port, which is read back here.
        // Host.SERVER_URL is restored in finally so that later tests reach the usual server again.
        Host.SERVER_URL = "http://127.0.0.1:" + failing.getAddress().getPort() + "/";
        try {
            find(search.getWindow().getDecorView(), SearchView.class).setQuery("dao", false);
            // After 500 ms of idle time, the failed search must have left the one earlier match in
            // place instead of emptying the list.
            idleFor(500);
            assertEquals(1, list.getAdapter().getItemCount());
        } finally {
            Host.SERVER_URL = server;
            // stop(0) shuts the server down without waiting for open exchanges.
            failing.stop(0);
        }
    }

    /**
     * Searches depth first, pre-order. The view itself is returned if it matches; otherwise each
     * child is searched in order and the first hit wins. The instanceof test stops the loop at
     * leaves, and null means nothing in the tree matched.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // A tap on the lower half of the wheel turns it to the next product
    static void turn(View wheel) {
        // The tap point is x 10 and three quarters of the height, for example y 150 on a 200-pixel
        // wheel. DOWN and UP at the same point 50 ms apart read as a tap, not a drag.
        long now = SystemClock.uptimeMillis();
        float y = wheel.getHeight() * 0.75f;
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, y, 0));
    }

    /**
     * Clicks the given button, accepts the confirmation, then waits for the customer screen to
     * start PointCompleteActivity. It returns that intent so callers can read its point extras.
     */
    static Intent confirmAndComplete(CustomerActivity customer, int button) {
        customer.findViewById(button).performClick();
        HomeTest.click(DialogAction.POSITIVE);
        Intent[] complete = {null};
        await("the result", () -> (complete[0] = started(customer, PointCompleteActivity.class)) != null);
        return complete[0];
    }

    @Test
    public void givingPointsByFormulaAndUsingThemAndCancelling() {
        HomeActivity home = readyHome();
        CustomerActivity anan = open(scan(home, "c0:1001:dev-anan:OL1"));
        EditText send = anan.findViewById(R.id.et_send_point);
        // Latte, Bonus, then the formula product Spend: one point per 25 THB
        turn(anan.findViewById(R.id.sw_send_point));
        turn(anan.findViewById(R.id.sw_send_point));
        // An amount of zero is refused before any confirmation, so no MaterialDialog appears.
        send.setText("0");
        anan.findViewById(R.id.bt_send_point).performClick();
        assertFalse(ShadowDialog.getLatestDialog() instanceof com.afollestad.materialdialogs.MaterialDialog);
        send.setText("260.50");
        // the typed amount of a formula product is the spend
        anan.findViewById(R.id.bt_send_point).performClick();
        // The dialog shows the spend as a number: 260.50 appears as 260.5.
        assertEquals("Give points for Spend, a spend of 260.5, to Anan Srisuk?", HomeTest.dialogText());
        // Cancelling sends nothing, so confirmAndComplete clicks the button again for the real
        // send.
        HomeTest.click(DialogAction.NEGATIVE);
        Intent added = confirmAndComplete(anan, R.id.bt_send_point);
        // 260.5 / 25 = 10.42, and the test expects 10 points, so the fraction is not given. The
        // balance moves from 120 to 130.
        assertEquals(10f, added.getFloatExtra(PointCompleteActivity.EXTRA_NEW_POINT, 0), 0);
        assertEquals(130f, added.getFloatExtra(PointCompleteActivity.EXTRA_CURRENT_POINT, 0), 0);
        await("the new balance", () -> balance(anan).equals("130"));

        // more than the balance can't be used
        EditText use = anan.findViewById(R.id.et_use_point);
        TabHost tabs = anan.findViewById(R.id.th_point);
        // Tab 1 holds the use field. Its button turns off when the typed amount, 1000, exceeds the
        // balance of 130.
        tabs.setCurrentTab(1);
        use.setText("1000");
        assertFalse(anan.findViewById(R.id.bt_use_point).isEnabled());
        // the first use product: a free latte for 50
        use.setText("50");
        // Using 50 leaves 130 − 50 = 80. The completion screen marks a use with EXTRA_IS_USE_POINT
        // and shows the amount negated, as "-50".
        Intent used = confirmAndComplete(anan, R.id.bt_use_point);
        assertTrue(used.getBooleanExtra(PointCompleteActivity.EXTRA_IS_USE_POINT, false));
        assertEquals(80f, used.getFloatExtra(PointCompleteActivity.EXTRA_CURRENT_POINT, 0), 0);
        PointCompleteActivity result = Robolectric.buildActivity(PointCompleteActivity.class, used).setup().get();
        assertEquals("-50", ((TextView) result.findViewById(R.id.tv_point)).getText().toString());
        await("the balance after use", () -> balance(anan).equals("80"));

        // Cancelling the use brings the balance back from 80 to 130, and afterwards the cancel
        // button is hidden.
        anan.findViewById(R.id.bt_cancel_use).performClick();
        HomeTest.click(DialogAction.POSITIVE);
        await("the balance restored", () -> balance(anan).equals("130"));
        assertEquals(View.GONE, anan.findViewById(R.id.bt_cancel_use).getVisibility());
    }

    @Test
    public void singleProductAndFreeAmount() {
        HomeActivity home = readyHome();
        // The change-card dialog lists the cards. Item 1 selects the card that awaitDetail(2)
        // waits for, and after that OL2 codes are accepted.
        home.findViewById(R.id.tv_change_card).performClick();
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_cards)).performItemClick(1);
        awaitDetail(2);
        CustomerActivity anan = open(scan(home, "c0:1001:dev-anan:OL2"));
        // the only product: a cookie, 2 points
        assertEquals("2", ((EditText) anan.findViewById(R.id.et_send_point)).getText().toString());
        // Sending the prefilled 2 points brings the balance to 10.
        confirmAndComplete(anan, R.id.bt_send_point);
        await("the new balance", () -> balance(anan).equals("10"));

        home.findViewById(R.id.tv_change_card).performClick();
        // Item 2 selects the card awaited as 4, where the merchant types the amount freely.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_cards)).performItemClick(2);
        awaitDetail(4);
        CustomerActivity juice = open(scan(home, "c0:1001:dev-anan:OL4"));
        EditText amount = juice.findViewById(R.id.et_send_point);
        // The free amount of 7 is sent as typed.
        amount.setText("7");
        confirmAndComplete(juice, R.id.bt_send_point);
        await("the new balance", () -> balance(juice).equals("10"));

        // with no amount a new remark leaves the button off, and a tap asks nothing
        amount.setText("");
        ((EditText) juice.findViewById(R.id.et_send_point_remark)).setText("Large juice");
        assertFalse(juice.findViewById(R.id.bt_send_point).isEnabled());
        // reset clears the record of the latest dialog, so the null check below shows that this
        // click opened none.
        ShadowDialog.reset();
        juice.findViewById(R.id.bt_send_point).performClick();
        assertNull(ShadowDialog.getLatestDialog());

        // the free amount sent last comes back, and sends as it is
        CustomerActivity again = open(scan(home, "c0:1001:dev-anan:OL4"));
        assertEquals("7", ((EditText) again.findViewById(R.id.et_send_point)).getText().toString());
        confirmAndComplete(again, R.id.bt_send_point);
        // The prefilled 7 is added once more: 10 + 7 = 17.
        await("the new balance", () -> balance(again).equals("17"));
    }

    @Test
    public void staffCannotUsePoints() {
        // Signing in with this account leads to home. Its customer screen keeps a single point
        // tab, without the use tab that tab 1 was in the point-giving test.
        Intent next = shadowOf(signIn("nok", "tea12345")).getNextStartedActivity();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().visible().get();
        awaitDetail(1);
        CustomerActivity anan = open(scan(home, "c0:1001:dev-anan:OL1"));
        assertEquals(1, ((TabHost) anan.findViewById(R.id.th_point)).getTabWidget().getTabCount());
    }

    // The code forms: each prefix with its field count, the JSON form, anything else
    @Test
    public void codeForms() {
        // Colon codes are read field by field. c0 with four fields is type 1, an optional fifth
        // field becomes code, and three fields give type 0.
        assertEquals(1, CodeHelper.readQrCodeColonFormat("c0:1:u:OL1").getInt("type"));
        assertEquals("v", CodeHelper.readQrCodeColonFormat("c0:1:u:OL1:v").getString("code"));
        assertEquals(0, CodeHelper.readQrCodeColonFormat("c0:1:u").getInt("type"));
        // A c1 code needs six fields, the last being the TOTP; with five fields it is type 0.
        assertEquals(1, CodeHelper.readQrCodeColonFormat("c1:1:u:OL1:v:123456").getInt("type"));
        assertEquals(0, CodeHelper.readQrCodeColonFormat("c1:1:u:OL1:v").getInt("type"));
        // cp codes are type 2, and their sixth field becomes feed_id.
        Bundle coupon = CodeHelper.readQrCodeColonFormat("cp:1:u:OL1:2:501");
        assertEquals(2, coupon.getInt("type"));
        assertEquals("501", coupon.getString("feed_id"));
        // An un code has no card field, so card_id comes back empty. An unknown prefix gives type
        // 0.
        assertEquals("", CodeHelper.readQrCodeColonFormat("un:1:u").getString("card_id"));
        assertEquals(0, CodeHelper.readQrCodeColonFormat("xx:1:u").getInt("type"));
        // The JSON form is type 2 when it has coupon_id and feed_id, and type 0 when uid is
        // missing.
        assertEquals(2, CodeHelper.readQrCodeJsonFormat("{\"uid\":\"1\",\"uuid\":\"u\",\"coupon_id\":2,\"feed_id\":501}").getInt("type"));
        assertEquals(0, CodeHelper.readQrCodeJsonFormat("{\"uuid\":\"u\"}").getInt("type"));
    }

    // A customer's code is good for ten 30-second steps either way, and only for this card's key
    @Test
    public void totpWindow() {
        HomeActivity home = readyHome();
        String key = "OL1:S1EEDCOFFEE:K7Q2";
        // The counter is the number of whole 30-second steps since the epoch.
        long step = System.currentTimeMillis() / 30000;
        // Codes from 10 steps back and 9 ahead are accepted, and one from 12 back is refused.
        assertTrue(CardHelper.isCorrectCardTotp(home, TotpUtils.generateTotp(key, counter(step - 10), "6")));
        assertTrue(CardHelper.isCorrectCardTotp(home, TotpUtils.generateTotp(key, counter(step + 9), "6")));
        assertFalse(CardHelper.isCorrectCardTotp(home, TotpUtils.generateTotp(key, counter(step - 12), "6")));
        // A current code made with the OL2 key is refused for the card readyHome selected.
        assertFalse(CardHelper.isCorrectCardTotp(home, TotpUtils.generateTotp("OL2:S1EEDBAKERY:B4K3", counter(step), "6")));
    }

    /**
     * Formats the step as a zero-padded 16-digit decimal string, for example 57000000 becomes
     * 0000000057000000, which is the counter form passed to generateTotp here.
     */
    static String counter(long step) {
        return String.format("%016d", step);
    }
}
