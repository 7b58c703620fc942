/*
 * Scans QR codes from the camera and logs in with them. onResume opens the camera and feeds
 * preview frames to onPreviewFrame, which tries to decode each frame. The first decoded text
 * releases the camera and starts a background thread that runs the login and shows its outcome in
 * a dialog. onPause also releases the camera, and releaseCamera can safely be reached twice.
 */
package org.bratetec.instalog;

import android.app.AlertDialog;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.valrabex.codelogin.api.Codelogin;
import com.valrabex.codelogin.api.CodeloginResult;
import com.valrabex.codelogin.api.CodeloginScannedCode;

/**
 * Shows the camera preview, reads the first QR code found in a preview frame and logs in with it.
 */
public class ScannerActivity extends BaseActivity implements Camera.PreviewCallback {

	private SurfaceView preview;
	private Camera camera;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preview = new SurfaceView(this);
		setContentView(preview);
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(preview.getHolder());
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			Log.e("Scanner", "Camera not available: " + e);
			showOutcome("Camera not available.");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		releaseCamera();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera frameCamera) {
		Camera.Size size = frameCamera.getParameters().getPreviewSize();
		final String text;
		try {
			// The whole frame is used as the crop, and its luminance plane is what the QR reader
			// binarizes.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
					size.width, size.height, false);
			text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (Exception e) {
			// No QR code in this frame: wait for the next one
			return;
		}
		// Releasing first stops further frames, so one code leads to one login.
		releaseCamera();
		// The login talks to servers, which Android forbids on the main thread.
		new Thread(new Runnable() {
			public void run() {
				showOutcome(login(text));
			}
		}).start();
	}

	private String login(String text) {
		try {
			codelogin = Codelogin.getInstance(getApplicationContext());
			CodeloginScannedCode code = new CodeloginScannedCode(CodeloginScannedCode.Code.QR_CODE, text);
			CodeloginResult result = codelogin.authenticate(code);
			// OK and SESSION_CREATED both count as success; any other result, such as a PIN
			// request, is reported by name.
			if (result.getResult() == CodeloginResult.Result.OK
					|| result.getResult() == CodeloginResult.Result.SESSION_CREATED) {
				return "Successfully logged in.";
			}
			return "Login not finished: " + result.getResult();
		} catch (Exception e) {
			Log.e("Scanner", "Login failed: " + e);
			return "Could not log in.";
		}
	}

	private void showOutcome(final String message) {
		// Dialogs must be built on the UI thread, and this method is also called from the login
		// thread.
		runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(ScannerActivity.this).setMessage(message).setCancelable(false)
						.setPositiveButton("OK", null).show();
			}
		});
	}

	private void releaseCamera() {
		if (camera != null) {
			// The callback is removed before stopping, so no frame reaches onPreviewFrame during
			// release; nulling the field turns a second call into a no-op.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
