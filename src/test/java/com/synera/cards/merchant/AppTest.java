package com.synera.cards.merchant;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;

import com.synera.cards.merchant.activity.HomeActivity;
import com.synera.cards.merchant.activity.LoginActivity;
import com.synera.cards.merchant.helper.AccountHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.MerchantServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: a fresh stand-in server for each test, the app started as Android starts
 * it, and a wait that runs the main looper while the app's requests are answered.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static {
        // Retrofit hands its callbacks to the main thread only on Android's VM, as on a phone
        System.setProperty("java.vm.name", "Dalvik");
    }

    protected MerchantServer server;

    @Before
    public void startServer() throws Exception {
        // the device's id, which the app sends as its uuid
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0d2c3b4a6978");
        server = MerchantServer.start(MerchantServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper, its clock moving with real time, until the condition holds, or fails after 20 s. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("Timed out waiting for " + what);
    }

    /**
     * Waits for the card's detail in the app's cache. It only looks at the stored value: reading
     * through the app's cache helper before the value is there would store the default over it.
     */
    public static void awaitDetail(int card) {
        await("card " + card + "'s detail", () -> context().getSharedPreferences("myname", 0)
                .getString("LM_DATA_DETAIL" + card, "").contains("\"seed\""));
    }

    /** Lets the app run for a while. */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        await("time", () -> System.currentTimeMillis() > end);
    }

    /** Starts the launcher activity and signs in with its form. */
    public static LoginActivity signIn(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText(user);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.bt_sign_in).performClick();
        await("sign-in", () -> AccountHelper.isLoggedIn(login));
        return login;
    }

    /** Signs in as the owner and starts the home screen the way the sign-in screen does. */
    public static HomeActivity home() {
        Intent next = shadowOf(signIn("somchai", "coffee123")).getNextStartedActivity();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().visible().get();
        await("the cards", () -> com.synera.cards.merchant.helper.CardHelper.getCurrentCardId(home) > 0);
        return home;
    }

    /** Starts the activity of that type that the app started next. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = started(from, type);
        if (intent == null) {
            fail("Expected " + type.getSimpleName() + " to start");
        }
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    // The next start for a result of that activity, past any other
    public static ShadowActivity.IntentForResult startedForResult(Activity from, Class<? extends Activity> type) {
        return startedForResult(from, type.getName());
    }

    // ... or of that action
    public static ShadowActivity.IntentForResult startedForResult(Activity from, String name) {
        for (ShadowActivity.IntentForResult started; (started = shadowOf(from).getNextStartedActivityForResult()) != null; ) {
            if (name.equals(started.intent.getAction()) || (started.intent.getComponent() != null
                    && started.intent.getComponent().getClassName().equals(name))) {
                return started;
            }
        }
        return null;
    }

    // The next start of that activity, or of that action, past any other (the scanner, the consent page)
    public static Intent started(Activity from, Class<? extends Activity> type) {
        return started(from, type.getName());
    }

    public static Intent started(Activity from, String name) {
        for (Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (name.equals(intent.getAction())
                    || (intent.getComponent() != null && intent.getComponent().getClassName().equals(name))) {
                return intent;
            }
        }
        return null;
    }

    public static android.content.Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
