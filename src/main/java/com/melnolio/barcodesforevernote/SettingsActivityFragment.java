/*
 * Builds the settings screen from R.xml.preferences and fills the camera and barcode-format lists
 * at runtime from the device's cameras and the scanner's format list. The values stored here are
 * the strings the scanner fragment reads back from the same default preferences. One listener,
 * onPreferenceClick, dispatches clicks on the account, cache and about entries by key. The cache
 * actions pin or unpin BarcodeLink records in the Parse local datastore, which the scanner
 * searches before the server.
 */
package com.melnolio.barcodesforevernote;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.melnolio.barcodesforevernote.evernote.util.Util;
import com.google.zxing.BarcodeFormat;
import com.jaredrummler.android.device.DeviceName;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.HashSet;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class SettingsActivityFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
	private static final String TAG = "SettingsActivityFragmen";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		// Each camera index i gets a label from its facing direction and the value "i". For
		// example, a rear camera at 0 and a front one at 1 give values "0" and "1", which the
		// scanner parses back to an int.
		ListPreference cameraPref = (ListPreference) findPreference("KEY_CAMERA_ID");
		int numberOfCameras = Camera.getNumberOfCameras();
		CharSequence[] cameraNames = new CharSequence[numberOfCameras];
		CharSequence[] cameraIds = new CharSequence[numberOfCameras];
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);

			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				cameraNames[i] = getResources().getString(R.string.list_camera_front);
			} else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				cameraNames[i] = getResources().getString(R.string.list_camera_rear);
			} else {
				// A camera facing neither front nor back gets the generic label followed by its
				// index.
				cameraNames[i] = getResources().getString(R.string.list_camera_id) + i;
			}
			cameraIds[i] = Integer.toString(i);
		}
		cameraPref.setEntries(cameraNames);
		cameraPref.setEntryValues(cameraIds);
		cameraPref.setDefaultValue(Integer.toString(0));

		// Saves camera 0 when nothing is stored, matching the scanner's own default.
		if (cameraPref.getValue() == null) {
			cameraPref.setValue(Integer.toString(0));
		}



		MultiSelectListPreference formatsPref = (MultiSelectListPreference) findPreference("KEY_FORMATS");

		// The names of all scanner formats serve both as the default and as the fallback
		// selection.
		HashSet<String> allFormats = new HashSet<String>();
		for (BarcodeFormat format : ZXingScannerView.ALL_FORMATS) {
			allFormats.add(format.toString());
		}

		// Entry names and values are both the format's toString, so saved values are exactly the
		// strings the scanner compares against.
		int numberOfFormats = ZXingScannerView.ALL_FORMATS.size();
		CharSequence[] formatNames = new CharSequence[numberOfFormats];
		CharSequence[] formatIds = new CharSequence[numberOfFormats];

		int i=0;
		for (BarcodeFormat format : ZXingScannerView.ALL_FORMATS) {
			formatNames[i] = format.toString();
			formatIds[i] = format.toString();
			i+=1;
		}
		formatsPref.setEntries(formatNames);
		formatsPref.setEntryValues(formatIds);
		formatsPref.setDefaultValue(allFormats);

		// A missing or empty selection found when the screen opens is replaced by all formats.
		if ( (formatsPref.getValues() == null) || (formatsPref.getValues().size() == 0) ) {
			formatsPref.setValues(allFormats);
		}



		findPreference("ABOUT_RATE").setOnPreferenceClickListener(this);
		findPreference("ABOUT_CREDITS").setOnPreferenceClickListener(this);
		findPreference("ABOUT_EMAIL").setOnPreferenceClickListener(this);

		findPreference("KEY_LOGOUT").setOnPreferenceClickListener(this);
		findPreference("KEY_CLEAR_CACHE").setOnPreferenceClickListener(this);
		findPreference("KEY_DOWNLOAD_CACHE").setOnPreferenceClickListener(this);

	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();

		if ("KEY_LOGOUT".equals(key)) {
			// Asks for confirmation first. OK calls Util.logout, logs out the Parse user and
			// removes the stored KEY_EVERNOTE_USER_ID; cancel only dismisses.
			AlertDialog.Builder logoutDialog = new AlertDialog.Builder(getActivity());
			logoutDialog.setTitle(getResources().getString(R.string.dialog_title_logout));
			logoutDialog.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Util.logout(getActivity());
					ParseUser.logOut();
					// apply() writes the preference change asynchronously.
					PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().remove("KEY_EVERNOTE_USER_ID").apply();
					if (dialog != null) {
						dialog.dismiss();
					}
				}
			});
			logoutDialog.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			logoutDialog.show();
		} else if ("KEY_CLEAR_CACHE".equals(key)) {
			clearLocalDatastore();
		} else if ("KEY_DOWNLOAD_CACHE".equals(key)) {
			downloadCache();
		} else if ("ABOUT_CREDITS".equals(key)) {
			// Shows the credits layout inside a dialog with a single OK button.
			View creditsView = View.inflate(getActivity(), R.layout.dialog_credits, null);

			AlertDialog.Builder creditsDialog = new AlertDialog.Builder(getActivity());
			creditsDialog.setTitle(getResources().getString(R.string.dialog_title_credits));
			creditsDialog.setView(creditsView);
			creditsDialog.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
			});
			creditsDialog.show();
		} else if ("ABOUT_EMAIL".equals(key)) {
			// send an email
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			// Builds a plain-text send intent addressed to the support address, with the app name
			// as subject and a device report below separator lines for the user to write above.
			emailIntent.setType("text/plain");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"team@company.example"});
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
			emailIntent.putExtra(Intent.EXTRA_TEXT,
				"\n\n\n\n===========================\n" +
				"Please leave the information below, so that we can help you.\n" +
				"===========================\n\n" +
				generatePhoneReport() +
				"\n===========================\n===========================\n\n");
			startActivity(emailIntent);
		} else if ("ABOUT_RATE".equals(key)) {
			// A market: URI asks the installed store app to open this package's listing.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.melnolio.barcodesforevernote"));
			startActivity(intent);
		}

		// Returning false reports the click as unhandled, so the preference's default click
		// handling still runs.
		return false;
	}

	/**
	 * Finds every BarcodeLink pinned in the local datastore and unpins them all, then reports the
	 * outcome with a toast. If the find yields no list, a failure toast is shown and nothing is
	 * unpinned. Once the cache is cleared, scanner lookups miss locally and go to the server when
	 * online.
	 */
	private void clearLocalDatastore() {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("BarcodeLink");
		query.fromLocalDatastore();
		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> list, ParseException e) {
				if (e != null) {
					BFEUtil.print(e);
				}

				if (list == null) {
					Toast.makeText(
							SettingsActivityFragment.this.getActivity(),
							SettingsActivityFragment.this.getResources().getString(R.string.toast_cache_clear_failed),
							Toast.LENGTH_SHORT)
							.show();
					return;
				}

				ParseObject.unpinAllInBackground(list, new DeleteCallback() {
					public void done(ParseException e) {
						if (e == null) {
							Toast.makeText(
									SettingsActivityFragment.this.getActivity(),
									SettingsActivityFragment.this.getResources().getString(R.string.toast_cache_cleared),
									Toast.LENGTH_SHORT)
									.show();
						} else {
							Toast.makeText(
									SettingsActivityFragment.this.getActivity(),
									SettingsActivityFragment.this.getResources().getString(R.string.toast_cache_clear_failed),
									Toast.LENGTH_SHORT)
									.show();
							BFEUtil.print(e);
						}
					}
				});
			}
		});
	}

	/**
	 * Fetches BarcodeLink records from the server and pins them locally, so the scanner's
	 * local-first lookup can resolve them without a network. A null list shows the failure toast
	 * and pins nothing; the pin result picks the success or failure toast.
	 */
	private void downloadCache() {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("BarcodeLink");
		// Asks for the largest limit an int allows instead of the query's default page size.
		query.setLimit(Integer.MAX_VALUE);
		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> list, ParseException e) {
				if (e != null) {
					BFEUtil.print(e);
				}

				if (list == null) {
					Toast.makeText(
							SettingsActivityFragment.this.getActivity(),
							SettingsActivityFragment.this.getResources().getString(R.string.toast_cache_download_failed),
							Toast.LENGTH_SHORT)
							.show();
					return;
				}

				// The count is logged before pinning, so it shows how many records were fetched
				// even if pinning fails.
				Log.d(TAG, "Downloaded " + list.size() + " BarcodeLink objects");

				ParseObject.pinAllInBackground(list, new SaveCallback() {
					public void done(ParseException e) {
						if (e == null) {
							Toast.makeText(
									SettingsActivityFragment.this.getActivity(),
									SettingsActivityFragment.this.getResources().getString(R.string.toast_cache_downloaded),
									Toast.LENGTH_SHORT)
									.show();
						} else {
							Toast.makeText(
									SettingsActivityFragment.this.getActivity(),
									SettingsActivityFragment.this.getResources().getString(R.string.toast_cache_download_failed),
									Toast.LENGTH_SHORT)
									.show();
							BFEUtil.print(e);
						}
					}
				});
			}
		});
	}

	/**
	 * Collects the app name and fixed package labels, Android codename, release and API level,
	 * device name, product, model and manufacturer, and whether a given package is installed. The
	 * report is logged and returned for the email body.
	 */
	private String generatePhoneReport() {
		String report = "";

		report += "App : " + getString(R.string.app_name) + " v1.3\n";
		report += "Package : com.melnolio.barcodesforevernote v13\n";
		report += "Flavor : device\n";

		report += "Android API level : " + Build.VERSION.CODENAME + " " + Build.VERSION.RELEASE + " API " + Build.VERSION.SDK_INT + "\n";
		report += "DeviceName : " + DeviceName.getDeviceName() + "\n";
		report += "Build.product : " + Build.PRODUCT + "\n";
		report += "Build.model : " + Build.MODEL + "\n";
		report += "Build.manufacturer : " + Build.MANUFACTURER + "\n";

		report += "Evernote installed : " + isAppInstalled("com.evernote") + "\n";

		Log.d("BFEPhoneReport", report);
		return report;
	}
	/**
	 * getPackageInfo throws NameNotFoundException when the package is absent, and that case maps
	 * to false.
	 */
	private boolean isAppInstalled(String packageName) {
		boolean isInstalled;
		try {
			getActivity().getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			isInstalled = true;
		} catch (PackageManager.NameNotFoundException e) { isInstalled = false; }
		return isInstalled;
	}
}
