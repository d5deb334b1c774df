/*
 * Robolectric tests for LoginActivity and the debug screen it opens. Each test fills the username
 * and password fields, submits by button or IME action, and then checks the stored account, the
 * next started activity, or the alert shown. dismiss checks an alert's message, presses its
 * neutral button, drains the main looper and resets ShadowAlertDialog, so the next awaitAlert
 * cannot match an old alert. Tests that change shared state restore it in finally blocks: one
 * restarts the stopped server, the other puts back the security manager and the Host URLs.
 */
package com.synera.cards.merchant;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.synera.cards.merchant.activity.DebugActivity;
import com.synera.cards.merchant.activity.HomeActivity;
import com.synera.cards.merchant.activity.LoginActivity;
import com.synera.cards.merchant.application.AnalyticsApplication;
import com.synera.cards.merchant.helper.AccountHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.Permission;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in (J1), the route when signed in (J2) and the debug screen (J30). */
public class LoginTest extends AppTest {

    @Test
    public void signsInAndOpensHome() {
        LoginActivity login = signIn("somchai", "coffee123");
        // The merchant id and permission come from the sign-in answer for this account.
        assertEquals("1", AccountHelper.getMid(login));
        assertEquals("O", AccountHelper.getPermission(login));
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // The sign-in screen finishes, so going back from home does not return to it.
        assertTrue(login.isFinishing());
    }

    @Test
    public void routesStraightHomeWhenSignedIn() {
        signIn("somchai", "coffee123");
        // A second sign-in screen built while the account is stored forwards to home without any
        // input.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(HomeActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    // Left while the answer is on its way, the sign-in screen does nothing with it
    @Test
    public void signInLeftBeforeItsAnswerIsDropped() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        ((EditText) login.get().findViewById(R.id.et_username)).setText("somchai");
        ((EditText) login.get().findViewById(R.id.et_password)).setText("coffee123");
        login.get().findViewById(R.id.bt_sign_in).performClick();
        // The activity is torn down before the answer arrives, and idleFor lets that answer come
        // in. login.get() still works as a Context afterwards.
        login.pause().stop().destroy();
        idleFor(1000);
        assertFalse(AccountHelper.isLoggedIn(login.get()));
    }

    @Test
    public void imeSendOnPasswordSignsIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText("somchai");
        EditText password = login.findViewById(R.id.et_password);
        password.setText("coffee123");
        // The IME send action on the password field takes the same sign-in path as the button.
        password.onEditorAction(EditorInfo.IME_ACTION_SEND);
        await("sign-in", () -> AccountHelper.isLoggedIn(login));
    }

    // Each alert the presenter maps, and what dismissing it does to the form
    @Test
    public void alertsAndTheirDismissal() {
        // visible() attaches the window, which the isFocused checks below need.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
        EditText username = login.findViewById(R.id.et_username);
        EditText password = login.findViewById(R.id.et_password);

        // An empty form is refused before any request, so the alert is already there and no
        // awaitAlert is needed.
        login.findViewById(R.id.bt_sign_in).performClick();
        dismiss(login, R.string.login_no_username);
        assertTrue(username.isFocused());

        username.setText("somchai");
        login.findViewById(R.id.bt_sign_in).performClick();
        dismiss(login, R.string.login_no_password);
        assertTrue(password.isFocused());

        password.setText("wrong");
        // A wrong password goes to the server, so the alert is awaited.
        login.findViewById(R.id.bt_sign_in).performClick();
        awaitAlert();
        dismiss(login, R.string.login_incorrect_username_or_password);
        assertEquals("somchai", username.getText().toString());
        // After wrong credentials the username stays, and only the password is cleared and
        // focused.
        assertEquals("", password.getText().toString());
        assertTrue(password.isFocused());

        username.setText("mali");
        password.setText("mali12345");
        // This account signs in correctly but is refused as not a merchant, which clears both
        // fields and stores no sign-in.
        login.findViewById(R.id.bt_sign_in).performClick();
        awaitAlert();
        dismiss(login, R.string.not_a_merchant);
        assertEquals("", username.getText().toString());
        assertEquals("", password.getText().toString());
        assertTrue(!AccountHelper.isLoggedIn(login));
    }

    @Test
    public void serverDownShowsUnsuccessfulAndResetsForm() throws Exception {
        // With the server stopped the request fails. startServer in finally brings it back for
        // later tests.
        server.stop();
        try {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            ((EditText) login.findViewById(R.id.et_username)).setText("somchai");
            ((EditText) login.findViewById(R.id.et_password)).setText("coffee123");
            login.findViewById(R.id.bt_sign_in).performClick();
            awaitAlert();
            dismiss(login, R.string.login_unsuccessfully);
            assertEquals("", ((EditText) login.findViewById(R.id.et_username)).getText().toString());
        } finally {
            startServer();
        }
    }

    @Test
    public void debugScreenStoresUrlsThatTheNextStartApplies() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A long press on the logo is what opens the debug screen.
        login.findViewById(R.id.iv_logo).performLongClick();
        DebugActivity debug = next(login, DebugActivity.class);
        EditText base = debug.findViewById(R.id.baseurl);
        assertEquals(Host.SERVER_URL, base.getText().toString());
        base.setText("http://127.0.0.1:8765/");
        ((EditText) debug.findViewById(R.id.baseloginurl)).setText("http://127.0.0.1:8765/");
        // The current URLs are saved because the test leaves Host pointing at the new ones until
        // the finally block restores them.
        String[] urls = {Host.SERVER_URL, Host.SERVER_SYNERA_URL};
        SecurityManager before = System.getSecurityManager();
        // This manager turns System.exit into a SecurityException so the test process survives.
        // Its empty checkPermission lets installing it, and everything else, go through.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            // This button stores the URLs and exits the process, which the catch below absorbs.
            debug.findViewById(R.id.button2).performClick();
        } catch (SecurityException restarted) {
            // the screen restarts the process here
        } finally {
            System.setSecurityManager(before);
        }
        try {
            ((AnalyticsApplication) context()).onCreate();
            assertEquals("http://127.0.0.1:8765/", Host.SERVER_URL);
            assertEquals("http://127.0.0.1:8765/", Host.SERVER_SYNERA_URL);
        } finally {
            Host.SERVER_URL = urls[0];
            Host.SERVER_SYNERA_URL = urls[1];
        }
    }

    private static void awaitAlert() {
        // The spinner shown while a request runs is a ProgressDialog, so it is skipped, and only a
        // showing alert counts.
        await("an alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    private static void dismiss(LoginActivity login, int message) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(message), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Idling runs the dismissal's effects on the form before the caller checks it.
        shadowOf(getMainLooper()).idle();
        ShadowAlertDialog.reset();
    }
}
