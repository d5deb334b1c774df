/*
 * Application subclass that turns on Firebase analytics at startup and replaces the two Host
 * server URL fields with the values UTIL returns for them. clearApplicationData is a one-time
 * wipe: if mypref holds a version below 10, it deletes every entry of the app's data directory
 * except lib. It then stores version 10, so later calls skip the wipe.
 */
package com.synera.cards.merchant.application;

import android.content.SharedPreferences;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.synera.cards.merchant.Host;
import com.synera.cards.merchant.util.UTIL;

import java.io.File;

public class AnalyticsApplication extends MultiDexApplication
{

	private static String mAppName = "UNKNOWN";
	private static String mAppId = "UNKNOWN";
	private static String mAppVersion = "UNKNOWN";

	public static void setAppInfo(String pAppId, String pAppName, String pAppVersion)
	{
		mAppName = pAppName;
		mAppId = pAppId;
		mAppVersion = pAppVersion;

	}

	@Override
	public void onCreate()
	{

		FirebaseApp.initializeApp(getApplicationContext());
		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);

		Host.SERVER_SYNERA_URL = UTIL.getBaseLoginURL(this, Host.SERVER_SYNERA_URL);
		Host.SERVER_URL = UTIL.getBaseURL(this, Host.SERVER_URL);

		super.onCreate();
	}

	public boolean shouldClear()
	{
		SharedPreferences preferences = getApplicationContext().getSharedPreferences("mypref", 0);
		if (preferences != null)
		{
			// A missing version key reads as 0, so an install that never stored one gets wiped.
			if (preferences.getInt("version", 0) < 10)
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		return false;
	}

	public void clearApplicationData()
	{

		if (shouldClear())
		{
			File cache = getCacheDir();
			File appDir = new File(cache.getParent());
			if (appDir.exists())
			{
				String[] children = appDir.list();
				for (String s : children)
				{
					if (!s.equals("lib"))
					{
						deleteFile(new File(appDir, s));
					}
				}
			}
		}

		SharedPreferences preferences = getApplicationContext().getSharedPreferences("mypref", 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("version", 10);
		editor.commit();
	}

	public static boolean deleteFile(File dir)
	{
		// Null gives true and a file gives the result of its delete call. A directory gives true
		// only if every child call succeeded, so two children with the second failing gives false.
		boolean result = true;
		if (dir != null)
		{
			if (dir.isDirectory())
			{
				String[] children = dir.list();
				for (int i = 0; i < children.length; i++)
				{
					boolean success = deleteFile(new File(dir, children[i]));
					if (success && result)
					{
						result = true;
					}
					else
					{
						result = false;
					}
				}
			}
			else
			{
				result = dir.delete();
			}
		}
		return result;
	}

	public enum TrackerName
	{
		APP_TRACKER
	}

}
