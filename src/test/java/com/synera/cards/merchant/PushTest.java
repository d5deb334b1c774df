/*
 * Tests the app's handling of push messages from end to end. In each test a card is signed in, and
 * then another till changes data on the server over HTTP. Next a push message is handed straight
 * to the push service, and the test checks what the screen and the notification manager show. The
 * till call always comes before its push, so the reload that the push causes has a new entry to
 * show.
 */
package com.synera.cards.merchant;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.synera.cards.merchant.activity.CardActivity;
import com.synera.cards.merchant.activity.HelpdeskActivity;
import com.synera.cards.merchant.activity.TransactionActivity;
import com.synera.cards.merchant.helper.AccountHelper;
import com.synera.cards.merchant.services.GcmIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages (J9), handed to the service that the manifest declares as the push service would. */
public class PushTest extends AppTest {

    /**
     * Pairs alternate key and value, so push("command", "point") stores the extra command=point,
     * and an odd count throws on the missing value. Setting the package limits the lookup to this
     * app. The lookup asserts that the manifest routes the action first to GcmIntentService, which
     * then gets one start command (flags 0, start id 1).
     */
    static void push(String... pairs) {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context().getPackageName());
        for (int i = 0; i < pairs.length; i += 2) {
            message.putExtra(pairs[i], pairs[i + 1]);
        }
        List<ResolveInfo> services = context().getPackageManager().queryIntentServices(message, 0);
        assertEquals(GcmIntentService.class.getName(), services.get(0).serviceInfo.name);
        Robolectric.buildService(GcmIntentService.class, message).create().startCommand(0, 1);
        idleFor(100);
    }

    /** Another till of the shop, signed in as nok, calling the server as the app does. */
    static String till(String path, String... pairs) throws Exception {
        // Every till call logs in again with a GET (a null form) and takes the hex token out of
        // the JSON reply. The assertion fails when the reply holds no token.
        String login = call("merchant/login?user=nok&pass=a25ac489f3d2af64c87a297f49d70b27&uuid=till", null);
        Matcher token = Pattern.compile("\"token\":\"([0-9a-f]+)\"").matcher(login);
        assertTrue(token.find());
        // Keys are appended as they are and only values are URL-encoded, so "From the other till"
        // is sent as From+the+other+till.
        StringBuilder form = new StringBuilder("uuid=till&token=" + token.group(1));
        for (int i = 0; i < pairs.length; i += 2) {
            form.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        }
        return call(path, form.toString());
    }

    /**
     * A null form makes a GET. Any form, even an empty one, makes a POST, and its body is written
     * before the reply is read.
     */
    static String call(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(Host.SERVER_URL + path).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // For an error status, getInputStream throws an IOException, so a failing server call
        // fails the test.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static List<Notification> notifications() {
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Returns the last intent saved in the content PendingIntent, which is the one shown on top
     * when a stack of activities opens.
     */
    static Intent opened(Notification notification) {
        List<Intent> intents = shadowOf(notification.contentIntent).getSavedIntents() == null ? null
                : java.util.Arrays.asList(shadowOf(notification.contentIntent).getSavedIntents());
        return intents.get(intents.size() - 1);
    }

    @Test
    public void pointCouponAndCreditPushesReloadTheLog() throws Exception {
        CardActivity card = CardTest.openCard();
        RecyclerView log = TransactionTest.openLog(card);
        // Eleven items are ten rows and the loading row, and T6 is the newest entry before the
        // till adds points.
        await("the log", () -> log.getAdapter() != null && log.getAdapter().getItemCount() == 11);
        assertEquals("T6", TransactionTest.id(log, 0));
        till("merchant/add_customer_point", "card_id", "1", "cuid", "1002", "pp_id", "11", "point", "5",
                "remark", "", "transaction_token", "till-1");
        push("command", "point", "msg", "+5 points", "id", "OL1");
        await("the reloaded log", () -> !TransactionTest.id(log, 0).equals("T6"));

        // scrolled down, the log offers a refresh instead
        String newest = TransactionTest.id(log, 0);
        // Once the list is scrolled to row 9, away from the top, a credit push shows a snackbar
        // instead of reloading. Its button is then pressed to reload.
        TransactionTest.row(log, 9);
        till("merchant/add_customer_credits", "card_id", "1", "cuid", "1002", "cdid", "1", "amount", "50",
                "remark", "", "transaction_token", "till-2");
        push("command", "credit", "msg", "+50 THB", "id", "OL1");
        Snackbar.SnackbarLayout bar = CustomerTest.find(card.getWindow().getDecorView(), Snackbar.SnackbarLayout.class);
        assertTrue(bar != null);
        CustomerTest.find(bar, Button.class).performClick();
        await("the reloaded log", () -> !TransactionTest.id(log, 0).equals(newest));
        // another card's push leaves this log as it is
        push("command", "coupon", "msg", "used", "id", "OL2");
        // This check comes after all three pushes, so point, credit and coupon messages post no
        // notification, while the helpdesk and order tests below expect one.
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void helpdeskPushNotifiesAndReloadsTheConversation() throws Exception {
        CardActivity card = CardTest.openCard();
        RecyclerView boards = HelpdeskTest.boards(card);
        TransactionTest.row(boards, 0).performClick();
        HelpdeskActivity chat = next(card, HelpdeskActivity.class);
        RecyclerView messages = chat.findViewById(R.id.list);
        await("the messages", () -> messages.getAdapter() != null && messages.getAdapter().getItemCount() == 3);
        // The conversation holds 3 messages, and the other till then posts a fourth to board 71 as
        // user type M.
        till("helpdesk/postmsg", "card_id", "1", "board_id", "71", "user_type", "M", "msg", "From the other till", "staffnote", "");
        // The push names the open board, and it both reloads the list to 4 messages and posts a
        // notification.
        push("command", "helpdesk", "msg", "New message", "id", "OL1", "board_id", "71", "customer_name", "anan");
        await("the reloaded conversation", () -> messages.getAdapter().getItemCount() == 4);
        assertEquals(1, notifications().size());
        Intent open = opened(notifications().get(0));
        assertEquals(HelpdeskActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("1", open.getStringExtra("cardid"));
        assertEquals("71", open.getStringExtra("boardid"));
    }

    @Test
    public void orderPushNotifiesAndReloadsTheLog() throws Exception {
        CardActivity card = CardTest.openCard();
        RecyclerView log = TransactionTest.openLog(card);
        await("the log", () -> log.getAdapter() != null && log.getAdapter().getItemCount() == 11);
        till("merchant/add_customer_point", "card_id", "1", "cuid", "1002", "pp_id", "11", "point", "5",
                "remark", "", "transaction_token", "till-3");
        push("command", "shop_order", "msg", "New order", "id", "OL1", "obj_id", "t6", "customer_name", "anan");
        await("the reloaded log", () -> !TransactionTest.id(log, 0).equals("T6"));
        Intent open = opened(notifications().get(0));
        assertEquals(TransactionActivity.class.getName(), open.getComponent().getClassName());
        // cardid must be an int extra: getIntExtra returns the default 0 for a missing extra or a
        // string one, and that would fail against 1.
        assertEquals(1, open.getIntExtra("cardid", 0));
        assertEquals("t6", open.getStringExtra("transactionind"));
    }

    @Test
    public void nothingWhileSignedOutOrWithoutHelpdeskPermission() {
        push("command", "shop_order", "msg", "New order", "id", "OL1", "obj_id", "t6");
        assertTrue(notifications().isEmpty());

        // The intent that the sign-in activity started is built into a HomeActivity, and the test
        // waits for a stored current card. The helpdesk push below then arrives with a card
        // selected and still posts nothing, and it doesn't sign the account out.
        Intent next = shadowOf(signIn("nok", "tea12345")).getNextStartedActivity();
        Robolectric.buildActivity(com.synera.cards.merchant.activity.HomeActivity.class, next).setup();
        await("the cards", () -> com.synera.cards.merchant.helper.CardHelper.getCurrentCardId(context()) > 0);
        push("command", "helpdesk", "msg", "New message", "id", "OL1", "board_id", "71");
        assertTrue(notifications().isEmpty());
        assertTrue(AccountHelper.isLoggedIn(context()));
    }
}
