/*
 * Sets up process-wide services before any activity runs. Parse gets its local datastore, which
 * pinInBackground needs. A single-user EvernoteSession becomes the singleton that
 * EvernoteSession.getInstance() returns elsewhere.
 */
package com.melnolio.barcodesforevernote;

import android.app.Application;

import com.evernote.client.android.EvernoteSession;
import com.parse.Parse;

public class BFEApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(getString(R.string.parse_app_id))
				.clientKey(getString(R.string.parse_client_key))
				.server(getString(R.string.parse_server_url))
				.enableLocalDataStore()
				.build());
		// stand-in for Evernote's sign-in: a single-user session
		new EvernoteSession.Builder(this)
				.buildForSingleUser(getString(R.string.evernote_token), getString(R.string.evernote_note_store_url))
				.asSingleton();
	}
}
