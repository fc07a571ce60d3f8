/*
 * Hosts SettingsActivityFragment through the platform fragment manager, not the support one. The
 * null-state check keeps a fragment that was restored on recreation.
 */
package com.melnolio.barcodesforevernote;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class SettingsActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		if (state == null) {
			getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsActivityFragment()).commit();
		}
	}
}
