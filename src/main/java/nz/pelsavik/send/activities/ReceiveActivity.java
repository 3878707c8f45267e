/*
 * Runs the receiving side of a transfer. It shows a QR code with this device's connection details
 * for a sender to scan, builds an accept prompt, and shows a progress dialog. On create it starts
 * the ReceiveConnectionManager service if Send has none. Both managers are reached through static
 * fields on Send, and Send.mReceiveActivity points back at this screen until it is destroyed.
 * receiveInitiate takes an incoming file list, builds a ReceiveFileManager and starts receiving.
 * The shared Send.transferring and Send.cancel flags decide whether the progress dialog is shown
 * again on resume or rebuilt after recreation.
 */
package nz.pelsavik.send.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import nz.pelsavik.send.FileListPacket;
import nz.pelsavik.send.R;
import nz.pelsavik.send.Send;
import nz.pelsavik.send.connections.ReceiveConnectionManager;
import nz.pelsavik.send.connections.ReceiveFileManager;
import nz.pelsavik.send.helpers.BluetoothHelper;
import nz.pelsavik.send.helpers.QRHelper;
import nz.pelsavik.send.helpers.ScreenOrientationHelper;
import nz.pelsavik.send.helpers.WifiDirectHelper;
import nz.pelsavik.send.helpers.WifiHelper;

/**
 * Receive Activity
 **/

public class ReceiveActivity extends SherlockActivity {
	private final String TAG = "ReceiveActivity";
	/**
	 * Static, so the latest file list outlives this instance.
	 */
	private static FileListPacket mFileList;

	private ActionBar actionBar;
	private final float QR_SIZE = 0.6f;

	private AlertDialog shownDialog;
	/**
	 * Cleared at the end of every onPause, so it suppresses only the pause that follows a
	 * configuration change.
	 */
	private boolean orientationChange;
	/**
	 * False between onPause and the next onResume.
	 */
	public boolean foreground = true;
	public ProgressDialog transferDialog;
	private TextView dialogTitle;
	private ImageView dialogIconType, dialogIconBackground;

	public final int DIALOG_ENABLE_BT = 0, DIALOG_ENABLE_BT_WAIT = 1,
			DIALOG_ENABLE_BT_ERROR = 2, DIALOG_ACCEPT_FILE = 3,
			DIALOG_TRANSFER_PROGRESS = 4;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Set here and again inside initiate. initiate requests a window feature before calling
		// setContentView, which that call requires.
		Send.mReceiveActivity = this;

		ScreenOrientationHelper.setScreenOrientation(this);

		initiate();

		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Send.mReceiveConnectionManager.cancel();
			Intent intent = new Intent(this, LaunchPad.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Runs on every focus change but builds the QR code only on gaining focus, when the background
	 * view has been laid out and its size is known. The text is btMAC/wifiMAC/IP/direct/port, with
	 * direct as 1 or 0. This is the order QRActivity.handleDecode splits and the "1" it checks
	 * for.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		final String bluetoothMAC = BluetoothHelper.getAddress();
		final String wifiMAC = WifiHelper.getInstance().getMac();
		final String wifiIP = WifiHelper.getInstance().getIP();
		final int wifi_Direct = WifiDirectHelper.isEnabled ? 1 : 0;
		final int wifi_port = Send.WIFI_PORT;

		if (hasFocus) {

			// Generate QR code

			if (bluetoothMAC != null && BluetoothHelper.checkAddress(bluetoothMAC)) {
				String QRdata = new StringBuilder(bluetoothMAC).append("/")
						.append(wifiMAC).append("/").append(wifiIP).append("/")
						.append(wifi_Direct).append("/").append(wifi_port)
						.toString();

				ImageView image_view_bg = (ImageView) findViewById(R.id.qr_background);

				// The side is 0.6 of the background's smaller dimension. An 800 by 1000 background
				// gives 480 and 600, so the side is 480 px.
				int height = (int) (image_view_bg.getHeight() * QR_SIZE);
				int width = (int) (image_view_bg.getWidth() * QR_SIZE);
				int length = (height <= width) ? height : width;

				QRHelper qr_generator = new QRHelper();

				Bitmap QR_raw = qr_generator.createQR(QRdata, length, length);

				Matrix matrix = new Matrix();
				// createBitmap applies the 1.3 scale to the length-by-length source, giving a
				// bitmap about 624 px wide for a 480 side. That bitmap is placed in a centred 480
				// by 480 frame.
				matrix.postScale(1.3f, 1.3f);
				Bitmap QR = Bitmap.createBitmap(QR_raw, 0, 0, length, length,
						matrix, true);

				ImageView image_view = (ImageView) findViewById(R.id.QRCode);
				FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(length,
						length, Gravity.CENTER);

				image_view.setLayoutParams(param);

				image_view.setImageBitmap(QR);
				Log.v("", "height = " + image_view_bg.getHeight() + "width = "
						+ image_view_bg.getWidth() + " length = " + length);

				// Works because initiate requested FEATURE_INDETERMINATE_PROGRESS.
				setProgressBarIndeterminateVisibility(Boolean.TRUE);
			} else {
				Toast.makeText(getApplicationContext(),
						"Cannot find Bluetooth MAC address, try again later",
						Toast.LENGTH_LONG).show();
				Send.mReceiveConnectionManager.terminate();

			}
		}
	}

	/**
	 * Starts the connection manager's receive before the file manager's.
	 */
	public void receive() {
		Send.mReceiveConnectionManager.receive();
		Send.mReceiveFileManager.receive();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Once set, the next onPause skips telling the connection manager that the activity paused.
		orientationChange = true;
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onResume() {
		foreground = true;
		// Shows the dialog again only while a transfer is running and has not been cancelled.
		if (Send.transferring && !Send.cancel) {
			if (transferDialog != null) {
				transferDialog.show();
			}
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		foreground = false;
		if (!orientationChange) {
			if (Send.mReceiveConnectionManager != null && !Send.cancel)
				Send.mReceiveConnectionManager.receiveActivityPaused();
		}
		orientationChange = false;
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// save the transfer progress bar
		if (transferDialog != null) {
			// Max and progress are saved so onRestoreInstanceState can rebuild the bar at the same
			// point after recreation.
			savedInstanceState.putInt("max", transferDialog.getMax());
			savedInstanceState.putInt("progress", transferDialog.getProgress());
			// dismiss it to prevent leaking window
			transferDialog.dismiss();
		}
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		if (Send.transferring && !Send.cancel) {
			transferDialog = showTransferDialog(savedInstanceState
					.getInt("max"), savedInstanceState.getInt("progress"));
			Send.mReceiveFileManager.swapTransferDialog(transferDialog);
		}

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR
				&& keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {

		// Cancels the connection manager before the screen leaves, as the home button does.
		Send.mReceiveConnectionManager.cancel();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// With a transfer running, the file manager is handed null in place of this screen's
		// dialog, and Send.mReceiveActivity is cleared.
		if (Send.transferring) {
			transferDialog = null;
			Send.mReceiveFileManager.swapTransferDialog(transferDialog);
		}
		Send.mReceiveActivity = null;

		if (Send.transferring) {
			transferDialog = null;
			Send.mReceiveFileManager.swapTransferDialog(transferDialog);
		}
		Send.mReceiveActivity = null;
		super.onDestroy();
	}

	public void initiate() {

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.receive_screen);

		Send.mReceiveActivity = this;

		actionBar = getSupportActionBar();
		actionBar.setTitle("Waiting for sender");
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Starts the connection service with action "receive" only when Send has no manager yet.
		if (Send.mReceiveConnectionManager == null) {
			Intent intent = new Intent(this, ReceiveConnectionManager.class);
			intent.putExtra("action", "receive");
			startService(intent);
		}
	}

	public void receiveInitiate(FileListPacket fileList) {

		// Kept in the static field and given to a new ReceiveFileManager with false as its second
		// argument. receive() then calls both managers through Send.
		mFileList = fileList;

		new ReceiveFileManager(mFileList, false);

		receive();
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		AlertDialog.Builder builder;
		AlertDialog alertDialog;

		switch (id) {

		case DIALOG_ENABLE_BT_ERROR:
			break;

		case DIALOG_ACCEPT_FILE:
			builder = new AlertDialog.Builder(this);
			// Not cancelable, so the prompt closes only through Yes or No. Yes sets
			// Send.transferring before receiving; No calls cancelResponse. The message comes from
			// args, so this id needs a bundle holding "message".
			builder.setCancelable(false)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Send.transferring = true;
									receive();
								}
							}).setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// cancel
									Send.mReceiveConnectionManager.cancelResponse();
								}
							});

			// Read the file name of the file intended to receive and set it to
			// the dialog
			builder.setMessage(args.getString("message"));

			// create the ALERT DIALOG
			alertDialog = builder.create();

			dialog = alertDialog;
			break;
		}
		return dialog;
	}

	public ProgressDialog showTransferDialog(int max, int progress) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View titleView = inflater.inflate(R.layout.send_dialog_title, null);

		// Replaces the field, so the Cancel listener and later onResume calls use this new dialog.
		transferDialog = new ProgressDialog(this);

		transferDialog.setCustomTitle(titleView);
		transferDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		transferDialog.setCancelable(false);
		transferDialog.setMessage("Receiving...");
		transferDialog.setMax(max);
		transferDialog.setProgress(progress);
		transferDialog.setButton(Dialog.BUTTON_NEGATIVE, "Cancel",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Send.cancel is set first, so onResume and onRestoreInstanceState do not
						// bring the dialog back.
						Send.cancel = true;
						transferDialog.dismiss();
						Send.mReceiveConnectionManager.cancel();
					}
				});
		transferDialog.setButton(Dialog.BUTTON_NEUTRAL, "Hide",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Hide sends the whole task to the background without touching the
						// transfer flags.
						moveTaskToBack(true);
					}
				});

		// The title and icon views are looked up once the dialog is shown and its views exist. The
		// title names the connection manager's mode. WIFI_AP and WIFI share the WiFi icon, and the
		// background spins with the rotate animation.
		transferDialog.setOnShowListener(new OnShowListener() {
			public void onShow(DialogInterface dialog) {
				shownDialog = (AlertDialog) dialog;
				dialogTitle = (TextView) shownDialog.findViewById(R.id.title);
				dialogTitle.setText("Receiving with "
						+ Send.mReceiveConnectionManager.mode);
				dialogIconBackground = (ImageView) shownDialog
						.findViewById(R.id.loading_background);
				dialogIconType = (ImageView) shownDialog
						.findViewById(R.id.connect_type);

				int type_id = -1;

				switch (Send.mReceiveConnectionManager.mode) {
				case WIFI_DIRECT:
					type_id = R.drawable.wifi_direct_on;
					break;
				case WIFI_AP:
				case WIFI:
					type_id = R.drawable.wifi_on;
					break;
				case BLUETOOTH:
					type_id = R.drawable.bluetooth_on;
					break;
				}
				dialogIconType.setImageResource(type_id);
				dialogIconBackground
						.setBackgroundResource(R.drawable.connection_loading);
				Animation rotateAnimation = AnimationUtils.loadAnimation(
						ReceiveActivity.this, R.anim.rotate_animation);
				dialogIconBackground.startAnimation(rotateAnimation);

			}
		});

		transferDialog.show();
		return transferDialog;
	}
}
