package org.bratetec.instalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.valrabex.codelogin.api.Codelogin;
import com.valrabex.codelogin.api.Servers;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import signin.SignInServer;

/**
 * The app's screens as a user works them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	/**
	 * Runs after every test, failed ones too; some tests also close the module partway through
	 * before building a new screen.
	 */
	@After
	public void closeModule() throws Exception {
		Codelogin.getInstance(RuntimeEnvironment.getApplication()).close();
	}

	/**
	 * Clicks the button, then builds and sets up the activity the click's intent names, passing
	 * that intent so its extras reach the screen. If the click started no activity,
	 * getNextStartedActivity returns null and the next line throws.
	 */
	private static Activity openedBy(Activity from, int button) {
		from.findViewById(button).performClick();
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The intent holds only the component's class name, so the class is loaded from the test's
		// class loader.
		Class<? extends Activity> screen = ReflectionHelpers.loadClass(AppTest.class.getClassLoader(),
				intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Runs the main looper until the background work shows a dialog */
	private static String awaitDialog() throws Exception {
		// Up to 400 rounds of 50 ms, about 20 seconds, before the test fails.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null) {
				// Clearing the latest dialog means the next wait only sees a dialog shown after
				// this one; idling again runs the main-thread work queued in the meantime.
				ShadowAlertDialog.reset();
				shadowOf(Looper.getMainLooper()).idle();
				return shadowOf(dialog).getMessage().toString();
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog shown");
	}

	private static String awaitToast() throws Exception {
		// Waits up to 100 × 50 ms, about 5 seconds, and returns null if no toast came.
		for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(50);
		}
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Returns as soon as Activate is clicked, so callers wait for the dialog or toast themselves.
	 */
	private static SettingsActivity activate(String code, String pin) {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((EditText) settings.findViewById(R.id.fieldActivationCode)).setText(code);
		((EditText) settings.findViewById(R.id.fieldActivationPin)).setText(pin);
		settings.findViewById(R.id.btnActivate).performClick();
		return settings;
	}

	@Test
	public void dashboardStartsSdkAndOpensEachScreen() {
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		assertNotNull(dashboard.codelogin);
		assertEquals(Codelogin.Status.NOT_REGISTERED, dashboard.codelogin.getStatus());
		assertTrue(openedBy(dashboard, R.id.scanButton) instanceof ScannerActivity);
		assertTrue(openedBy(dashboard, R.id.profilesButton) instanceof ProfilesActivity);
		assertTrue(openedBy(dashboard, R.id.settingsButton) instanceof SettingsActivity);
		assertTrue(openedBy(dashboard, R.id.informationButton) instanceof InformationActivity);
	}

	@Test
	public void screensOpenWhenTheModuleCannotStart() throws Exception {
		Servers.vts().allow("ACT-3", "8642", SignInServer.NO_PIN);
		activate("ACT-3", "8642");
		assertEquals("Device successfully activated.", awaitDialog());
		Codelogin.getInstance(RuntimeEnvironment.getApplication()).close();
		// The stored data is another device's: its key differs
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE));
		// A different device id makes the stored registration unreadable, so the dashboard keeps
		// codelogin null. Settings must still open.
		phone.setDeviceId("another device");
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		assertNull(dashboard.codelogin);
		assertTrue(openedBy(dashboard, R.id.settingsButton) instanceof SettingsActivity);
		// Puts the device id back so later steps don't see the changed one.
		phone.setDeviceId(null);
	}

	@Test
	public void profilesListsEachProfileWithItsIcon() {
		ProfilesActivity profiles = Robolectric.buildActivity(ProfilesActivity.class).setup().get();
		ListView list = (ListView) profiles.findViewById(R.id.listView);
		assertEquals(2, list.getAdapter().getCount());
		for (int i = 0; i < 2; i++) {
			// Each row is a TextView; its left compound drawable, index 0, is the profile's icon.
			TextView row = (TextView) list.getAdapter().getView(i, null, list);
			assertEquals(Arrays.asList("Acmeapp", "Globexnet").get(i), row.getText().toString());
			assertNotNull(row.getCompoundDrawables()[0]);
		}
	}

	@Test
	public void informationShowsItsText() {
		InformationActivity information = Robolectric.buildActivity(InformationActivity.class).setup().get();
		ViewGroup content = (ViewGroup) information.findViewById(android.R.id.content);
		assertTrue(((TextView) content.getChildAt(0)).getText().toString().startsWith("Instalog logs you in"));
	}

	@Test
	public void settingsAsksForBothFieldsAndCancelCloses() throws Exception {
		// Only the PIN is filled, so the screen asks for both fields with a toast rather than a
		// dialog.
		activate("", "1234");
		assertEquals("Please enter Activation Code and PIN", awaitToast());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.btnCancel).performClick();
		assertTrue(settings.isFinishing());
	}

	@Test
	public void settingsActivatesDeviceOnce() throws Exception {
		Servers.vts().allow("ACT-1", "2468", SignInServer.NO_PIN);
		SettingsActivity settings = activate("ACT-1", "2468");
		assertEquals("Device successfully activated.", awaitDialog());
		assertFalse(settings.findViewById(R.id.btnActivate).isEnabled());
		assertFalse(settings.findViewById(R.id.fieldActivationCode).isEnabled());
		assertFalse(settings.findViewById(R.id.fieldActivationPin).isEnabled());

		// Closing the module and building a fresh screen checks that the registration persists.
		// The toast is reset first so the one checked comes from the new screen.
		Codelogin.getInstance(RuntimeEnvironment.getApplication()).close();
		ShadowToast.reset();
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals(Codelogin.Status.REGISTERED, settings.codelogin.getStatus());
		assertEquals("Your device is already activated", ShadowToast.getTextOfLatestToast());
		assertFalse(settings.findViewById(R.id.fieldActivationCode).isEnabled());
		assertFalse(settings.findViewById(R.id.btnActivate).isEnabled());
	}

	@Test
	public void settingsReportsRefusedCode() throws Exception {
		Servers.vts();
		SettingsActivity settings = activate("WRONG", "0000");
		assertEquals("Could not register device.", awaitDialog());
		// The button is enabled again after the dialog shows
		View activate = settings.findViewById(R.id.btnActivate);
		// The button may be enabled again only after the dialog has shown, so this polls for up to
		// about 5 seconds, idling the looper each round.
		for (int i = 0; i < 100 && !activate.isEnabled(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(activate.isEnabled());
		assertEquals(Codelogin.Status.NOT_REGISTERED, settings.codelogin.getStatus());
	}

	/** An NV21 preview frame of the camera's size showing the text as a QR code */
	private static byte[] frame(Camera camera, String text) throws Exception {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// QRCodeWriter draws the code at the preview's full width and height, so each matrix cell
		// maps to one pixel.
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
		// NV21 holds width × height luminance bytes plus half that again of interleaved chroma. A
		// 640×480 preview, for example, gives 307200 × 3 / 2 = 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// 128 makes the chroma neutral; the loop then overwrites only the luminance, 0 for dark
		// modules and 255 for light.
		Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				frame[y * size.width + x] = (byte) (matrix.get(x, y) ? 0 : 255);
			}
		}
		return frame;
	}

	private static String scan(DashboardActivity dashboard, String text) throws Exception {
		ScannerActivity scanner = (ScannerActivity) openedBy(dashboard, R.id.scanButton);
		// The dashboard's progress is no outcome
		ShadowAlertDialog.reset();
		// The scanner's private camera is reached by reflection. Its preview callback is fed one
		// frame, as a real camera would deliver it.
		Camera camera = ReflectionHelpers.getField(scanner, "camera");
		shadowOf(camera).invokePreviewCallback(frame(camera, text));
		return awaitDialog();
	}

	@Test
	public void scannerLogsInWithQrCode() throws Exception {
		SignInServer vts = Servers.vts();
		// With sessions off, the login answers 204 and queues no forms, so the scan ends with the
		// login's own outcome.
		vts.allowSessions(false);
		vts.allow("ACT-2", "1357", SignInServer.NO_PIN);
		activate("ACT-2", "1357");
		assertEquals("Device successfully activated.", awaitDialog());

		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		// The code is a fixed prefix followed by a challenge the server has just issued, and the
		// server removes each challenge once used. "hello" carries no challenge it knows, so that
		// scan fails.
		assertEquals("Successfully logged in.", scan(dashboard, "7f000001" + vts.challenge()));
		assertEquals("Could not log in.", scan(dashboard, "hello"));
	}
}
