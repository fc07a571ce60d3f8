/*
 * Static helpers for a connectivity check and error logging.
 */
package com.melnolio.barcodesforevernote;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class BFEUtil {
	private final static String TAG = "BFEUtil";

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, so the null check must come
		// before isConnected().
		return (info != null) && info.isConnected();
	}

	public static void print(Exception e) {
		Log.e(TAG, e.getMessage(), e);
	}
}
