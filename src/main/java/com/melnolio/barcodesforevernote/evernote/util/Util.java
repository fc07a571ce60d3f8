/*
 * Logs the shared EvernoteSession out, so that isLoggedIn() reports false afterwards.
 */
package com.melnolio.barcodesforevernote.evernote.util;

import android.content.Context;

import com.evernote.client.android.EvernoteSession;

public class Util {
	public static void logout(Context context) {
		EvernoteSession.getInstance().logOut();
	}
}
