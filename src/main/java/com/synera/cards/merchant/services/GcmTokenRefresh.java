/*
 * Repeats the parent's registration flow but builds a fresh helper for each intent. It keeps a
 * separate static running flag, set in onCreate before the parent's onCreate sets the parent's
 * flag too.
 */
package com.synera.cards.merchant.services;

import android.content.Intent;
import android.os.IBinder;

import com.synera.cards.merchant.util.gcmUTIL;

public class GcmTokenRefresh extends GcmRegisterService {

    /**
     * Hides the parent's field of the same name, so the two getters report separate flags.
     */
    private static Boolean isRuning = false;

    public GcmTokenRefresh(String name) {
        super(name);
    }

    public GcmTokenRefresh() {
        super("gcmregisterservice");
    }

    @Override
    public void onCreate() {
        GcmTokenRefresh.setIsRuning(true);
        super.onCreate();
    }

    public static Boolean getIsRuning() {
        return isRuning;
    }

    public static void setIsRuning(Boolean isRuning) {
        GcmTokenRefresh.isRuning = isRuning;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        gcmUTIL gcm = new gcmUTIL(this);
        String regid = gcm.getRegistrationId();

        if (regid == null || regid.length() < 1) {
            gcm.registerInBackground();

        } else {
            gcm.syncRegister();
        }

        if (!gcm.getRegisterationSync()) {
            gcm.syncRegister();
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
