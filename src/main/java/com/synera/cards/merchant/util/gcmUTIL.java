/*
 * Manages a push token from Firebase Installations for the backend. The token is stored in a
 * SharedPreferences file named after HomeActivity's simple name, together with the app version
 * code and a "syncyet" flag. registerInBackground fetches a token asynchronously and stores it,
 * which clears the flag. syncRegister later reads the stored token, posts it to the server and
 * sets the flag only when the server replies with code 200. A stored token counts only while the
 * recorded version code matches the running app's.
 */
package com.synera.cards.merchant.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.installations.InstallationTokenResult;
import com.synera.cards.merchant.Config;
import com.synera.cards.merchant.activity.HomeActivity;
import com.synera.cards.merchant.helper.AccountHelper;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class gcmUTIL {

	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Holds the token last fetched or read by this instance; the stored preference stays
     * authoritative.
     */
    String regid;
	AtomicInteger msgId = new AtomicInteger();
	
    String SENDER_ID = "YOUR_SENDER_ID";
    private Context context;

    public gcmUTIL(Context context) {
        this.context = context;

        // Initializes Firebase with this context before any FirebaseInstallations call on this
        // instance.
        FirebaseApp.initializeApp(context);
    }

    public String getRegistrationId() {
    	
    	SharedPreferences prefs = getGCMPreferences();
    	String registrationId = prefs.getString(PROPERTY_REG_ID, "");
    	if (registrationId == null || registrationId.length() < 1) {
    		Log.d("mymy", "Registration not found.");
    		return "";
    	}
    	// Check if app was updated; if so, it must clear the registration ID
    	// since the existing regID is not guaranteed to work with the new
    	// app version.
    	int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
    	int currentVersion = getAppVersion();
    	if (registeredVersion != currentVersion) {
    		Log.d("mymy gcm", "Registration version change");
    		return "";
    	}
    	
    	Log.d("mymy gcm getId:", registrationId);
        return registrationId;
    }
    
    public boolean getRegisterationSync()
    {
    	SharedPreferences prefs = getGCMPreferences();
    	// Defaults to false, so a token never confirmed by the server counts as unsynced.
    	boolean syncyet = prefs.getBoolean("syncyet", false);
    	return syncyet;
    }
    
    public void clearRegisterationSync()
    {
    	SharedPreferences prefs = getGCMPreferences();
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putBoolean("syncyet", false);
    	editor.commit();
    	
    	// Replaces the stored token with "". From then on getRegistrationId returns "" and
    	// syncRegister sends nothing until a new token is stored.
    	resetRegistrationId();
    }
    
    public void setRegisterationSync()
    {
    	SharedPreferences prefs = getGCMPreferences();
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putBoolean("syncyet", true);
    	editor.commit();
    }

    private SharedPreferences getGCMPreferences() {
        // The preference file is named after HomeActivity's simple class name. Renaming that class
        // would point to a new, empty file.
        return context.getSharedPreferences(HomeActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private int getAppVersion() {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // This is the int versionCode. Any change to it makes the stored token stale for
            // getRegistrationId.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    

    
    public void registerInBackground() { 
        // Passing true forces a fresh token instead of a cached one. The listener runs later, so
        // the stored value is not yet updated when this method returns.
        FirebaseInstallations.getInstance().getToken(true).addOnCompleteListener(new OnCompleteListener<InstallationTokenResult>() {
            @Override
            public void onComplete(Task<InstallationTokenResult> task) {
                // get the new token; a failed fetch (e.g. offline) leaves none to store
                if (!task.isSuccessful()) return;
                regid = task.getResult().getToken();
                // Storing a token also clears "syncyet", so each new token has to be sent again
                // through syncRegister.
                storeRegistrationId(regid);

            }
        });
    }


    public void unRegister() {
        // Deletes the Firebase installation but leaves the stored token and flag in place;
        // resetRegistrationId clears those.
        FirebaseInstallations.getInstance().delete();
    }

    private boolean registerPush(String regId)
    {
        boolean ret = false;
        // Sends the device uuid and account token along with the push token, so the server can
        // link the push token to this account.
        String tmpentry = Config.API_URL+"register_token";

        HttpUtils http = new HttpUtils();
        http.setConnectionTimeout(6000);
        http.setSocketTimeout(6000);

        HashMap<String,String> postVar = new HashMap<>();
        postVar.put("uuid", AccountHelper.getUUID(context));
        postVar.put("token", AccountHelper.getToken(context));

        postVar.put("service", "fcm");
        postVar.put("push_token", regId);

        // The post returns the response body as a string, so the result is known only after it
        // completes. The 6000 ms connection and socket timeouts bound that wait.
        String response = http.post(context, tmpentry, postVar);

        try {
            JSONObject json = new JSONObject(response);
            // Only a JSON body whose "code" is 200 counts as success. Malformed JSON, or a body
            // without "code", raises JSONException, and the result is false.
            if (json.getInt("code") == 200) {
                ret = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public void syncRegister()
    {
    	 Log.d("mymy syncregister", "yoyo");
    	 
    	// The token is sent as stored, and the sync flag is set only when the server accepts it.
    	// With none stored ("") there is nothing to send.
    	regid = getRegistrationId();
         if (regid != null && !regid.isEmpty())
         {
         	boolean res = registerPush(regid);
         	if (res) {
                // If the server rejects the token, the flag stays false, so a later syncRegister
                // call sends the same token again.
                setRegisterationSync();
         	}

        }
    }
    
    
    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param regId registration ID
     */
    private void storeRegistrationId(String regId) {
        final SharedPreferences prefs = getGCMPreferences();
        int appVersion = getAppVersion();
        Log.d("mymy gcm store registrationid", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        // Every store resets the flag, even when regId is "", so getRegisterationSync reports
        // false until a successful sync.
        editor.putBoolean("syncyet", false);
        // Recording the current version keeps this token valid in getRegistrationId until the
        // app's version code changes.
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }
    
    public void resetRegistrationId() {
        storeRegistrationId("");
    }
}
