/*
 * Static launcher for the Evernote app's note view, called once a note exists.
 */
package com.melnolio.barcodesforevernote;

import android.content.Context;
import android.content.Intent;

public class Intents {
	/** Opens the note in the Evernote app through its public view intent. */
	public static void viewNoteInEvernote(String guid, Context context) {
		Intent intent = new Intent("com.evernote.action.VIEW_NOTE");
		intent.putExtra("NOTE_GUID", guid);
		// If no installed app handles this action, startActivity throws ActivityNotFoundException.
		context.startActivity(intent);
	}
}
