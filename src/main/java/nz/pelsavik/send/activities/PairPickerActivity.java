/*
 * Lets the user choose how to pair with a receiving device: by NFC Beam or by opening the QR
 * scanner. Where NDEF push is available, createNdefMessage packs this device's Bluetooth and WiFi
 * details into a Beam message, and when the push completes onNdefPushComplete moves on to
 * SendActivity. onClickAdd opens QRActivity instead. Both paths forward the intent that started
 * this screen, so its action, type and extras reach the next screen, and both set the static
 * toSendActivity to true.
 */
package nz.pelsavik.send.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcAdapter.CreateNdefMessageCallback;
import android.nfc.NfcAdapter.OnNdefPushCompleteCallback;
import android.nfc.NfcEvent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.charset.Charset;

import nz.pelsavik.send.R;
import nz.pelsavik.send.Send;
import nz.pelsavik.send.connections.SendFileManager;
import nz.pelsavik.send.helpers.BluetoothHelper;
import nz.pelsavik.send.helpers.ScreenOrientationHelper;
import nz.pelsavik.send.helpers.WifiDirectHelper;
import nz.pelsavik.send.helpers.WifiHelper;

@SuppressLint("NewApi")
public class PairPickerActivity extends SherlockFragmentActivity implements
		CreateNdefMessageCallback, OnNdefPushCompleteCallback {
	private String TAG = "PairPickerActivity";

	NfcAdapter mNfcAdapter;

	boolean nfcEnabled = false;

	/**
	 * Static, so it holds the hint view of the most recently created instance. It is made visible
	 * only when the relevant Beam or NFC flag is set; otherwise it keeps whatever visibility the
	 * layout gives it.
	 */
	private static FrameLayout beam_hint;

	public final int DIALOG_NFC = 3, DIALOG_NFC_ERROR = 4, DIALOG_BEAM_INFO = 5;

	/**
	 * Reset to false on each create and set to true just before leaving for SendActivity or
	 * QRActivity.
	 */
	public static boolean toSendActivity = false;

	BroadcastReceiver mReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScreenOrientationHelper.setScreenOrientation(this);
		toSendActivity = false;

		// Beam callbacks are registered only on ICS or later, and only when an NFC adapter exists
		// and NDEF push is switched on. In every other case nfcEnabled stays false and the
		// framework has no callback to call.
		if (Send.API >= Send.ICS) {
			mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
			if (mNfcAdapter != null) {

				if (mNfcAdapter.isNdefPushEnabled()) {
					nfcEnabled = true;
					mNfcAdapter.setOnNdefPushCompleteCallback(this, this);
					mNfcAdapter.setNdefPushMessageCallback(this, this);
				}
			}
		}

		setContentView(R.layout.pair_picker);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("Pick Pair");
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		beam_hint = (FrameLayout) findViewById(R.id.bean_hint_frame);
		Send.checkNfc();
		// Jelly Bean and later decide on the hint from Send.beamEnabled, older versions from
		// Send.nfcEnabled. Both flags are read right after Send.checkNfc().
		if (Send.API >= Build.VERSION_CODES.JELLY_BEAN) {
			if (Send.beamEnabled) {
				beam_hint.setVisibility(View.VISIBLE);
			}
		} else {
			if (Send.nfcEnabled) {
				beam_hint.setVisibility(View.VISIBLE);
			}
		}
	}

	public NdefMessage createNdefMessage(NfcEvent event) {
		// Field order is fixed: Bluetooth MAC, WiFi MAC, WiFi Direct flag, IP, port. Here the flag
		// is written as "true" or "false", unlike the 1/0 used in the QR text.
		String NfcData[] = new String[5];
		// BT mac
		NfcData[0] = BluetoothHelper.getAddress();
		// WiFi mac
		NfcData[1] = WifiHelper.getInstance().getMac();
		// If it is WiFI Direct
		NfcData[2] = Boolean.toString(WifiDirectHelper.isEnabled);
		// Wifi IP address
		NfcData[3] = WifiHelper.getInstance().getIP();
		// WiFi Port#
		NfcData[4] = String.valueOf(Send.WIFI_PORT);

		// The array is written with Java serialization. If that throws, payload stays null.
		byte[] payload = null;
		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			ObjectOutputStream objectStream = new ObjectOutputStream(byteStream);
			objectStream.writeObject(NfcData);
			payload = byteStream.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}

		String mime = "application/nz.pelsavik.send.beam";
		byte[] mimeBy = mime.getBytes(Charset.forName("US-ASCII"));
		// A MIME-media record typed with the app's own MIME string, with an empty id. This single
		// record is the whole message.
		NdefRecord mimeRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA,
				mimeBy, new byte[0], payload);
		NdefRecord[] records = { mimeRecord };
		NdefMessage msg = new NdefMessage(records);
		return msg;

	}

	/**
	 * Called by the framework once the Beam push has been delivered. A SendFileManager is
	 * constructed without keeping the reference. SendActivity is then started in Beam Mode with
	 * the original action, type and extras, and this screen finishes.
	 */
	public void onNdefPushComplete(NfcEvent event) {
		new SendFileManager();

		Intent beamIntent = new Intent(this, SendActivity.class);
		beamIntent.putExtra("Beam Mode", true);

		Intent intent = getIntent();
		beamIntent.setAction(intent.getAction());
		beamIntent.setType(intent.getType());
		beamIntent.putExtras(intent);
		toSendActivity = true;
		startActivity(beamIntent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Before Eclair the framework does not route the back key to onBackPressed, so it is
		// called here on the first press and not on key repeats.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR
				&& keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, LaunchPad.class);
			// CLEAR_TOP brings an existing LaunchPad forward and removes the screens above it in
			// the task, rather than stacking a new copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Clears the shared transfer, pending and cancel flags before scanning begins. QRActivity
	 * later reuses this forwarded intent to open SendActivity, so the shared content travels on.
	 * This screen is not finished and stays on the back stack.
	 */
	public void onClickAdd(View view) {
		Send.transferring = false;
		Send.pendingTransfer = false;
		Send.cancel = false;
		toSendActivity = true;
		Intent add_intent = new Intent(this, QRActivity.class);
		Intent intent = getIntent();
		add_intent.setAction(intent.getAction());
		add_intent.setType(intent.getType());
		add_intent.putExtras(intent);
		startActivity(add_intent);
	}

	public void onBeamHintClick(View view) {
		showDialog(DIALOG_BEAM_INFO);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;

		// Only DIALOG_BEAM_INFO builds a dialog; the other two ids return null.
		switch (id) {
		case DIALOG_NFC:
			dialog = null;
			break;
		case DIALOG_NFC_ERROR:
			dialog = null;
			break;
		case DIALOG_BEAM_INFO:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.beam_hint_info).setTitle("BEAM to Send")
					.setIcon(R.drawable.beam_icon);
			dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			break;
		}
		return dialog;
	}
}
