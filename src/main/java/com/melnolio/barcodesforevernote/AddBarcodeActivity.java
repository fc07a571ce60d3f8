/*
 * Turns a scanned barcode, passed in the "barcode_content" and "barcode_format" extras, into a new
 * Evernote note titled with it. It then records a BarcodeLink Parse object tying the barcode to
 * the note's guid and opens the note. Note creation is asynchronous, so linking, opening and
 * finish() all happen in the success callback. A missing login or a failed call ends in fail(),
 * which shows a toast.
 */
package com.melnolio.barcodesforevernote;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.asyncclient.EvernoteCallback;
import com.evernote.edam.type.Note;
import com.parse.ParseObject;

public class AddBarcodeActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		final String content = getIntent().getStringExtra("barcode_content");
		final String format = getIntent().getStringExtra("barcode_format");

		EvernoteSession session = EvernoteSession.getInstance();
		if (!session.isLoggedIn()) {
			fail();
			return;
		}

		String body = "";
		// The ENML body holds the barcode only when this setting is on, e.g. "123 (EAN_13)".
		// htmlEncode escapes characters such as & and < so the note stays valid XML.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("KEY_ADD_BARCODE_TO_NOTE", false)) {
			body = TextUtils.htmlEncode(content + " (" + format + ")");
		}
		Note note = new Note();
		note.setTitle(content);
		note.setContent("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\">"
				+ "<en-note>" + body + "</en-note>");

		session.getEvernoteClientFactory().getNoteStoreClient().createNoteAsync(note, new EvernoteCallback<Note>() {
			public void onSuccess(Note created) {
				ParseObject link = new ParseObject("BarcodeLink");
				link.put("barcode", content);
				link.put("format", format);
				link.put("evernote_guid", created.getGuid());
				// pinned for the scanner's local first pass, saved once the server can be reached
				link.pinInBackground();
				link.saveEventually();
				Intents.viewNoteInEvernote(created.getGuid(), AddBarcodeActivity.this);
				finish();
			}

			public void onException(Exception e) {
				BFEUtil.print(e);
				fail();
			}
		});
	}

	private void fail() {
		Toast.makeText(this, R.string.toast_note_creation_failed, Toast.LENGTH_LONG).show();
		finish();
	}
}
