/*
 * Receives push messages while a user is logged in and turns them into in-app broadcasts and
 * system notifications. onMessageReceived branches on the "command" data field. The point, coupon
 * and credit commands only broadcast a transaction update. The helpdesk command refreshes cards
 * and notifies only when the card's permission allows it, and shop_order always notifies and
 * broadcasts. Notifications go through the static sendNotificationtitle, which builds a back stack
 * for the target activity, creates a channel on Android O and later, and posts the notification
 * under an id derived from the clock.
 */
package com.synera.cards.merchant.services;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.synera.cards.merchant.R;
import com.synera.cards.merchant.activity.HelpdeskActivity;
import com.synera.cards.merchant.activity.TransactionActivity;
import com.synera.cards.merchant.helper.AccountHelper;
import com.synera.cards.merchant.helper.PermissionHelper;
import com.synera.cards.merchant.helper.Permissions;
import com.synera.cards.merchant.task.GetCardsTask;
import com.synera.cards.merchant.task.MyAsyncTask;

import java.util.Map;

public class GcmIntentService extends FirebaseMessagingService implements
        MyAsyncTask.TaskCallbacks {

    public static final int NOTIFICATION_ID = 1;
    private String TAG = "mymy intent gcm";
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    Handler handler;


    @Override
    public void onAttatchAgain() {

    }

    private static final String COMMAND_NEW_CARD_BY_MERCHANT = "subscribe_by_merchant";
    private static final String COMMAND_USE_COUPON = "use_coupon";
    private static final String COMMAND_GOT_POINT = "got_point";
    private static final String COMMAND_USED_POINT = "used_point";
    private static final String COMMAND_USE_POINT_CONFIRM = "use_point_confirm";
    private static final String COMMAND_USE_POINT_CANCEL = "use_point_cancel";


    /**
     * setPackage limits delivery to receivers inside this app; the meaning of the "msg" extra
     * varies by caller, because the helpdesk branch puts the board id there and shop_order puts
     * the object id there.
     */
    public void broadcastAction(String action, String msg, String cardid) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.setPackage(getPackageName());
        intent.putExtra("msg", msg);
        intent.putExtra("cardid", cardid);

        sendBroadcast(intent);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {

        // Messages that arrive while no user is logged in are dropped without logging.
        if (AccountHelper.isLoggedIn(this)) {

            Map<String, String> data = message.getData();
            // get gcm data
            String dumpdata = "";
            // Every key and value goes into one log line; for data msg=hi and id=7 it yields " msg
            // => hi; id => 7;" in the map's iteration order.
            for (String k : data.keySet()) {
                dumpdata += " " + k + " => " + data.get(k) + ";";
            }

            Log.d("mymy gcm receive", dumpdata + " }");

            String msgr = data.get("msg");
            Log.i(TAG, "Received: " + msgr);


            String command = data.get("command");

            // A message without a command is only logged.
            if (command != null) {
            Log.d("mymy gcm command", command);

            // The point, coupon and credit branches do the same thing, broadcasting the message
            // text and the raw id.
            if (command.contentEquals("point")) {
                broadcastAction("com.synera.cards.merchant.transactionupdate", data.get("msg"), data.get("id"));
            } else if (command.contentEquals("coupon")) {
                broadcastAction("com.synera.cards.merchant.transactionupdate", data.get("msg"), data.get("id"));
            } else if (command.contentEquals("credit")) {
                broadcastAction("com.synera.cards.merchant.transactionupdate", data.get("msg"), data.get("id"));
            } else if (command.contentEquals("helpdesk")) {

                // A notification is received when someone (customer) posts a message to the board.
                String reportMsg = data.get("msg");
                // The payload must carry id, since it is dereferenced below.
                String cardid = data.get("id"); // id = card id, may carry an "OL" prefix
                String boardid = data.get("board_id");
                // The notification title falls back to the board id unless customer_name is
                // present.
                String boardname = boardid;

                if (data.containsKey("customer_name")) {
                    boardname = data.get("customer_name");
                }

                Intent intent = new Intent(this, HelpdeskActivity.class);
                // replace strips every "OL" occurrence, not only a leading one: "OL12" becomes
                // "12".
                intent.putExtra(HelpdeskActivity.ARG_CARDID, cardid.replace("OL", ""));
                intent.putExtra(HelpdeskActivity.ARG_BOARDID, boardid);
                intent.putExtra(HelpdeskActivity.ARG_BOARDNAME, boardname);
                intent.putExtra(HelpdeskActivity.ARG_BOARDSTATUS, true);

                // refresh cards, then notify only if the helpdesk permission is granted
                GetCardsTask mlist = new GetCardsTask(this, this);
                Bundle b = new Bundle();
                b.putString("uuid", AccountHelper.getUUID(this));
                b.putString("token", AccountHelper.getToken(this));
                // The permission is read from the cached cards before execute starts the refresh
                // with the uuid and token bundle, so the check uses what the cache held at that
                // moment.
                mlist.getCardFromCache();
                Permissions p = PermissionHelper.getInstance().getPermission(cardid.replace("OL", ""));
                mlist.execute(b);

                // Without the helpdesk permission nothing is shown or broadcast, although the card
                // refresh has already been started.
                if(p.helpdesk){
                    sendNotification(boardname, reportMsg, intent, HelpdeskActivity.class);
                    // This broadcast sends the board id as msg and the card id with its prefix
                    // still attached.
                    broadcastAction("com.synera.cards.merchant.helpdeskupdate", boardid, cardid);

                }
            } else if (command.contentEquals("shop_order")) {
                String reportMsg = data.get("msg");
                // substring(2) drops the first two characters, so "OL15" becomes "15"; the
                // remainder must be all digits for parseInt below, or a NumberFormatException is
                // thrown.
                String cardid = data.get("id").substring(2); // id = card id with a two-letter prefix
                String obj_id = data.get("obj_id");
                // The title falls back to the object id unless customer_name is present.
                String title = obj_id;

                if( data.containsKey("customer_name") ){
                    title = data.get("customer_name");
                }

                Intent intent = new Intent(this, TransactionActivity.class);
                intent.putExtra("cardid", Integer.parseInt(cardid));
                intent.putExtra("transactionind", obj_id);
                // The activity receives the numeric card id, the object id as the transaction, and
                // type "O".
                intent.putExtra("type", "O");
                sendNotification(title, reportMsg, intent, TransactionActivity.class);
                // The broadcast uses the object id as msg and the unstripped id as cardid.
                broadcastAction("com.synera.cards.merchant.transactionupdate", obj_id, data.get("id"));
            }
            }
        }

    }

    /**
     * Passes a null style, so the default big-text style built in the static method is kept.
     */
    private void sendNotification(String title, String msg, Intent mintent, Class<? extends Activity> mclass) {
        GcmIntentService.sendNotificationtitle(this, title, msg, mintent, mclass, null);
    }


    public static void sendNotificationtitle(Context ctx, String title, String msg, Intent mintent, Class<? extends Activity> mclass, NotificationCompat.Style style) {

        int notificationId;
        // The id is the current time in milliseconds modulo 10000, so it lies in 0 to 9999; a
        // clock ending in ...1234567 gives 4567. Ids repeat every ten seconds, and posting with an
        // id that is still shown replaces that notification.
        notificationId = (int) (System.currentTimeMillis() % 10000);
        NotificationManager mNotificationManager = (NotificationManager) ctx
                .getSystemService(Context.NOTIFICATION_SERVICE);
        int icon = R.drawable.ic_launcher_white;


        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
        // addParentStack adds the parent activities that the manifest declares for mclass, so Back
        // from the opened activity returns through them.
        stackBuilder.addParentStack(mclass);
        stackBuilder.addNextIntent(mintent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // This channel id must match the one passed to the builder below, or on Android O and
            // later the notification has no channel.
            String id = "my_channel_01";
            CharSequence name = "Cards Notification";
            String description = "Cards Notification";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            mNotificationManager.createNotificationChannel(mChannel);
        }

        // Using the notification id as the request code keeps pending intents separate;
        // FLAG_UPDATE_CURRENT replaces the extras of a matching one.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder = new NotificationCompat.Builder(ctx,"my_channel_01");
        }
        else{
            // Before Android O the builder is created without a channel.
            mBuilder = new NotificationCompat.Builder(ctx);
        }

        mBuilder.setSmallIcon(icon)
                .setTicker(title)
                .setWhen(0)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setColor( ctx.getResources().getColor(R.color.accent) )
                .setVibrate(new long[]{100, 200})
                .setLights(Color.RED, 1000, 500);
        // Set pending intent
        mBuilder.setContentText(msg).setContentIntent(resultPendingIntent);
        // Set content title, if any
        if (title != null) {
            mBuilder.setContentTitle(title);
        }
        // set custom style, if any
        if (style != null) {
            // A supplied style replaces the BigTextStyle set above, because the builder holds only
            // one style.
            mBuilder.setStyle(style);
        }

        mNotificationManager.notify(notificationId, mBuilder.build());
    }



    /**
     * The task callbacks are empty, so this service ignores the results of the card refresh.
     */
    @Override
    public void onPreExecute() {

    }

    @Override
    public void onProgressUpdate(Bundle percent) {

    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onPostExecute(Bundle result) {

    }

    @Override
    public void onAllFinished() {

    }
}
