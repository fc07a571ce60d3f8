package com.melnolio.barcodesforevernote;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.parse.ParseTestHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import me.dm7.barcodescanner.core.CameraPreview;
import me.dm7.barcodescanner.core.CameraWrapper;
import me.dm7.barcodescanner.zxing.ZXingScannerView;
import stubs.NoteStoreStub;

import static org.robolectric.util.ReflectionHelpers.getField;

/** Starts the app as Android would, with the servers of scripts/servers.sh and the note store stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	private static boolean noteStoreStarted = false;

	protected Application app;

	@Before
	public void setUpApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
		if (!noteStoreStarted) {
			NoteStoreStub.start(app.getString(R.string.evernote_note_store_url));
			noteStoreStarted = true;
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
	}

	@After
	public void tearDownParse() {
		ParseTestHelper.destroy();
	}

	/** Launches MainActivity with the camera granted and its preview running. */
	protected MainActivity startScanning() {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		startPreview(activity);
		return activity;
	}

	protected static ZXingScannerView scannerView(FragmentActivity activity) {
		return (ZXingScannerView) activity.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
	}

	protected static Camera camera(FragmentActivity activity) {
		CameraWrapper wrapper = getField(scannerView(activity), "mCameraWrapper");
		return wrapper.mCamera;
	}

	/** Robolectric fires no surface callbacks: hand the camera preview a surface as Android would. */
	protected static void startPreview(FragmentActivity activity) {
		ZXingScannerView view = scannerView(activity);
		idleUntil(() -> getField(view, "mCameraWrapper") != null);
		CameraPreview preview = getField(view, "mPreview");
		SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(AppTest.class.getClassLoader(), new Class<?>[]{SurfaceHolder.class},
				(proxy, method, args) -> method.getName().equals("getSurface") ? new Surface() : null);
		preview.surfaceCreated(holder);
		preview.surfaceChanged(holder, 0, 320, 240);
	}

	/** Shows the camera a 320x240 NV21 frame with the barcode drawn in the scanner's framing rect. */
	protected static void scan(FragmentActivity activity, String text, BarcodeFormat format) throws Exception {
		Rect rect = scannerView(activity).getFramingRectInPreview(320, 240);
		BitMatrix matrix = new MultiFormatWriter().encode(text, format, rect.width(), rect.height());
		byte[] frame = new byte[320 * 240 * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		for (int y = 0; y < rect.height(); y++) {
			for (int x = 0; x < rect.width(); x++) {
				if (matrix.get(x, y)) {
					frame[(rect.top + y) * 320 + rect.left + x] = 0;
				}
			}
		}
		shadowOf(camera(activity)).invokePreviewCallback(frame);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper, where Parse and the camera post their callbacks, until done holds. */
	protected static void idleUntil(BooleanSupplier done) {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue(done.getAsBoolean());
	}
}
