/*
 * Hosts the ScannerFragment in the content view and owns the options menu. The flash item forwards
 * its checked state to that fragment. The delete-mode item sets a flag that other code reads
 * through isInDeleteMode(). The settings item opens SettingsActivity.
 */
package com.melnolio.barcodesforevernote;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

public class MainActivity extends AppCompatActivity {
	private boolean mDeleteMode = false;

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		// A non-null state means the fragment manager has already restored the scanner fragment;
		// adding it again would stack a second one.
		if (state == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ScannerFragment()).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_flash:
				// The item's checked state is flipped by hand, and that new state is what gets
				// passed to setFlash.
				item.setChecked(!item.isChecked());
				((ScannerFragment) getSupportFragmentManager().findFragmentById(android.R.id.content)).setFlash(item.isChecked());
				return true;
			case R.id.action_delete_mode:
				item.setChecked(!item.isChecked());
				mDeleteMode = item.isChecked();
				return true;
			case R.id.action_settings:
				startActivity(new Intent(this, SettingsActivity.class));
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public boolean isInDeleteMode() {
		return mDeleteMode;
	}
}
