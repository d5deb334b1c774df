/*
 * Renders a view off screen into a bitmap and writes it as a JPEG under external storage. It then
 * registers the file with MediaStore and posts a notification that shows the image and opens it
 * when tapped. The rest of the class reads and writes small SharedPreferences values: base login
 * and API URLs in "debugconfig" and a consent flag in "consent". Each getter returns the caller's
 * default, or false, when nothing is stored.
 */
package com.synera.cards.merchant.util;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.synera.cards.merchant.R;
import com.synera.cards.merchant.activity.HomeActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class UTIL {

    public static void saveBitmapFromView(final Context context, View thePaymentView, String theTransactionId, String theMessage) {

        // UNSPECIFIED lets the view choose its own size, even if it is not attached to a window or
        // was never laid out.
        int specWidth = View.MeasureSpec.makeMeasureSpec(0 /*0 = any*/, View.MeasureSpec.UNSPECIFIED);
        int specHeight = View.MeasureSpec.makeMeasureSpec(0 /*0 = any*/, View.MeasureSpec.UNSPECIFIED);
        System.out.println("specWidth :" + specWidth + " specHeight :" + specHeight);
        thePaymentView.measure(specWidth, specHeight);
        Log.d("mymy measure", thePaymentView.getMeasuredHeight() + ";" + thePaymentView.getMeasuredWidth());
        // Laying the view out at the origin makes getWidth and getHeight equal the measured size.
        // Without this step they can be zero, and createBitmap would then reject the dimensions.
        thePaymentView.layout(0, 0, thePaymentView.getMeasuredWidth(), thePaymentView.getMeasuredHeight());
        Bitmap b = Bitmap.createBitmap(thePaymentView.getWidth(),
                thePaymentView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);

        thePaymentView.draw(c);

        // Makes sure an "Image_" folder exists at the storage root. It is a separate folder from
        // the one this method writes into.
        fixMediaDir();
        try {
            //Here we store the file at SDcard
            File sdCard = Environment.getExternalStorageDirectory();
            File dir = new File(sdCard, "Loga Merchants");
            if (!dir.exists()) {
                // mkdir creates only this one level, and its result is not checked. If it fails,
                // createTempFile below throws an IOException, which the catch blocks swallow.
                dir.mkdir();
                System.out.println("Make mkdir");
            }
            System.out.println("File path: " + sdCard.getAbsolutePath());

            // createTempFile appends a unique part to the "LDC" prefix, so each save gets a new
            // file and never overwrites an earlier receipt.
            File file = File.createTempFile("LDC", ".jpg", dir);

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The whole image is compressed into memory first, so the byte count is known for the
            // SIZE column below. Quality 100 means the least JPEG loss.
            b.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            byte[] bitmapData = bytes.toByteArray();
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(bitmapData);
                fos.flush();
            }

            //notify file creation to MediaStore platform
            ContentValues image = new ContentValues(7);
            image.put(MediaStore.Video.Media.TITLE, "PointComplete");
            image.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, file.getName());
            image.put(MediaStore.Video.Media.MIME_TYPE, "image/jpeg");
            image.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
            image.put(MediaStore.Video.Media.SIZE, bitmapData.length);
            image.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
            image.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());

            //show notification
            Uri returnValue = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
            // A notification appears only when MediaStore accepted the row. The transaction id
            // becomes its title. Any IOException, including FileNotFoundException caught first, is
            // printed and otherwise ignored, so the caller cannot tell whether the save failed.
            if (returnValue != null) {
                createNotification(context, theTransactionId, theMessage, returnValue);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void fixMediaDir() {
        File sdcard = Environment.getExternalStorageDirectory();
        if (sdcard != null) {
            File mediaDir = new File(sdcard, "Image_");
            if (!mediaDir.exists()) {
                mediaDir.mkdirs();
            }
        }
    }

    private static void createNotification(Context context, String theTitle, String theMessage, Uri theFinalPathAfterSaveFile) {

        Bitmap theImageBitmap = null;
        try {
            // If decoding fails, the bitmap stays null and is passed on as the big picture and
            // large-icon argument.
            theImageBitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), theFinalPathAfterSaveFile);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent pendingintent = new Intent();
        pendingintent.setAction(android.content.Intent.ACTION_VIEW);
        pendingintent.setDataAndType(theFinalPathAfterSaveFile, "image/*");
        NotificationCompat.Style theStyle = new NotificationCompat.BigPictureStyle()
                .bigPicture(theImageBitmap);
        // HomeActivity's declared parent chain goes onto the back stack beneath the viewer intent.
        sendNotification(context, theTitle, theMessage, pendingintent, HomeActivity.class, theImageBitmap, theStyle);
    }

    public static void sendNotification(final Context context, final String mtitle, String mmessage, Intent pendingintent, Class<? extends Activity> mclass, Bitmap largeicon, NotificationCompat.Style theStyle) {

        // The id is the current millisecond count modulo 10000, so it falls in 0..9999; for
        // example, ...012345 ms gives 2345. Two calls whose times share those last four digits
        // reuse an id, and the later notification replaces the earlier one.
        int notificationId = (int) (System.currentTimeMillis() % 10000);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(mclass);
        stackBuilder.addNextIntent(pendingintent);

        NotificationChannel notificationChannel;

        // On Android O and later a notification needs a channel. Creating a channel that already
        // exists does not change the user's settings, so running this on every call is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "my_channel_01";
            CharSequence name = "Cards Notification";
            String description = "Cards Notification";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            notificationChannel = new NotificationChannel(id, name, importance);
            notificationChannel.setDescription(description);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The notification id doubles as the request code. With FLAG_UPDATE_CURRENT, a repeated id
        // replaces the extras of the earlier PendingIntent.
        PendingIntent contentIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder theBuilder;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // This must match the channel id created above, or the notification has no valid
            // channel on O and later.
            String id = "my_channel_01";
            theBuilder = new NotificationCompat.Builder(context, id)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        } else {
            theBuilder = new NotificationCompat.Builder(context);
        }

        // On O and later the channel's importance, lights and vibration take over from the
        // per-notification sound, vibrate and lights set here, which matter only on older
        // versions. setWhen(0) stamps the notification with the epoch instead of the posting time.
        theBuilder.setSmallIcon(R.drawable.ic_launcher_white)
                .setTicker(mtitle)
                .setWhen(0)
                .setAutoCancel(true)
                .setContentTitle(mtitle)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(mmessage))
                .setColor(context.getResources().getColor(R.color.accent))
                .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                .setLights(Color.RED, 1000, 500)
                .setContentText(mmessage)
                .setContentIntent(contentIntent);

        if (mtitle != null)
            theBuilder.setContentTitle(mtitle);
        // A style passed in replaces the BigTextStyle set above. The image path, for example, gets
        // BigPictureStyle instead of expanded text.
        if (theStyle != null)
            theBuilder.setStyle(theStyle);

        notificationManager.notify(notificationId, theBuilder.build());
    }

    public static String getBaseLoginURL(Context context, String defaultURL) {
        SharedPreferences preferences = context.getSharedPreferences("debugconfig", Context.MODE_PRIVATE);
        // Returns defaultURL until setBaseLoginURL has stored a value in the same "debugconfig"
        // file.
        return preferences.getString("baseloginurl", defaultURL);
    }

    public static void setBaseLoginURL(Context context, String baseURL) {
        SharedPreferences preferences = context.getSharedPreferences("debugconfig", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("baseloginurl", baseURL);
        // commit writes synchronously and blocks until the value is on disk, so a read right
        // afterwards sees it.
        editor.commit();
    }

    public static boolean getConsent(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("consent", Context.MODE_PRIVATE);
        // Defaults to false, so consent counts as not given until setConsent(true) is stored.
        return preferences.getBoolean("consent", false);
    }

    public static void setConsent(Context context, boolean isAgree) {
        SharedPreferences preferences = context.getSharedPreferences("consent", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("consent", isAgree);
        editor.commit();
    }

    public static String getBaseURL(Context context, String defaultURL) {
        SharedPreferences preferences = context.getSharedPreferences("debugconfig", Context.MODE_PRIVATE);
        // Shares the "debugconfig" file with the login URL but uses its own "baseurl" key.
        return preferences.getString("baseurl", defaultURL);
    }

    public static void setBaseURL(Context context, String baseURL) {
        SharedPreferences preferences = context.getSharedPreferences("debugconfig", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("baseurl", baseURL);
        editor.commit();
    }
}
