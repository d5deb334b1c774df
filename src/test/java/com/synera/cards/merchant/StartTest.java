/*
 * Starts the app the way the launcher would and saves a screenshot of each screen. The launch
 * intent picks the first activity, which must be a LoginActivity, and screenshot draws a window's
 * decor view into a PNG under target/screenshots. Native graphics mode makes that drawing produce
 * real pixels. The qualifiers fix the window at 360 by 640 dp at xhdpi, which is 720 by 1280
 * pixels.
 */
package com.synera.cards.merchant;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.synera.cards.merchant.activity.HomeActivity;
import com.synera.cards.merchant.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The README's start: the app as Android starts it (application, then the launcher activity), signed
 * in against the stand-in server, with a screenshot of each screen in target/screenshots/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest extends AppTest {

    @Test
    public void startsAndSignsIn() throws Exception {
        // The class name comes from the manifest's launcher entry, so a different launcher
        // activity makes the LoginActivity cast fail. visible() attaches the window so that its
        // decor view gets a size.
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        LoginActivity login = (LoginActivity) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().visible().get();
        screenshot(login, "login");
        HomeActivity home = home();
        assertEquals(View.VISIBLE, home.findViewById(R.id.tv_change_card).getVisibility());
        // the current card's image from the server (a blue placeholder) replaces the loading one
        ImageView card = home.findViewById(R.id.ib_current_card);
        await("the card image", () -> card.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) card.getDrawable())
                .getBitmap().getPixel(card.getDrawable().getIntrinsicWidth() / 2, card.getDrawable().getIntrinsicHeight() / 2) == 0xFF1565C0);
        assertTrue(screenshot(home, "home").length() > 0);
    }

    static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a width or height of zero, so the activity must be visible and laid
        // out first. PNG is lossless, so the quality of 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
