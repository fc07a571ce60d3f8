/*
 * Scans barcodes with a camera view and looks up each decoded value as a BarcodeLink record in
 * Parse. It checks the local datastore first, then the server if nothing is cached and the network
 * is up. A match is deleted when the hosting MainActivity reports delete mode; otherwise it is
 * pinned locally and its stored guid is opened as a note. No match starts AddBarcodeActivity with
 * the barcode content and format. Preferences loaded in onCreate supply the camera id, autofocus
 * flag and allowed formats, so onCreate must run before onCreateView or resumeCamera.
 */
package com.melnolio.barcodesforevernote;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScannerFragment extends Fragment implements ZXingScannerView.ResultHandler {
	private final static String TAG = "ScannerFragment";

	private ZXingScannerView mScannerView;
	private SharedPreferences pref = null;

	/**
	 * Kept here so it can be reapplied after every camera start and saved across recreation.
	 */
	private boolean mFlash;

	public ScannerFragment() { }

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		setHasOptionsMenu(true);
		pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		mScannerView = new ZXingScannerView(getActivity());

		// Flash starts off unless a bundle written by onSaveInstanceState restores it.
		mFlash = false;
		if (state != null) {
			mFlash = state.getBoolean("STATE_FLASH", false);
		}

		setFormats();

		return mScannerView;
	}

	public void setFlash(boolean flag) {
		mFlash = flag;
		mScannerView.setFlash(mFlash);
	}

	/**
	 * With doCheckOffline true only the local datastore is searched. On a miss while online it
	 * calls itself once with false to ask the server. For example, a scan online with nothing
	 * pinned goes local miss, then server miss, then AddBarcodeActivity.
	 */
	private void queryParse(final String result_content, final String result_format, final boolean doCheckOffline) {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("BarcodeLink");
		query.whereEqualTo("barcode", result_content);

		if (doCheckOffline) {
			query.fromLocalDatastore();
		}

		// Sampled once before the async query, so the callback acts on the network state at query
		// time.
		final boolean networkAvailable = BFEUtil.isNetworkAvailable(getActivity());

		query.getFirstInBackground(new GetCallback<ParseObject>() {
			public void done(ParseObject result, ParseException e) {
				// Errors are only logged; with a null result the not-found branch below still
				// runs.
				if (e != null) {
					Log.d(TAG, "Error: " + e.getMessage());
				}

				if (result != null) {

					// Pinning a found record lets later scans resolve it offline; in delete mode
					// scanning restarts instead of leaving the screen.
					if ( ((MainActivity) getActivity()).isInDeleteMode() ) {
						result.deleteEventually();
						toast(R.string.toast_barcode_removed);
						resumeCamera();
					} else {
						result.pinInBackground();
						Intents.viewNoteInEvernote((String)result.get("evernote_guid"), getActivity());
					}

				} else {
					if (doCheckOffline && networkAvailable) {
						// nothing cached locally, retry against the server
						queryParse(result_content, result_format, false);
					} else {
						// Reached after a server miss, or when offline so the server was never
						// asked; offline creation shows a warning first.
						if (!networkAvailable) {
							Toast.makeText(getActivity(), R.string.toast_warning_offline_creation, Toast.LENGTH_LONG).show();
						}
						Intent intent = new Intent(getActivity(), AddBarcodeActivity.class);
						intent.putExtra("barcode_content", result_content);
						intent.putExtra("barcode_format", result_format);
						startActivity(intent);
					}
				}
			}
		});
	}

	@Override
	public void handleResult(Result rawResult) {
		// Every decoded barcode begins with the local-cache lookup.
		queryParse(rawResult.getText(), rawResult.getBarcodeFormat().toString(), true);
	}

	@Override
	public void onResume() {
		super.onResume();
		resumeCamera();
	}

	@Override
	public void onPause() {
		super.onPause();
		mScannerView.stopCamera();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("STATE_FLASH", mFlash);
	}

	/**
	 * Without camera permission it only requests it with code 101 and leaves the camera stopped.
	 * Otherwise the camera starts with the current preference values.
	 */
	public void resumeCamera() {
		if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.CAMERA}, 101);
		} else {
			mScannerView.setResultHandler(this);
			mScannerView.startCamera(getCameraId());
			mScannerView.setFlash(mFlash);
			mScannerView.setAutoFocus(pref.getBoolean("KEY_AUTOFOCUS", true));
			setFormats();
		}
	}

	private int getCameraId() {
		// Stored as a string because list preferences hold string values; the default "0" selects
		// camera 0.
		return Integer.valueOf(pref.getString("KEY_CAMERA_ID", Integer.toString(0)));
	}

	/**
	 * A null saved set means never saved and allows every format; otherwise only the listed names
	 * pass. For example, {"QR_CODE"} gives just QR_CODE. An empty saved set yields no formats and
	 * a warning, and the empty list is still applied.
	 */
	private void setFormats() {
		if (mScannerView != null) {
			Set<String> selectedFormats = pref.getStringSet("KEY_FORMATS", null);

			List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
			for (BarcodeFormat format : ZXingScannerView.ALL_FORMATS) {
				if ( (selectedFormats == null) || (selectedFormats.contains(format.toString())) ) {
					formats.add(format);
				}
			}

			if (formats.size() == 0) {
				toast(R.string.toast_warning_no_formats);
			}

			mScannerView.setFormats(formats);
		}
	}

	private void toast(String message) {
		// Skips the toast when the fragment is not attached to an activity.
		if (getActivity() != null) {
			Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
		}
	}
	private void toast(int id) { toast( getString(id) ); }
}
