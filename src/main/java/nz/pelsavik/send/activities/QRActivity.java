/*
 * Scans a QR code that carries a receiver's connection details and opens SendActivity with them.
 * It extends the zxing CaptureActivity, which calls handleDecode with each decoded result. A code
 * whose first field is a valid Bluetooth address goes to connect; any other code restarts the
 * preview. While scanning, an orientation listener swaps a centred hint image to match how the
 * device is held, and onDestroy turns that listener off.
 */
package nz.pelsavik.send.activities;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureActivity;

import nz.pelsavik.send.R;
import nz.pelsavik.send.Send;
import nz.pelsavik.send.connections.SendFileManager;

public class QRActivity extends CaptureActivity {
	private ImageView qrHint;
	/**
	 * Fraction of the shorter screen side used for the square hint.
	 */
	final float QR_HINT_SIZE = 0.5f;

	int WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;

	OrientationEventListener mOrientation;
	int qrHintSize, screenHeight, screenWidth;

	Matrix matrix;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.qr_picker);

		if (Send.API >= Build.VERSION_CODES.HONEYCOMB) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}

		qrHint = (ImageView) findViewById(R.id.qr_hint);

		screenHeight = getResources().getDisplayMetrics().heightPixels;
		screenWidth = getResources().getDisplayMetrics().widthPixels;

		// Uses the shorter side. A 720 by 1280 portrait screen gives round(720 * 0.5) = 360 px
		// square.
		if (screenHeight > screenWidth) {
			qrHintSize = Math.round(screenWidth * QR_HINT_SIZE);
		} else {
			qrHintSize = Math.round(screenHeight * QR_HINT_SIZE);
		}

		qrHint.setMaxHeight(qrHintSize);
		qrHint.setMaxWidth(qrHintSize);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(qrHintSize,
				qrHintSize, Gravity.CENTER);
		qrHint.setLayoutParams(params);

		qrHint.setImageResource(R.drawable.qr_hint_left_top);
		qrHint.setVisibility(View.VISIBLE);

		mOrientation = new OrientationEventListener(this,
				SensorManager.SENSOR_DELAY_NORMAL) {

			@Override
			public void onOrientationChanged(int orientation) {
				// Orientation is in degrees, or -1 when the device lies flat. Each 90-degree band
				// picks its own hint image; for example, 90 picks the upside-down image. A value
				// of -1, or exactly 45, 135, 225 or 315, matches no branch and leaves the current
				// image.
				if (orientation > 315 || orientation < 45
						&& orientation != -1) {
					qrHint.setImageResource(R.drawable.qr_hint_left_top);
					qrHint.setVisibility(View.VISIBLE);
				} else if (orientation > 45 && orientation < 135) {
					qrHint.setImageResource(R.drawable.qr_hint_upside_down);
					qrHint.setVisibility(View.VISIBLE);
				} else if (orientation > 135 && orientation < 225) {
					qrHint.setImageResource(R.drawable.qr_hint_right_top);
					qrHint.setVisibility(View.VISIBLE);
				} else if (orientation > 225 && orientation < 315) {
					qrHint.setImageResource(R.drawable.qr_hint);
					qrHint.setVisibility(View.VISIBLE);
				}
			}
		};
		// Without a usable sensor the listener stays off and the first hint image remains.
		if (mOrientation.canDetectOrientation()) {
			mOrientation.enable();
		}
	}

	@Override
	protected void onDestroy() {
		// The sensor listener holds this screen until it is let go
		mOrientation.disable();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	@Override
	public void handleDecode(Result result, Bitmap barcode) {
		// Expected text: btMAC/wifiMAC/IP/direct/port, where direct is "1" for WiFi Direct. For
		// example "…/…/…/1/7000" gives wifi_direct true and port 7000. Missing fields keep their
		// defaults (null, false, Send.WIFI_PORT). A non-numeric port keeps Send.WIFI_PORT.
		String QRdata = result.getText();
		String regex = "[/]";
		String[] array = QRdata.split(regex);

		String bluetoothMAC = null;
		String wifiMAC = null;
		boolean MACvalid = true;
		String wifiIP = null;
		boolean wifi_direct = false;
		int wifi_port = Send.WIFI_PORT;

		try {
			bluetoothMAC = array[0];
			wifiMAC = array[1];
			wifiIP = array[2];
			if (array[3].equals("1")) {
				wifi_direct = true;
			} else {
				wifi_direct = false;
			}
			wifi_port = Integer.valueOf(array[4]);
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		// Only the Bluetooth field decides whether the code is accepted. The WiFi fields are
		// passed on unchecked, null when the text lacked them.
		MACvalid = BluetoothAdapter.checkBluetoothAddress(bluetoothMAC);

		if (MACvalid) {
			connect(QRdata, bluetoothMAC, wifiMAC, wifiIP, wifi_direct,
					wifi_port);
		} else {
			// Not a usable code, keep scanning
			restartPreviewAfterDelay(1000);
		}
	}

	/**
	 * Hands the scanned connection details to SendActivity
	 **/
	private void connect(String QRresultText, String bluetoothMAC,
			String wifiMAC, String wifiIP, boolean wifi_direct, int wifi_port) {
		// Reuses the intent that started the scanner and retargets it at SendActivity. When opened
		// from PairPickerActivity, that intent carries the original share action, type and extras.
		final Intent LANsend = getIntent();
		LANsend.setClass(this, SendActivity.class);
		LANsend.putExtra("btMAC", bluetoothMAC);
		LANsend.putExtra("wifiMAC", wifiMAC);
		LANsend.putExtra("wifi_direct", wifi_direct);
		LANsend.putExtra("wifiIP", wifiIP);
		LANsend.putExtra("wifiPort", wifi_port);
		// A SendFileManager is constructed without keeping the reference, then the scanner
		// finishes and SendActivity starts.
		new SendFileManager();
		finish();
		startActivity(LANsend);
	}
}
