/*
 * Drives the card screen under Robolectric with native graphics: each screen test signs in, opens
 * the current card from the home screen and checks what the server's replies put on screen. Every
 * wait goes through await, which runs the main looper until a condition holds, so views are read
 * only after their asynchronous loads land. pickAndCrop steps the image picker and crop screens
 * through their results, and the uri it returns is fed back to the card screen. The last test
 * checks the QR code strings directly, without any screen.
 */
package com.synera.cards.merchant;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.tabs.TabLayout;
import com.synera.cards.merchant.activity.CardActivity;
import com.synera.cards.merchant.activity.CouponActivity;
import com.synera.cards.merchant.activity.HomeActivity;
import com.synera.cards.merchant.helper.CodeHelper;
import com.synera.imagepickercropper.PickActivity;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The card screen as the home screen opens it: info (J22), coupon catalogue (J23), feed with an image picked and cropped (J24, J31). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CardTest extends AppTest {

    /**
     * Waits for card 1's stored detail before tapping the current-card button, then builds the
     * CardActivity that the home screen started.
     */
    static CardActivity openCard() {
        HomeActivity home = home();
        awaitDetail(1);
        home.findViewById(R.id.ib_current_card).performClick();
        return next(home, CardActivity.class);
    }

    /**
     * Matches tabs by their shown title rather than by index. The await with a condition that is
     * already true still runs the looper once before returning, so the tab switch can take effect.
     * A missing title fails with an AssertionError.
     */
    static void selectTab(CardActivity card, int title) {
        TabLayout tabs = card.findViewById(R.id.card_tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tabs.getTabAt(i).getText().toString().equals(card.getString(title))) {
                tabs.getTabAt(i).select();
                await("the tab", () -> true);
                return;
            }
        }
        throw new AssertionError("no tab " + card.getString(title));
    }

    @Test
    public void infoShowsCardLevelsSubscriptionCodeAndQuota() throws Exception {
        CardActivity card = openCard();
        TextView name = card.findViewById(R.id.tv_card_name);
        TextView credit = card.findViewById(R.id.tv_credit);
        // The card name and the remaining quota both arrive asynchronously, so the test waits
        // until each shows its expected text before checking the rest.
        await("the detail and quota", () -> name.getText().toString().equals("Somchai Coffee Club")
                && credit.getText().toString().equals(card.getString(R.string.remaining_credit, 50)));
        assertEquals("K7Q2", ((TextView) card.findViewById(R.id.tv_verify_code)).getText().toString());
        assertEquals(View.VISIBLE, card.findViewById(R.id.iv_qr_code).getVisibility());
        assertNotNull(((ImageView) card.findViewById(R.id.iv_qr_code)).getDrawable());
        Spinner levels = card.findViewById(R.id.level_choose);
        // The level spinner has three entries with the base level at index 0; choosing index 2
        // makes the screen load that level's image, which is then checked by its centre pixel.
        assertEquals(3, levels.getAdapter().getCount());
        assertEquals("Member", levels.getAdapter().getItem(0));
        levels.setSelection(2);
        // the Gold level's image from the server: the yellow placeholder
        ImageView image = card.findViewById(R.id.iv_card_image);
        await("the level image", () -> centre(image) == 0xFFF9A825);
        StartTest.screenshot(card, "card_info");
    }

    @Test
    public void catalogueRowOpensTheCouponWithItsCode() throws Exception {
        CardActivity card = openCard();
        selectTab(card, R.string.tab_coupons);
        ListView coupons = card.findViewById(R.id.lv_coupon);
        // The adapter exists only after the coupon list has loaded, so the test waits for both the
        // adapter and its count of two.
        await("the coupons", () -> coupons.getAdapter() != null && coupons.getAdapter().getCount() == 2);
        StartTest.screenshot(card, "card_coupons");
        // Clicks the second row, then builds the coupon screen from the intent it started and
        // waits for its code and cover separately.
        shadowOf(coupons).performItemClick(1);
        CouponActivity coupon = next(card, CouponActivity.class);
        ImageView code = coupon.findViewById(R.id.iv_qr_code);
        await("the coupon's code", () -> code.getDrawable() != null);
        ImageView cover = coupon.findViewById(R.id.iv_coupon_image);
        await("the coupon's image", () -> centre(cover) == 0xFFC62828);
    }

    @Test
    public void feedListsPostsAndPostsTextAndACroppedImage() throws Exception {
        CardActivity card = openCard();
        selectTab(card, R.string.tab_feed);
        ListView feed = card.findViewById(R.id.lv_feed);
        // the removed post is not listed
        await("the feed", () -> feed.getAdapter() != null && feed.getAdapter().getCount() == 2);

        // The compose dialog is the latest dialog shown; confirming a text-only post with its
        // positive action adds one row.
        card.findViewById(R.id.cv_new_feed).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_message)).setText("Half price on Friday");
        HomeTest.click(DialogAction.POSITIVE);
        await("the new post", () -> feed.getAdapter().getCount() == 3);

        card.findViewById(R.id.cv_new_feed).performClick();
        MaterialDialog compose = (MaterialDialog) ShadowDialog.getLatestDialog();
        View dialog = compose.getWindow().getDecorView();
        // The storage read permission is granted before the blank preview is tapped, and the tap
        // is expected to start PickActivity for a result.
        shadowOf(card.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        dialog.findViewById(R.id.iv_preview_blank).performClick();
        Intent pickIntent = CustomerTest.startedForResult(card, PickActivity.class).intent;
        Uri cropped = pickAndCrop(pickIntent);
        // The cropped uri goes back to the card screen as the picker's result, and the dialog's
        // preview must then be visible before the post is sent.
        shadowOf(card).receiveResult(pickIntent, Activity.RESULT_OK, new Intent().setData(cropped));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.iv_preview).getVisibility());
        ((EditText) dialog.findViewById(R.id.et_message)).setText("Our new cake");
        compose.getActionButton(DialogAction.POSITIVE).performClick();
        // Four rows: the two that were loaded, the text post and this post with its image.
        await("the post with its image", () -> feed.getAdapter().getCount() == 4);
        StartTest.screenshot(card, "card_feed");
    }

    // PickActivity: the gallery gives a 200x100 picture, the crop screen crops it, the uri comes back
    static Uri pickAndCrop(Intent pickIntent) throws Exception {
        // Builds the picker from the card screen's own intent; the choice dialog's positive button
        // leads to a gallery pick.
        PickActivity pick = Robolectric.buildActivity(PickActivity.class, pickIntent).setup().get();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the gallery", () -> true);
        Intent gallery = CustomerTest.startedForResult(pick, Intent.ACTION_PICK).intent;
        // A solid 200x100 picture is written as a PNG and returned as the gallery's pick through a
        // file uri.
        Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(0, 150, 136));
        File file = new File(pick.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(pick).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Intent cropIntent = CustomerTest.startedForResult(pick, CropImageActivity.class).intent;
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        // The crop screen's content root is walked by position, and its second child, a Button, is
        // clicked, after which the crop screen holds a result code and intent.
        ViewGroup root = (ViewGroup) ((ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0);
        ((Button) root.getChildAt(1)).performClick();
        // The crop screen's result is forwarded to the picker by hand; the picker must then
        // finish, carrying the cropped file's uri as its result.
        shadowOf(pick).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        assertTrue(pick.isFinishing());
        Uri result = shadowOf(pick).getResultIntent().getData();
        Bitmap out;
        try (java.io.InputStream in = new java.io.FileInputStream(result.getPath())) {
            out = android.graphics.BitmapFactory.decodeStream(in);
        }
        // a square from the centre of the picture
        assertEquals(out.getWidth(), out.getHeight());
        // The shorter side of 200x100 is 100, so a centred square crop comes out 100x100.
        assertEquals(100, out.getWidth());
        return result;
    }

    // The picker is recreated while the camera is open; the picture still goes to the crop screen
    @Test
    public void cameraPictureIsCroppedAfterThePickerWasRecreated() {
        // Built through a controller so it can be recreated later; CAMERA is granted before the
        // negative button is clicked.
        ActivityController<PickActivity> pick = Robolectric.buildActivity(PickActivity.class).setup();
        shadowOf(pick.get().getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await("the camera", () -> true);
        Intent camera = CustomerTest.startedForResult(pick.get(), MediaStore.ACTION_IMAGE_CAPTURE).intent;
        // This is the output uri the picker handed to the camera, and the assertion below expects
        // the same uri after recreation.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // pick.get() now returns a new PickActivity instance, and the result below is delivered to
        // that instance with null data.
        pick.recreate();
        // the camera wrote to the given file and returns no data
        pick.get().onActivityResult(11002, Activity.RESULT_OK, null);
        assertEquals(output, CustomerTest.startedForResult(pick.get(), CropImageActivity.class).intent.getData());
    }

    static int centre(ImageView image) {
        // Returns 0 while no bitmap is shown, so the awaits that compare it with an opaque colour
        // keep waiting.
        if (!(image.getDrawable() instanceof BitmapDrawable)) {
            return 0;
        }
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Samples the middle pixel as ARGB, for example (100, 50) in a 200x100 bitmap.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void postingNeedsThePostPermission() {
        // Signs in as a second account whose card screen must hide the compose card; this home
        // screen is only set up and never made visible.
        Intent next = shadowOf(signIn("nok", "tea12345")).getNextStartedActivity();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        awaitDetail(1);
        home.findViewById(R.id.ib_current_card).performClick();
        CardActivity card = next(home, CardActivity.class);
        selectTab(card, R.string.tab_feed);
        assertEquals(View.GONE, card.findViewById(R.id.cv_new_feed).getVisibility());
    }

    @Test
    public void couponAndCardCodeFormats() {
        // The coupon id is zero-padded to ten digits and the code is copied in as given.
        assertEquals("ldcd://ybatqbpneq:UC:9000001:0000000002:CAK2:00000000",
                CodeHelper.generateCouponQrCode(1, 2, "CAK2"));
        // An empty or a null last argument gives the same string, while "2" changes the field
        // after 9000001 and is appended to the number.
        assertEquals("ldcd://ybatqbpneq:PC:9000001:0:0:123456:dev", CodeHelper.generateCardQrCode(1, "123456", "dev", ""));
        assertEquals("ldcd://ybatqbpneq:PC:9000001:0:0:123456:dev", CodeHelper.generateCardQrCode(1, "123456", "dev", null));
        assertEquals("ldcd://ybatqbpneq:PC:9000001:2:0:1234562:dev", CodeHelper.generateCardQrCode(1, "123456", "dev", "2"));
    }
}
