/*
 * Shows one image loaded by Glide from a URL passed in the intent, and offers to save it to the
 * gallery or share its URL. On a fresh start the URL is rewritten to ask for its "_original"
 * variant, and the rewritten URL is kept through saved state when the activity is recreated.
 * Saving goes through MediaStore and posts a notification that opens the saved image. On API 23
 * and up, a runtime storage permission is asked for first.
 */
package com.synera.cards.merchant.activity;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.synera.cards.merchant.R;

import java.io.IOException;

public class ImageFullViewActivity extends AppCompatActivity {
    String CardURL = null;
    public static final String ARG_CARDURL = "cardurl";
    ImageView image;
    /**
     * True while the bars are shown, so the next ToggleActionBar call hides them.
     */
    private boolean status = true;
    private ActionBar actionBar;
    BroadcastReceiver mReceiver;


    /**
     * Switches between fullscreen, with the navigation bar and action bar hidden, and the normal
     * layout with both shown, then flips status.
     */
    private void ToggleActionBar() {

        if (status) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= 11) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
            actionBar.hide();
        } else {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= 11) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
            actionBar.show();
        }
        status = !status;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets light mode as the default for the whole app, not just for this screen.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        setContentView(R.layout.activity_singlefullimage);
        actionBar = getSupportActionBar();
        // Must run before the Glide load below, which reads CardURL.
        setInitialCardView(savedInstanceState);
        image = (ImageView) findViewById(R.id.photo_view);
        Glide
                .with(this)
                .load(CardURL)
                .into(image);
    }

    /**
     * The rewrite is applied only to intent input, because the saved value was already rewritten.
     * replace changes every "?time=", so "x?time=5" becomes "x_original?time=5".
     */
    private void setInitialCardView(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            CardURL = savedInstanceState.getString(ARG_CARDURL);
        } else {
            CardURL = getIntent().getStringExtra(ARG_CARDURL);
            if (CardURL != null) {
                CardURL = CardURL.replace("?time=", "_original?time=");
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // A null URL is not stored, so a recreated activity reads null back.
        if (CardURL != null)
            outState.putString(ARG_CARDURL, CardURL);
        super.onSaveInstanceState(outState);
    }


    private void Logout() {
        finish();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        if (mReceiver != null) {
            this.unregisterReceiver(mReceiver);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.photoview, menu);
        return true;
    }

    /**
     * insertImage returns the new item's URI as a string, or null when the insert fails; only a
     * successful save posts a notification.
     */
    private void BitmaptoGallery(Bitmap bitmap, String name, String description) {
        String filename = MediaStore.Images.Media.insertImage(getContentResolver(),
                bitmap, name, description);
        if (filename != null)
            createNotification(name, description, filename);
    }

    private void createNotification(String name, String description, String filename) {
        // Make up a Notification
        Bitmap bmp = null;
        try {
            bmp = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse(filename));
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(filename), "image/*");

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentTitle(name);
        builder.setContentText(description);
        builder.setTicker("Save image success");
        builder.setLargeIcon(bmp)
                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bmp));
        builder.setContentIntent(pendingIntent);
        // Will display the notification in the notification bar
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 100 means each new save replaces the notification from the previous one.
        notificationManager.notify(100, builder.build());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // On API 23 and up: with permission granted, the image is saved. If the user denied it
            // before, a snackbar points to settings. Otherwise the system prompt is shown with
            // request code 1247. Below API 23 the image is saved directly.
            case R.id.action_save_photo:
                if (Build.VERSION.SDK_INT >= 23) {
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        // Only a BitmapDrawable that Glide has finished loading can be saved
                        if (image.getDrawable() instanceof BitmapDrawable)
                            BitmaptoGallery(((BitmapDrawable) image.getDrawable()).getBitmap(), "photo", "saved");
                    } else if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        createAlertPermission(image, "For save image please enable storage permission", this);
                    } else {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1247);
                    }
                } else if (image.getDrawable() instanceof BitmapDrawable) {
                    BitmaptoGallery(((BitmapDrawable) image.getDrawable()).getBitmap(), "photo", "saved");
                }
                return true;
            // Shares the URL as plain text, not the image bytes; this is the rewritten "_original"
            // URL.
            case R.id.action_share_photo:
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, CardURL);
                startActivity(intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * The snackbar's SETTING action opens this app's details page in system settings, where
     * storage access can be turned on.
     */
    public void createAlertPermission(View v, String msg, final Context context) {
        Snackbar snackbar = Snackbar.make(v, msg, Snackbar.LENGTH_LONG);
        snackbar.setAction("SETTING", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toPermission(context);
            }
        });
        snackbar.show();
    }

    public void toPermission(Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }


    /**
     * When request 1247 is granted, the image is saved. The cast requires the drawable to be a
     * BitmapDrawable by then. A refusal shows the settings snackbar instead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1247:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    BitmaptoGallery(
                            ((BitmapDrawable) image.getDrawable()).getBitmap(),
                            "photo", "saved");
                } else {
                    createAlertPermission(image,
                            "For save image please enable storage permission",
                            this);
                }
                break;
            default:
                break;
        }
    }

}
