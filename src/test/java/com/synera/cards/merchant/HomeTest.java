/*
 * Robolectric tests that drive HomeActivity, built either by home() or from the intent a sign-in
 * starts, and then check the result through dialogs, stored helpers and started intents. Work on
 * the home screen runs in the background, so each test polls with AppTest's await until the
 * expected dialog text, preference or intent appears. The dialog helpers read only the latest
 * MaterialDialog that ShadowDialog recorded, so a check always sees the most recently shown
 * dialog. The two follow overloads hand a link to the WebView's client as a tap would, because
 * Robolectric's WebView renders nothing and follows no links itself.
 */
package com.synera.cards.merchant;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.synera.cards.merchant.activity.ConsentActivity;
import com.synera.cards.merchant.activity.HomeActivity;
import com.synera.cards.merchant.activity.LoginActivity;
import com.synera.cards.merchant.helper.AccountHelper;
import com.synera.cards.merchant.helper.CardHelper;
import com.synera.cards.merchant.services.GcmRegisterService;
import com.synera.cards.merchant.util.PrefUtils;
import com.synera.cards.merchant.util.UTIL;
import com.synera.cards.merchant.util.gcmUTIL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's own jobs: cards (J4), sign-out (J3), update (J5), consent (J6), about (J7), push registration (J8). */
public class HomeTest extends AppTest {

    @Test
    public void firstActiveCardBecomesCurrentAndAnotherCanBePicked() {
        HomeActivity home = home();
        // The id is already set when home() returns, but the seed is asserted only after
        // awaitDetail(1) has seen that card's detail load.
        assertEquals(1, CardHelper.getCurrentCardId(home));
        awaitDetail(1);
        assertEquals("S1EEDCOFFEE", CardHelper.getCurrentCardSeed(home));
        home.findViewById(R.id.tv_change_card).performClick();
        // The change-card link opens a dialog, and the list is looked up in the newest dialog.
        ListView cards = ShadowDialog.getLatestDialog().findViewById(R.id.lv_cards);
        // the ended card 3 is not offered
        assertEquals(3, cards.getAdapter().getCount());
        // Position 1 is the second offered card, and its id is 2, so the list keeps card order
        // once the ended card is left out.
        shadowOf(cards).performItemClick(1);
        assertEquals(2, CardHelper.getCurrentCardId(home));
        awaitDetail(2);
        assertEquals("S1EEDBAKERY", CardHelper.getCurrentCardSeed(home));
    }

    @Test
    public void accountWithoutCardsIsSignedOut() {
        // Reusing the intent that the sign-in started gives HomeActivity the same extras it would
        // get in the app.
        Intent next = shadowOf(signIn("lek", "lek12345")).getNextStartedActivity();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        // The no-card dialog only appears after the card list comes back, so the test polls for
        // its text rather than reading it at once.
        await("the no-card dialog", () -> dialogText().equals(home.getString(R.string.not_card_des)));
        click(DialogAction.NEGATIVE);
        assertFalse(AccountHelper.isLoggedIn(home));
        assertTrue(started(home, LoginActivity.class) != null);
    }

    @Test
    public void signOutFromTheMenu() {
        HomeActivity home = home();
        shadowOf(home).clickMenuItem(R.id.action_sign_out);
        assertEquals(home.getString(R.string.confirm_signing_out), dialogText());
        click(DialogAction.POSITIVE);
        assertFalse(AccountHelper.isLoggedIn(home));
        // Signing out also clears the current card, and -1 is what CardHelper returns when none is
        // stored.
        assertEquals(-1, CardHelper.getCurrentCardId(home));
        assertTrue(started(home, LoginActivity.class) != null);
    }

    // pulled down, the card dialog reloads the cards, and an unknown token signs out
    @Test
    public void cardDialogRefreshWithUnknownTokenSignsOut() throws Exception {
        HomeActivity home = home();
        // The token is replaced after home() has loaded the cards, so only the refresh below sends
        // it.
        AccountHelper.saveToken(home, "expired");
        home.findViewById(R.id.tv_change_card).performClick();
        SwipeRefreshLayout pull = ShadowDialog.getLatestDialog().findViewById(R.id.pr_layout);
        // SwipeRefreshLayout keeps its listener in the private field mListener and has no getter
        // for it, so reflection fetches it and calls onRefresh as a pull gesture would. This ties
        // the test to that library field name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        await("sign-out", () -> !AccountHelper.isLoggedIn(home));
        assertTrue(started(home, LoginActivity.class) != null);
    }

    @Test
    public void newerVersionIsOfferedAndASkipHoldsForADay() {
        // The property is set before the activity is built so that startup's check sees version 2,
        // and the finally block clears it so later tests don't see it.
        System.setProperty("standin.version", "2");
        try {
            HomeActivity home = home();
            await("the update dialog", () -> dialogText().equals(home.getString(R.string.update_new_optional_update)));
            click(DialogAction.NEGATIVE);
            // The skip time is kept under a key naming version 2. The "0" default makes a missing
            // key fail the check that follows.
            long skipped = Long.parseLong(PrefUtils.loadString("skip-version-2", "0", home));
            assertTrue(skipped > 0);

            // The reset makes the null check below see only dialogs from the second activity.
            ShadowDialog.reset();
            HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
            // Two seconds give the automatic check time to answer, so no dialog means the stored
            // skip held it back.
            idleFor(2000);
            assertNull(ShadowDialog.getLatestDialog());

            // the manual check offers it anyway, and "update" opens the store
            shadowOf(again).clickMenuItem(R.id.action_check_update);
            await("the update dialog", () -> dialogText().equals(again.getString(R.string.update_new_optional_update)));
            click(DialogAction.POSITIVE);
            // started returns the VIEW intent that the positive button fired. Its data is the
            // store page for this package.
            Intent store = started(again, Intent.ACTION_VIEW);
            assertTrue(store.getDataString().endsWith("id=com.synera.cards.merchant"));
        } finally {
            System.clearProperty("standin.version");
        }
    }

    @Test
    public void manualCheckSaysNoUpdate() {
        HomeActivity home = home();
        shadowOf(home).clickMenuItem(R.id.action_check_update);
        await("the answer", () -> dialogText().equals(home.getString(R.string.update_no_update)));
    }

    @Test
    public void consentPageApprovalIsStored() throws Exception {
        Intent next = shadowOf(signIn("nok", "tea12345")).getNextStartedActivity();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        // nok has not consented: check_update says so, and each resume opens the page
        await("the consent answer", () -> !UTIL.getConsent(home) && shadowOf(home).getNextStartedActivity() != null);
        ConsentActivity consent = Robolectric.buildActivity(ConsentActivity.class).setup().get();
        WebView web = consent.findViewById(R.id.webview);
        String page;
        // The page is fetched directly from the URL the WebView was told to load, because the
        // shadow loads nothing, and its links are found in that HTML.
        try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Group 1 is the first href value that contains consent/close, including its query.
        Matcher close = Pattern.compile("href=\"([^\"]*consent/close[^\"]*)\"").matcher(page);
        assertTrue(close.find());
        follow(web, close.group(1));
        assertTrue(consent.isFinishing());
        // Closing finishes the page with RESULT_CANCELED and leaves the stored consent false.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(consent).getResultCode());
        assertFalse(UTIL.getConsent(home));

        // A fresh ConsentActivity is needed because the first one is already finishing.
        consent = Robolectric.buildActivity(ConsentActivity.class).setup().get();
        Matcher approve = Pattern.compile("href=\"([^\"]*consent/approve[^\"]*)\"").matcher(page);
        assertTrue(approve.find());
        follow(consent.findViewById(R.id.webview), approve.group(1));
        assertEquals(Activity.RESULT_OK, shadowOf(consent).getResultCode());
        assertTrue(UTIL.getConsent(home));

        // a mail link, which has no path, opens outside the page
        consent = Robolectric.buildActivity(ConsentActivity.class).setup().get();
        // The Uri overload is called directly, because the String one needs a '?' in the href.
        follow(consent.findViewById(R.id.webview), Uri.parse("mailto:help@example.com"));
        assertEquals("mailto:help@example.com", started(consent, Intent.ACTION_VIEW).getDataString());
        // A link handled outside is passed on with ACTION_VIEW while the page stays open.
        assertFalse(consent.isFinishing());
    }

    @Test
    public void checkUpdateStoresTheConsentAnswer() {
        HomeActivity home = home();
        // For the default account, the stored answer turns true once the startup update check has
        // been answered.
        await("the consent answer", () -> UTIL.getConsent(home));
    }

    @Test
    public void aboutShowsNameAndVersion() {
        HomeActivity home = home();
        shadowOf(home).clickMenuItem(R.id.action_about);
        // The about text is the app name, a space and the version name, which is 1.0 in this
        // build.
        assertEquals(home.getString(R.string.app_name) + " 1.0", dialogText());
    }

    @Test
    public void pushTokenIsRegisteredAtTheServer() {
        HomeActivity home = home();
        // The home screen starts the registration service by itself, and its intent is reused for
        // both runs below.
        Intent start = shadowOf(home).getNextStartedService();
        assertEquals(GcmRegisterService.class.getName(), start.getComponent().getClassName());
        gcmUTIL gcm = new gcmUTIL(home);
        // the first run makes the token; the next one sends it
        Robolectric.buildService(GcmRegisterService.class, start).create().startCommand(0, 1);
        await("a token", () -> !gcm.getRegistrationId().isEmpty());
        // Only the start id differs between the two runs. Flags are 0 in both.
        Robolectric.buildService(GcmRegisterService.class, start).create().startCommand(0, 2);
        await("the sync", gcm::getRegisterationSync);
    }

    /**
     * An empty string is returned when the latest dialog is not a MaterialDialog or has no content
     * view, so callers can compare with equals without null checks.
     */
    static String dialogText() {
        if (!(ShadowDialog.getLatestDialog() instanceof MaterialDialog)) {
            return "";
        }
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        return dialog.getContentView() == null ? "" : dialog.getContentView().getText().toString();
    }

    static String dialogTitle() {
        if (!(ShadowDialog.getLatestDialog() instanceof MaterialDialog)) {
            return "";
        }
        // Unlike dialogText, this expects the MaterialDialog to have a title view.
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString();
    }

    static void click(DialogAction action) {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(action).performClick();
        // The condition is always true, so this waits on no result and only runs whatever
        // AppTest.await does before its first check.
        await("the click", () -> true);
    }

    // What the WebView does when the page's link is followed
    private static void follow(WebView web, String href) {
        // The href is split at its first '?' into path and query on Host.SERVER_URL's scheme and
        // host. For example, "/x/consent/close?t=1" gives path "/x/consent/close" and query "t=1".
        // An href without '?' makes substring(0, -1) throw.
        follow(web, Uri.parse(Host.SERVER_URL).buildUpon().encodedPath(href.substring(0, href.indexOf('?')))
                .encodedQuery(href.substring(href.indexOf('?') + 1)).build());
    }

    private static void follow(WebView web, Uri url) {
        // The request is a main-frame GET with a gesture and no headers, and the return value of
        // shouldOverrideUrlLoading is ignored. Each test checks only what the client did with the
        // URL.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }
}
