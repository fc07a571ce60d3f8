package com.melnolio.barcodesforevernote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.google.zxing.BarcodeFormat;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

public class ScannerJobsTest extends AppTest {

	@Test
	public void startAsksForTheCameraThenOpensTheChosenOne() {
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(1, front);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("KEY_CAMERA_ID", "1").apply();

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		assertNotNull(scannerView(activity));
		assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);

		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		controller.pause().resume();
		startPreview(activity);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void linkedBarcodeOpensItsNoteFromTheServerThenFromTheLocalDatastore() throws Exception {
		String barcode = "linked-" + System.nanoTime();
		ParseObject link = new ParseObject("BarcodeLink");
		link.put("barcode", barcode);
		link.put("evernote_guid", "guid-" + barcode);
		link.save();

		MainActivity activity = startScanning();
		scan(activity, barcode, BarcodeFormat.QR_CODE);
		Intent view = nextStartedActivity();
		assertEquals("com.evernote.action.VIEW_NOTE", view.getAction());
		assertEquals("guid-" + barcode, view.getStringExtra("NOTE_GUID"));

		setOnline(false);
		activity = startScanning();
		scan(activity, barcode, BarcodeFormat.QR_CODE);
		assertEquals("guid-" + barcode, nextStartedActivity().getStringExtra("NOTE_GUID"));
	}

	private Intent nextStartedActivity() {
		idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	private void setOnline(boolean online) {
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager.getActiveNetworkInfo()).setConnectionStatus(online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}
}
