/*
 * Reports the current connection type as one of three int constants, using the per-type
 * NetworkInfo queries of ConnectivityManager.
 */
package com.synera.cards.merchant.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
	
	public static final int NETWORK_STATUS_DISCONNECTED = -1;
	public static final int NETWORK_STATUS_WIFI = 1;
	public static final int NETWORK_STATUS_MOBILE = 2;
	
	/**
	 * Testing network status ( connection type )
	 * 
	 * @param context
	 * @return -1 => disconnected
	 * 1 => wifi
	 * 2 => mobile carrier
	 */
	public static int getNetworkStatus(Context context) {
		// Wi-Fi is checked after mobile, so when both are connected Wi-Fi wins; any exception
		// leaves the disconnected value.
		int stt = NETWORK_STATUS_DISCONNECTED;
		try {
			ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mobile != null) {
				if (mobile.getState() == NetworkInfo.State.CONNECTED) {
					stt = NETWORK_STATUS_MOBILE;
				}
			}
			NetworkInfo wifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifi != null) {
				if (wifi.getState() == NetworkInfo.State.CONNECTED) {
					stt = NETWORK_STATUS_WIFI;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return stt;
	}
	
}
