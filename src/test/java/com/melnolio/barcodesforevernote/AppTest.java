/*
 * Robolectric tests that drive the app through its real activities against a Parse server and a
 * local note-store HTTP server (NoteStoreStub). Fixtures: setUp grants network state, starts the
 * note store once and adds a back camera; tearDown destroys Parse. Helpers supply what Robolectric
 * lacks: preview surfaces, rendered barcode frames, and both views of network state. Most tests
 * start scanning, feed a barcode frame, then poll with idleUntil for the started intent, toast or
 * Parse state, because Parse and the camera post their results to the main looper.
 */
package com.melnolio.barcodesforevernote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evernote.client.android.EvernoteSession;
import com.evernote.edam.type.Note;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseTestHelper;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import me.dm7.barcodescanner.core.CameraPreview;
import me.dm7.barcodescanner.core.CameraWrapper;
import me.dm7.barcodescanner.zxing.ZXingScannerView;
import stubs.NoteStoreStub;

/** Each job from the app's start, with scripts/servers.sh running. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * Static so the server is started once per JVM rather than once per test; a second bind to the
	 * same host and port would fail.
	 */
	private static boolean noteStoreStarted = false;
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Granted for every test because the app's connectivity check reads the
		// ConnectivityManager.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
		if (!noteStoreStarted) {
			NoteStoreStub.start(app.getString(R.string.evernote_note_store_url));
			noteStoreStarted = true;
		}
		// Every test gets a back-facing camera 0; tests needing more add them before building an
		// activity.
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
	}

	@After
	public void tearDown() {
		ParseTestHelper.destroy();
	}

	@Test
	public void startAsksForTheCameraThenOpensTheChosenOne() throws Exception {
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
		// Camera 1 is front-facing and chosen only through this preference, so the last assertion
		// shows that the setting, not the default camera 0, was opened.
		prefs.edit().putString("KEY_CAMERA_ID", "1").apply();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		assertNotNull(scannerView(controller.get()));
		// The first setup has no CAMERA permission, so the app must ask for it instead of opening
		// a camera.
		assertEquals(101, shadowOf(controller.get()).getLastRequestedPermission().requestCode);

		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// Pausing and resuming after the grant makes the scanner try the camera again, and this
		// time it opens.
		controller.pause().resume();
		startPreview(controller.get());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void linkedBarcodeOpensItsNoteFromTheServerThenFromTheLocalDatastore() throws Exception {
		// The link exists only on the server, so the first scan has to look it up online.
		String barcode = saveLink("linked");
		scan(startScanning().get(), barcode, BarcodeFormat.QR_CODE);
		Intent view = nextStartedActivity();
		assertEquals("com.evernote.action.VIEW_NOTE", view.getAction());
		assertEquals("guid-" + barcode, view.getStringExtra("NOTE_GUID"));

		// With the network off, the second scan can only find the guid in the local datastore.
		setOnline(false);
		scan(startScanning().get(), barcode, BarcodeFormat.QR_CODE);
		assertEquals("guid-" + barcode, nextStartedActivity().getStringExtra("NOTE_GUID"));
	}

	@Test
	public void newBarcodeOfflineWarnsThenGetsANoteAndALinkOnTheServer() throws Exception {
		// Being offline at scan time triggers the warning toast; linkNewBarcode turns the network
		// back on before AddBarcodeActivity runs, so the note is still created.
		setOnline(false);
		Note note = linkNewBarcode();
		assertEquals(app.getString(R.string.toast_warning_offline_creation), ShadowToast.getTextOfLatestToast());
		// KEY_ADD_BARCODE_TO_NOTE is unset, so AddBarcodeActivity leaves the ENML body empty.
		assertTrue(note.getContent().endsWith("<en-note></en-note>"));
		// saveEventually may flush later, so the server is polled until exactly one link carries
		// the new guid.
		idleUntil(() -> query("evernote_guid", note.getGuid()).count() == 1);
	}

	@Test
	public void checkedSettingPutsTheBarcodeInTheNewNote() throws Exception {
		prefs.edit().putBoolean("KEY_ADD_BARCODE_TO_NOTE", true).apply();
		Note note = linkNewBarcode();
		// The title is the barcode text, so the body must read "<barcode> (QR_CODE)".
		assertTrue(note.getContent().contains(note.getTitle() + " (QR_CODE)"));
	}

	@Test
	public void deleteModeUnlinksEachScannedBarcode() throws Exception {
		MainActivity activity = startScanning().get();
		// Delete mode is switched on once and stays on for both rounds.
		shadowOf(activity).clickMenuItem(R.id.action_delete_mode);
		// The second round checks that the scanner still decodes after the first removal.
		for (int i = 0; i < 2; i++) {
			String barcode = saveLink("delete");
			ShadowToast.reset();
			Camera before = camera(activity);
			scan(activity, barcode, BarcodeFormat.QR_CODE);
			waitForToast(R.string.toast_barcode_removed);
			// After a removal the scanner reopens its camera. A new Camera object has to appear,
			// and then get a preview surface, before the next frame can be delivered.
			idleUntil(() -> camera(activity) != before);
			startPreview(activity);
			// The deletion reaches the server asynchronously, so the server is polled until no
			// link has this barcode.
			idleUntil(() -> query("barcode", barcode).count() == 0);
		}
	}

	@Test
	public void flashFromTheMenuStaysOnAcrossRotation() throws Exception {
		ActivityController<MainActivity> controller = startScanning();
		Camera.Parameters parameters = camera(controller.get()).getParameters();
		// The shadow parameters are given a torch mode so the scanner has a flash mode it can
		// switch to.
		shadowOf(parameters).setSupportedFlashModes("off", "torch");
		parameters.setFlashMode("off");
		shadowOf(controller.get()).clickMenuItem(R.id.action_flash);
		assertTrue(scannerView(controller.get()).getFlash());
		// recreate() runs the save and restore path; the flash must be on again on the new scanner
		// view once its preview restarts.
		controller.recreate();
		startPreview(controller.get());
		assertTrue(scannerView(controller.get()).getFlash());
	}

	@Test
	public void onlyTheChosenFormatsAreDecoded() throws Exception {
		prefs.edit().putStringSet("KEY_FORMATS", Collections.singleton("EAN_13")).apply();
		MainActivity activity = startScanning().get();
		// With only EAN_13 allowed, this QR frame must be ignored, so the next started intent can
		// only come from the EAN_13 scan.
		scan(activity, "https://example.com", BarcodeFormat.QR_CODE);
		// The writer rejects a 13-digit EAN whose check digit is wrong; here the weights 1,3,1,3…
		// over the first twelve digits sum to 83, and 90 − 83 gives the final 7.
		scan(activity, "5901234123457", BarcodeFormat.EAN_13);
		assertEquals("EAN_13", nextStartedActivity().getStringExtra("barcode_format"));

		prefs.edit().putStringSet("KEY_FORMATS", Collections.emptySet()).apply();
		// A new MainActivity reads the empty format set at start and warns with a toast.
		Robolectric.setupActivity(MainActivity.class);
		assertEquals(app.getString(R.string.toast_warning_no_formats), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsListCamerasByFacingAndResetAnEmptyFormatChoice() {
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
		// Facing 2 is neither back nor front, so settings label it by its id as "Camera 2".
		addCamera(2, 2);
		// Opening settings must replace an empty stored format choice with every format the
		// scanner knows.
		prefs.edit().putStringSet("KEY_FORMATS", Collections.emptySet()).apply();
		SettingsActivityFragment settings = openSettings();
		ListPreference cameras = (ListPreference) settings.findPreference("KEY_CAMERA_ID");
		assertArrayEquals(new CharSequence[]{"Rear camera", "Front camera", "Camera 2"}, cameras.getEntries());
		assertArrayEquals(new CharSequence[]{"0", "1", "2"}, cameras.getEntryValues());
		assertEquals(ZXingScannerView.ALL_FORMATS.size(), prefs.getStringSet("KEY_FORMATS", null).size());
	}

	@Test
	public void logOutEndsBothSessionsOnlyOnOk() throws Exception {
		ParseUser user = new ParseUser();
		user.setUsername("user-" + System.nanoTime());
		user.setPassword("secret");
		// signUp makes this user Parse's current user, which a confirmed logout must clear.
		user.signUp();
		prefs.edit().putString("KEY_EVERNOTE_USER_ID", "1").apply();
		SettingsActivityFragment settings = openSettings();

		click(settings, "KEY_LOGOUT");
		// Cancel must leave both the Evernote session and the Parse user in place.
		pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(EvernoteSession.getInstance().isLoggedIn());
		assertEquals(user, ParseUser.getCurrentUser());

		click(settings, "KEY_LOGOUT");
		// OK must end both sessions and also remove the stored Evernote user id.
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertFalse(EvernoteSession.getInstance().isLoggedIn());
		assertNull(ParseUser.getCurrentUser());
		assertFalse(prefs.contains("KEY_EVERNOTE_USER_ID"));
	}

	@Test
	public void clearCacheUnpinsEveryLink() throws Exception {
		// Pinning puts the server link in the local datastore, so clearing the cache has something
		// to unpin.
		query("barcode", saveLink("cached")).getFirst().pin();
		click(openSettings(), "KEY_CLEAR_CACHE");
		waitForToast(R.string.toast_cache_cleared);
		// Counted in the local datastore only; the server copy remains.
		assertEquals(0, ParseQuery.getQuery("BarcodeLink").fromLocalDatastore().count());
	}

	@Test
	public void downloadCachePinsTheServerLinksOrToastsTheFailure() throws Exception {
		String barcode = saveLink("download");
		SettingsActivityFragment settings = openSettings();
		click(settings, "KEY_DOWNLOAD_CACHE");
		waitForToast(R.string.toast_cache_downloaded);
		assertEquals(1, query("barcode", barcode).fromLocalDatastore().count());

		// Parse is re-initialized against a server path that is not served, so the next download
		// fails and must show the failure toast.
		ParseTestHelper.destroy();
		Parse.initialize(new Parse.Configuration.Builder(app)
				.applicationId(app.getString(R.string.parse_app_id))
				.server(app.getString(R.string.parse_server_url) + "missing/")
				.build());
		click(settings, "KEY_DOWNLOAD_CACHE");
		waitForToast(R.string.toast_cache_download_failed);
	}

	@Test
	public void creditsShowTheCreditsView() {
		click(openSettings(), "ABOUT_CREDITS");
		// The AppCompat dialog puts a custom view inside this container, and its first child
		// carries the credits text.
		ViewGroup custom = ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.custom);
		assertEquals(app.getString(R.string.credits), ((TextView) custom.getChildAt(0)).getText().toString());
	}

	@Test
	public void supportEmailCarriesThePhoneReport() {
		SettingsActivityFragment settings = openSettings();
		click(settings, "ABOUT_EMAIL");
		Intent email = shadowOf(app).getNextStartedActivity();
		String report = email.getStringExtra(Intent.EXTRA_TEXT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals(app.getString(R.string.app_name), email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(report.contains("DeviceName : ") && report.contains("Evernote installed : false"));

		// Installing a package named com.evernote must flip the report line to "Evernote installed
		// : true".
		PackageInfo evernote = new PackageInfo();
		evernote.packageName = "com.evernote";
		shadowOf(app.getPackageManager()).installPackage(evernote);
		click(settings, "ABOUT_EMAIL");
		assertTrue(shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("Evernote installed : true"));
	}

	@Test
	public void rateOpensTheStorePage() {
		click(openSettings(), "ABOUT_RATE");
		Intent rate = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.melnolio.barcodesforevernote", rate.getDataString());
	}

	/**
	 * Registers a camera with ShadowCamera so the app's camera listing and opening can find it
	 * under this id and facing.
	 */
	private static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
	}

	/** Saves a link on the server only: returns its barcode, whose note guid is "guid-" + barcode. */
	private static String saveLink(String prefix) throws ParseException {
		// nanoTime keeps each barcode unique, because server links persist from test to test.
		String barcode = prefix + "-" + System.nanoTime();
		ParseObject link = new ParseObject("BarcodeLink");
		link.put("barcode", barcode);
		link.put("evernote_guid", "guid-" + barcode);
		// save() blocks until the server has stored the link.
		link.save();
		return barcode;
	}

	/** Scans a new barcode, then runs the AddBarcodeActivity it starts, online; returns the note titled with it. */
	private Note linkNewBarcode() throws Exception {
		String barcode = "new-" + System.nanoTime();
		scan(startScanning().get(), barcode, BarcodeFormat.QR_CODE);
		Intent add = nextStartedActivity();
		assertEquals(barcode, add.getStringExtra("barcode_content"));
		// Online is set only after the scan, so a test that went offline earlier still sees the
		// offline warning at scan time.
		setOnline(true);
		Robolectric.buildActivity(AddBarcodeActivity.class, add).setup();
		String guid = nextStartedActivity().getStringExtra("NOTE_GUID");
		// The server appends notes in arrival order and keeps them across tests, so the last one
		// is the note just created.
		Note note = NoteStoreStub.notes.get(NoteStoreStub.notes.size() - 1);
		assertEquals(note.getGuid(), guid);
		assertEquals(barcode, note.getTitle());
		return note;
	}

	private static ParseQuery<ParseObject> query(String key, String value) {
		// Queries the server unless the caller adds fromLocalDatastore().
		return ParseQuery.getQuery("BarcodeLink").whereEqualTo(key, value);
	}

	private void setOnline(boolean online) {
		NetworkInfo network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// The app reads NetworkInfo while Parse's eventually queue keeps its own state, so both
		// must change together.
		shadowOf(network).setConnectionStatus(online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		ParseTestHelper.setConnected(online);
	}

	private Intent nextStartedActivity() throws Exception {
		// Peeking first means the intent is consumed only once it exists.
		idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	private SettingsActivityFragment openSettings() {
		// Goes through MainActivity's settings menu item, so the menu wiring is exercised too.
		// SettingsActivity is then built from the intent that item started.
		shadowOf(Robolectric.setupActivity(MainActivity.class)).clickMenuItem(R.id.action_settings);
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		// SettingsActivity uses the platform fragment manager, so the fragment is looked up there.
		return (SettingsActivityFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
	}

	private static void click(SettingsActivityFragment settings, String key) {
		Preference preference = settings.findPreference(key);
		// Calls the preference's click listener directly instead of simulating a touch.
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
	}

	private static void pressDialogButton(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		// Idling runs the button's handler, which is posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ActivityController<MainActivity> startScanning() throws Exception {
		// Granting CAMERA before setup lets the scanner open a camera without asking; startPreview
		// then gives it a surface.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		startPreview(controller.get());
		return controller;
	}

	private static ZXingScannerView scannerView(FragmentActivity activity) {
		// The ScannerFragment's root view is the ZXingScannerView.
		return (ZXingScannerView) activity.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
	}

	private static Camera camera(FragmentActivity activity) {
		// Reads the scanner's private camera wrapper by reflection; it is null until a camera has
		// opened.
		return ((CameraWrapper) getField(scannerView(activity), "mCameraWrapper")).mCamera;
	}

	/** Robolectric fires no surface callbacks: hand the open camera's preview a surface. */
	private static void startPreview(FragmentActivity activity) throws Exception {
		// The camera opens asynchronously, so the helper waits for the wrapper before touching the
		// preview.
		idleUntil(() -> getField(scannerView(activity), "mCameraWrapper") != null);
		CameraPreview preview = getField(scannerView(activity), "mPreview");
		SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(AppTest.class.getClassLoader(), new Class<?>[]{SurfaceHolder.class},
				(proxy, method, args) -> method.getName().equals("getSurface") ? new Surface() : null);
		preview.surfaceCreated(holder);
		// 320x240 is the preview size that scan's frames assume.
		preview.surfaceChanged(holder, 0, 320, 240);
	}

	/** Shows the camera a 320x240 frame with the barcode drawn in the scanner's framing rect. */
	private static void scan(FragmentActivity activity, String text, BarcodeFormat format) throws Exception {
		Rect rect = scannerView(activity).getFramingRectInPreview(320, 240);
		// The barcode is rendered at exactly the framing rect's size, so it fills the area the
		// decoder reads.
		BitMatrix matrix = new MultiFormatWriter().encode(text, format, rect.width(), rect.height());
		// A YUV 4:2:0 frame holds 320*240 luminance bytes plus half as many chroma bytes, 115200
		// in all.
		byte[] frame = new byte[320 * 240 * 3 / 2];
		// 255 is white; dark modules are written as 0, and only into the luminance plane.
		Arrays.fill(frame, (byte) 255);
		for (int y = 0; y < rect.height(); y++) {
			for (int x = 0; x < rect.width(); x++) {
				if (matrix.get(x, y)) {
					// Row-major luminance offset. For example, with rect top 30 and left 40,
					// module (2,3) lands at (30+3)*320+40+2 = 10602.
					frame[(rect.top + y) * 320 + rect.left + x] = 0;
				}
			}
		}
		// The shadow delivers the frame to the scanner's preview callback, and idling then runs
		// the result the scanner posts.
		shadowOf(camera(activity)).invokePreviewCallback(frame);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void waitForToast(int id) throws Exception {
		// The toast may come from a Parse callback, so the helper polls instead of checking once.
		idleUntil(() -> app.getString(id).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Runs the main looper, where Parse and the camera post their callbacks, until done holds. */
	private static void idleUntil(Callable<Boolean> done) throws Exception {
		// Runs at most 400 rounds of 50 ms, about 20 seconds, before the final assertion fails the
		// test.
		for (int i = 0; i < 400 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(done.call());
	}
}
