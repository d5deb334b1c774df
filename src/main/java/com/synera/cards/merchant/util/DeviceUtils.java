/*
 * Provides a stored device identifier and the app's version name and code. getUUID reads the
 * identifier through FileUtils and, when it is null or empty, fetches it again and stores it.
 * unsetUUID stores an empty string, so the next getUUID call fetches the value again. The version
 * getters fall back to "Error" and "0" when the package info can't be read.
 */
package com.synera.cards.merchant.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

public class DeviceUtils {
    
    public static String getUUID(Context context) {
    	String uuid = FileUtils.readFileAsString("LM_DATA_UUID", null, context);
    	
    	if (uuid == null || uuid.length() == 0) {
            uuid = randomNewUUID(context);
            FileUtils.writeFile("LM_DATA_UUID", uuid, context);
        }
    	
    	return uuid;
    }
    
    public static void unsetUUID(Context context) {
		FileUtils.writeFile("LM_DATA_UUID", "", context);
    }
    
    public static String getVersionName(Context context) {
    	PackageInfo pInfo = getPackageInfo(context);
    	// String.valueOf turns a null versionName into "null", which differs from the "Error"
    	// fallback.
    	return pInfo != null ? String.valueOf(pInfo.versionName) : "Error";
    }
    
    public static String getCodeVersion(Context context) {
    	PackageInfo pInfo = getPackageInfo(context);
    	return pInfo != null ? String.valueOf(pInfo.versionCode) : "0";
    }
    
    /**
     * Returns the system ANDROID_ID setting; despite the method name, no random value is generated
     * here.
     */
    private static String randomNewUUID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID); 
    }
    
    private static PackageInfo getPackageInfo(Context context){
    	PackageInfo pInfo = null;
    	try {
    		pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    	} catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
		}
    	return pInfo;
    }
    
}
