/*
 * Performs push-messaging registration on the IntentService worker thread: it registers when no id
 * is stored, syncs otherwise, then syncs again if the sync is still not reported done. onCreate
 * sets a static running flag before the worker runs, and stopRunning clears it.
 */
package com.synera.cards.merchant.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

import com.synera.cards.merchant.util.gcmUTIL;

public class GcmRegisterService extends IntentService {


    private static Boolean isRuning = false;
    public gcmUTIL gcm;

    public GcmRegisterService(String name) {
        super(name);

    }

    public GcmRegisterService() {
        super("gcmregisterservice");

    }

    @Override
    public void onCreate() {
        gcm = new gcmUTIL(this);
        GcmRegisterService.setIsRuning(true);
        super.onCreate();
    }

    public static Boolean getIsRuning() {
        return isRuning;
    }

    public static void stopRunning() {
        isRuning = false;
    }

    public static void setIsRuning(Boolean isRuning) {
        GcmRegisterService.isRuning = isRuning;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The helper is created in onCreate, which runs before any intent is handled.
        String regid = gcm.getRegistrationId();

        if (regid == null || regid.length() < 1) {
            gcm.registerInBackground();

        } else {
            gcm.syncRegister();
        }

        // On the path where an id already exists, this can call syncRegister a second time in the
        // same run.
        if (!gcm.getRegisterationSync()) {
            gcm.syncRegister();
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
