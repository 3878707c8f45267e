/*
 * Runs the receiving side of a file transfer as an Android service. It enables Wi-Fi and starts a
 * peer-to-peer Wi-Fi scan, and falls back to plain Wi-Fi when the scan times out, using a sender
 * address from the start intent or from a Bluetooth discovery name. Bluetooth, Wi-Fi AP and Wi-Fi
 * Direct receivers all report to one main-looper handler, which records each transport's socket,
 * stores the sender's details once and, on RECEIVE_INITIATE, fixes the mode and stops the other
 * transports. Accepting sends the confirmation over that mode, and every ending path (complete,
 * partial, abort, cancel) leads to terminate, which tears everything down and clears the shared
 * static state kept in Send.
 */
package nz.pelsavik.send.connections;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import nz.pelsavik.send.FileListPacket;
import nz.pelsavik.send.InfoPacket;
import nz.pelsavik.send.Send;
import nz.pelsavik.send.activities.LaunchPad;
import nz.pelsavik.send.databases.HistoryProvider;
import nz.pelsavik.send.databases.PairProvider;
import nz.pelsavik.send.helpers.BluetoothHelper;
import nz.pelsavik.send.helpers.BluetoothHelper.onDiscoveryResultListener;
import nz.pelsavik.send.helpers.Enums.ConnectModes;
import nz.pelsavik.send.helpers.Enums.ConnectionHandler;
import nz.pelsavik.send.helpers.Enums.ConnectionStatus;
import nz.pelsavik.send.helpers.WakeLockHelper;
import nz.pelsavik.send.helpers.WifiDirectHelper;
import nz.pelsavik.send.helpers.WifiHelper;

public class ReceiveConnectionManager extends Service {

	private static final String TAG = "ReceiveConnectionManager";
	public static boolean transferring = false;
	public String RECEIVE_NAME = Send.NICKNAME;
	public String SEND_NAME;
	public String SEND_WIFI_MAC;
	public ConnectModes mode;

	private String SEND_WIFI_ADDRESS;
	private String SEND_BT_ADDRESS;
	private String SEND_TYPE;
	private String SEND_DEVICE;
	private boolean SEND_WIFI_DIRECT;
	/**
	 * Set by the first info packet from any transport; packets arriving later on other transports
	 * are ignored, so the sender's details are stored only once.
	 */
	private boolean InfoPacketReceived;
	/**
	 * Read from the start intent: when true the sender addresses come from intent extras, the beam
	 * activity is used instead of the receive activity, and the service goes foreground at once.
	 */
	public boolean BEAM_MODE;

	/**
	 * Filled by the *_SOCKET handler messages and set back to null on the matching disconnect;
	 * ReceiveSocket picks one of these by mode.
	 */
	private GenericSocket mBluetoothSocket = null;
	private GenericSocket mWifiSocket = null;
	private GenericSocket mWifiDirectSocket = null;

	private BluetoothReceive mBluetoothReceive;
	private WifiReceive mWifiReceive;
	private WifiReceive mWifiApReceive;
	private WifiReceive mWifiDirectReceive;
	private WifiApServer mWifiApServer;
	private WifiDirectHelper mWifiDirectHelper;
	/**
	 * Replaced on every onStartCommand and passed to each receiver, so all transport callbacks
	 * arrive on the main thread, where toasts and activity calls are allowed.
	 */
	private static Handler mHandler;

	/**
	 * Result codes understood by updateNotification.
	 */
	private final int SUCCESS = 0, FAILED = 1, PARTIAL = 2;

	public NotificationCompat.Builder nBuilder;
	public NotificationManager nManager;

	private WifiScanConnect mWifiScanConnect;

	/**
	 * wifi_connecting keeps the Bluetooth status path from starting a second plain Wi-Fi receiver;
	 * wifi_direct_connecting and wifi_ap_connecting make discovery results be ignored;
	 * wifi_direct_connected blocks the Bluetooth path from starting plain Wi-Fi at all.
	 */
	private boolean wifi_connecting, wifi_direct_connecting, wifi_direct_connected;
	public boolean wifi_ap_started, wifi_ap_connecting;

	@Override
	public void onCreate() {
		Send.clearStatus();
		// Publishes this instance through Send so activities can call back into it; terminate and
		// onDestroy clear it again.
		Send.mReceiveConnectionManager = this;

		// Start wifi change listener
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION);
		// terminate is where this registration is undone.
		this.registerReceiver(WifiHelper.getInstance(), intentFilter);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Started-only service; binding is not supported.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		BEAM_MODE = intent.getBooleanExtra("Beam Mode", false);
		// Uses the main looper so handleMessage can finish activities and show toasts directly.
		mHandler = new mHandler(Looper.getMainLooper());

		if (BEAM_MODE) {
			SEND_BT_ADDRESS = intent.getStringExtra("btMAC");
			SEND_WIFI_MAC = intent.getStringExtra("wifiMAC");
			SEND_WIFI_DIRECT = intent.getBooleanExtra("wifi_direct", false);
			SEND_WIFI_ADDRESS = intent.getStringExtra("wifiIP");

			// Goes foreground right away in beam mode; otherwise this happens only when the user
			// accepts in receive().
			setForeground();
		}

		// Saved before initialise may turn Wi-Fi on, so terminate can put it back the way it was.
		WifiHelper.getInstance().saveWifiOrigState();
		initialise();

		// If the process is killed, the system does not recreate the service.
		return START_NOT_STICKY;
	}

	// ************************************************************
	// ********************** Receive section *********************
	// ************************************************************

	public void receiveActivityPaused() {
		// When the receive activity pauses outside a transfer (and not in beam mode), termination
		// is only scheduled for 500 ms later; the handler cancels only if the activity still lacks
		// window focus, so a quick return keeps the session.
		if (!Send.transferring)
			if (!BEAM_MODE)
				mHandler.sendEmptyMessageDelayed(ConnectionHandler.DELAY_TERMINATE.ordinal(), 500L);
	}

	public void cancel() {
		// Raises the shared cancel flag before tearing down; cancelResponse does the same teardown
		// without touching this flag.
		Send.cancel = true;
		Toast toast = Toast.makeText(getApplicationContext(), "Transfer cancelled", Toast.LENGTH_SHORT);
		toast.show();
		terminate();
	}

	public void cancelResponse() {
		Toast toast = Toast.makeText(getApplicationContext(), "Transfer cancelled", Toast.LENGTH_SHORT);
		toast.show();
		terminate();
	}

	public void remoteCancelled() {

		String remoteCancelString = SEND_NAME + " cancelled the transfer";
		Toast toast = Toast.makeText(getApplicationContext(), remoteCancelString, Toast.LENGTH_SHORT);
		toast.show();

		terminate();
	}

	public void receiveComplete(ArrayList<File> completed_files) {

		Toast toast = Toast.makeText(getApplicationContext(), "Files Received!", Toast.LENGTH_SHORT);
		toast.show();

		// Shared flag read elsewhere to learn that files arrived.
		Send.fileReceived = true;

		updateHistory(completed_files);

		updateNotification(SUCCESS);

		terminate();
	}

	public synchronized void TransferStopped(ArrayList<File> completed_files) {

		// Synchronized with terminate, so a stop reported during or after termination sees
		// Send.terminated and does nothing.
		if (!Send.terminated) {
			if (completed_files.isEmpty()) {

				Toast toast = Toast.makeText(Send.getAppContext(), "Transfer Aborted", Toast.LENGTH_SHORT);
				toast.show();

				// The notification is posted only when the receive activity exists but is in the
				// background, when Send.toReceive is set, or in beam mode.
				if (((Send.mReceiveActivity != null && !Send.mReceiveActivity.foreground) || Send.toReceive) || BEAM_MODE)
					updateNotification(FAILED);

			} else {

				// A non-empty list means a partial transfer: the files that did arrive still go
				// into history.
				updateHistory(completed_files);

				Toast toast = Toast.makeText(Send.getAppContext(), "Some files not transferred",Toast.LENGTH_SHORT);
				toast.show();
				Send.fileReceived = true;

				if (((Send.mReceiveActivity != null && !Send.mReceiveActivity.foreground) || Send.toReceive) || BEAM_MODE)
					updateNotification(PARTIAL);
			}
			
			terminate();
		}
	}

	private void initialise() {

		// Wi-Fi must be on before scanning; on timeout only a log line is written, so no transport
		// is started from here.
		WifiHelper.getInstance().enableWifiWithListener(new WifiHelper.WifiEnabledListener() {

			@Override
			public void onTimeout() {
				Log.i(TAG, "Cannot enable wifi");
			}

			@Override
			public void onEnabled() {

				// Start P2P Wifi
				startP2pWifiScan();
			}

		});

	}

	public void startBt() {

		// If Bluetooth is unavailable the whole service is terminated, not only the Bluetooth
		// path.
		mBluetoothReceive = new BluetoothReceive(mHandler, null, BEAM_MODE);

		if (mBluetoothReceive.bluetoothStatus())
			mBluetoothReceive.start();
		else {
			this.terminate();
		}
	}

	public boolean enableBt() {
		// Requires startBt to have created mBluetoothReceive first.
		return mBluetoothReceive.bluetoothInit();
	}

	private void startP2pWifiScan() {
		// When this scan times out it posts P2P_WIFI_SCAN_TIMEOUT, which calls startWifi.
		mWifiScanConnect = new WifiScanConnect(mHandler);
		mWifiScanConnect.startScanning();

	}

	public void startWifi() {

		Log.i(TAG, "Starting wifi mode");

		// Set before either branch so the Bluetooth status handler will not start another plain
		// Wi-Fi receiver meanwhile.
		wifi_connecting = true;

		// If IP Address received via NFC, jump right into connecting
		if (SEND_WIFI_ADDRESS != "" && WifiHelper.validateAddress(SEND_WIFI_ADDRESS)
				&& WifiHelper.getInstance().isConnected()) {
			Log.i(TAG, "Using sender wifi address from NFC: " + SEND_WIFI_ADDRESS);

			// Stops any earlier plain Wi-Fi receiver so only one runs at a time.
			if (mWifiReceive != null)
				mWifiReceive.stop();
			mWifiReceive = new WifiReceive(mHandler, BEAM_MODE, SEND_WIFI_ADDRESS, Send.WIFI_PORT, ConnectModes.WIFI);
			mWifiReceive.start();

		} // Otherwise, retrieve wifi info from bluetooth discovery result
		else {

			BluetoothHelper.startDiscoveryAndGetName(new onDiscoveryResultListener() {
				@Override
				public void onResult(String deviceName) {

					// Discovery results are ignored once a Wi-Fi AP or Wi-Fi Direct connection is
					// under way.
					if (!wifi_ap_connecting && !wifi_direct_connecting) {
						String[] bundle = deviceName.split("\\|"); // format:  <device_name|ip_address>
						if (bundle.length < 2)
							return;
						String ipAddress = bundle[1];

						if (WifiHelper.validateAddress(ipAddress)) {

							Log.i(TAG, "Received wifi info from bluetooth discovery, IP Address: " + ipAddress);
							SEND_WIFI_ADDRESS = ipAddress;

							// The address is kept even when this device is not on Wi-Fi, but a
							// receiver is started only when it is.
							if (WifiHelper.getInstance().isConnected()) {
								wifi_connecting = true;

								if (mWifiReceive != null)
									mWifiReceive.stop();
								mWifiReceive = new WifiReceive(mHandler, BEAM_MODE, SEND_WIFI_ADDRESS, Send.WIFI_PORT, ConnectModes.WIFI);
								mWifiReceive.start();
							}

						}

					}
				}
			});

		}

	}

	public void stopWifi() {

		Log.i(TAG, "Stopping wifi");

		if (mWifiReceive != null)
			mWifiReceive.stop();

		// Also resets Bluetooth discovery, and clearing wifi_connecting lets a later Bluetooth
		// connect start plain Wi-Fi again.
		BluetoothHelper.reset();
		wifi_connecting = false;

	}

	public void receive() {
		// Requires mode to be set by RECEIVE_INITIATE and the matching receiver to exist; Wi-Fi AP
		// confirms through its own receiver even though it shares mWifiSocket.
		switch (mode) {

			case WIFI: {
				mWifiReceive.sendConfirmation();
				break;
			}

			case WIFI_DIRECT: {
				mWifiDirectReceive.sendConfirmation();
				break;
			}

			case WIFI_AP: {
				mWifiApReceive.sendConfirmation();
				break;
			}

			case BLUETOOTH: {
				mBluetoothReceive.sendConfirmation();
				break;
			}
		}

		// The ongoing notification opens whichever receive activity is current, so that activity
		// must still be set here.
		setForeground();
	}

	public synchronized void terminate() {
		Log.v(TAG, "Terminating receive connection manager");

		// Releases the wake lock taken on RECEIVE_INITIATE before any teardown.
		WakeLockHelper.getWakeLock(this).release();

		Send.terminated = true;

		if (mBluetoothReceive != null)
			mBluetoothReceive.stop();

		if (mWifiReceive != null)
			mWifiReceive.stop();

		if (mWifiApReceive != null)
			mWifiApReceive.stop();

		if (mWifiDirectReceive != null)
			mWifiDirectReceive.stop();

		if (mWifiDirectHelper != null)
			mWifiDirectHelper.stop();

		if (mWifiScanConnect != null)
			mWifiScanConnect.stop();

		if (mWifiApServer != null)
			mWifiApServer.stopAp();

		// Finishes whichever receive activity is open and drops the static reference so nothing
		// calls into a finished activity.
		if (Send.mReceiveActivity != null) {
			Send.mReceiveActivity.finish();
			Send.mReceiveActivity = null;
		}

		if (Send.mBeamReceiveActivity != null) {
			Send.mBeamReceiveActivity.finish();
			Send.mBeamReceiveActivity = null;
		}

		unregisterReceiver(WifiHelper.getInstance());

		Send.mSocket = null;
		Send.mReceiveConnectionManager = null;
		Send.mLaunchPad = null;

		BluetoothHelper.cleanUp();
		// Puts Wi-Fi back to the state saved in onStartCommand.
		WifiHelper.getInstance().restoreWifiOrigState();

		Send.toReceive = false;
		Send.toNfcReceive = false;
		Send.terminated = true;

		// stopSelf leads to onDestroy, which clears the manager reference once more.
		this.stopSelf();
	}

	/**
	 * Wi-Fi AP mode shares mWifiSocket with plain Wi-Fi. Returns null until the matching socket
	 * message arrives, or after a disconnect clears it.
	 */
	public GenericSocket ReceiveSocket() {
		GenericSocket socket = null;

		switch (mode) {
			case WIFI: {
				socket = mWifiSocket;
				break;
			}

			case WIFI_DIRECT: {
				socket = mWifiDirectSocket;
				break;
			}

			case WIFI_AP: {
				socket = mWifiSocket;
				break;
			}

			case BLUETOOTH: {
				socket = mBluetoothSocket;
				break;
			}
		}

		return socket;
	}

	private void endUnusedConnections() {

		// Stops the receivers of every transport except the chosen mode; the Wi-Fi Direct helper
		// is kept only for WIFI_DIRECT, and the scan is left to terminate.
		switch (mode) {
			case WIFI: {
				if (mBluetoothReceive != null)
					mBluetoothReceive.stop();

				if (mWifiDirectHelper != null)
					mWifiDirectHelper.stop();

				if (mWifiApReceive != null)
					mWifiApReceive.stop();

				break;
			}
			case WIFI_DIRECT: {
				if (mBluetoothReceive != null)
					mBluetoothReceive.stop();

				if (mWifiReceive != null)
					mWifiReceive.stop();

				if (mWifiApReceive != null)
					mWifiApReceive.stop();

				break;
			}
			case WIFI_AP: {
				if (mBluetoothReceive != null)
					mBluetoothReceive.stop();

				if (mWifiDirectHelper != null)
					mWifiDirectHelper.stop();

				if (mWifiReceive != null)
					mWifiReceive.stop();

				break;
			}
			case BLUETOOTH: {
				if (mWifiDirectHelper != null)
					mWifiDirectHelper.stop();

				if (mWifiReceive != null)
					mWifiReceive.stop();

				if (mWifiApReceive != null)
					mWifiApReceive.stop();

				break;
			}
		}

	}

	private void InfoPacketHandler(InfoPacket mIP) {
		if (!InfoPacketReceived) {
			InfoPacketReceived = true;

			// Bluetooth address and Wi-Fi MAC already supplied by the beam intent win over the
			// packet; the other fields always come from the packet.
			if (SEND_BT_ADDRESS == null)
				SEND_BT_ADDRESS = mIP.bt_address;
			SEND_NAME = mIP.nick_name;
			Send.SEND_NAME = SEND_NAME;
			SEND_DEVICE = mIP.device;
			SEND_WIFI_ADDRESS = mIP.wifi_address;
			if (SEND_WIFI_MAC == null)
				SEND_WIFI_MAC = mIP.wifi_mac;
			SEND_TYPE = "android";
			SEND_WIFI_DIRECT = mIP.wifi_direct;

			// Update connections database
			updateDatabase();
		}
	}

	public void setForeground() {
		// Shares notification id 1 with updateNotification, so the final result replaces this
		// ongoing notification.
		nManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));

		// Set up intent
		Intent intent;
		// The PendingIntent uses the class of the live activity object, so the beam or receive
		// activity reference must be non-null.
		if (BEAM_MODE)
			intent = new Intent(getApplicationContext(), Send.mBeamReceiveActivity.getClass());
		else
			intent = new Intent(getApplicationContext(), Send.mReceiveActivity.getClass());
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent,
				Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

		// Set up notification text
		String notText;
		if (BEAM_MODE)
			notText = "Receiving file...";
		else
			notText = "Receiving file from " + SEND_NAME;

		nBuilder = new NotificationCompat.Builder(this);
		Notification not = nBuilder.setContentTitle(notText).setSmallIcon(android.R.drawable.stat_sys_download)
				.setOngoing(true).setContentIntent(contentIntent).setTicker(notText).getNotification();

		// Set Service to foreground
		startForeground(1, not);
	}

	public void updateNotification(int result) {

		// Update notification to not ongoing
		stopForeground(true);

		String notText = "";
		NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(this);
		nBuilder.setAutoCancel(true).setOngoing(false).setSmallIcon(android.R.drawable.stat_sys_download_done);

		// Set up intent
		Intent intent = new Intent(this, LaunchPad.class);
		intent.putExtra("filesTransferred", true);
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), -1, intent,
				Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

		// SUCCESS and PARTIAL open LaunchPad with filesTransferred set; FAILED gets an empty
		// intent. {0, 500} vibrates once for 500 ms with no delay, while {0, 500, 500, 500} gives
		// two 500 ms buzzes with a 500 ms gap.
		switch (result) {
			case SUCCESS: {
				notText = "Transfer completed!";
				nBuilder.setContentText("Click to see received files");
				nBuilder.setContentIntent(contentIntent);
				nBuilder.setVibrate(new long[] { 0, 500 });
				break;
			}
			case FAILED: {
				notText = "Transfer failed";
				nBuilder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0));
				nBuilder.setVibrate(new long[] { 0, 500, 500, 500 });
				break;
			}
			case PARTIAL: {
				notText = "Some files not transferred";
				nBuilder.setContentText("Click to see received files");
				nBuilder.setContentIntent(contentIntent);
				nBuilder.setVibrate(new long[] { 0, 500 });
				break;
			}
		}

		nBuilder.setTicker(notText);
		nBuilder.setContentTitle(notText);
		Notification noti = nBuilder.getNotification();
		nManager.notify(1, noti);

	}

	@Override
	public void onDestroy() {
		Send.mReceiveConnectionManager = null;
		super.onDestroy();
	}

	private void updateDatabase() {
		// Skipped when the Bluetooth address is missing or empty or no sender name is known yet.
		if (SEND_BT_ADDRESS != null && !SEND_BT_ADDRESS.equals("") && SEND_NAME != null) {
			Uri uri = PairProvider.CONTENT_URI;
			ContentResolver cr = this.getContentResolver();
			ContentValues cv = new ContentValues();

			cv.put("Bluetooth_MAC", SEND_BT_ADDRESS);
			cv.put("Device_Name", SEND_DEVICE);
			cv.put("Name", SEND_NAME);
			cv.put("Device_Type", SEND_TYPE);
			cv.put("Wifi_MAC", SEND_WIFI_MAC);
			cv.put("Wifi_Direct", SEND_WIFI_DIRECT ? 1 : 0);

			cr.insert(uri, cv);
		}
	}

	private void updateHistory(ArrayList<File> completed_files) {

		Uri uri = HistoryProvider.CONTENT_URI;
		ContentResolver cr = this.getContentResolver();

		ContentValues cv[] = new ContentValues[completed_files.size()];
		Iterator<File> itr = completed_files.iterator();

		// Every file of one transfer gets the same job value in seconds, which groups them:
		// 12,345,678 ms gives job 12345 for all rows.
		long unixTime = System.currentTimeMillis() / 1000L;

		int number = 0;

		while (itr.hasNext()) {
			ContentValues entry = new ContentValues();
			String name = itr.next().toString();

			entry.put("path", name);
			entry.put("Sender", SEND_NAME);
			entry.put("job", unixTime);

			cv[number++] = entry;
		}

		// One bulk insert writes one history row per completed file.
		cr.bulkInsert(uri, cv);
	}

	/**
	 * what holds a ConnectionHandler ordinal, arg1 a ConnectionStatus ordinal and obj the payload
	 * (info packet, file list or socket).
	 */
	private final class mHandler extends Handler {
		public mHandler(Looper looper) {
			super(looper);
		}

		public void handleMessage(Message msg) {

			int what = msg.what;
			int status = msg.arg1;
			InfoPacket mIP;

			switch (ConnectionHandler.values()[what]) {
				case BLUETOOTH_STATUS:
					if (status == ConnectionStatus.CONNECTED.ordinal()) {
						mIP = (InfoPacket) msg.obj;
						if (mIP != null)
							InfoPacketHandler(mIP);

						// Once Bluetooth has delivered the sender's Wi-Fi address, plain Wi-Fi is
						// tried as well, unless Wi-Fi Direct is connected, a transfer is pending
						// or running, a Wi-Fi socket exists, a connect is under way, or this
						// device is not on Wi-Fi.
						if (!wifi_direct_connected && SEND_WIFI_ADDRESS != null && !Send.pendingTransfer
								&& !Send.transferring && mWifiSocket == null && !wifi_connecting && WifiHelper.getInstance().isConnected()) {

							wifi_connecting = true;
							startWifi();
						}

					} else if (status == ConnectionStatus.DISCONNECTED.ordinal()) {
						mBluetoothSocket = null;

						// Without a Wi-Fi Direct socket, the plain Wi-Fi receiver is reset after a
						// Bluetooth drop.
						if (mWifiReceive != null && WifiHelper.getInstance().isConnected() && mWifiDirectSocket == null)
							mWifiReceive.reset();

						// Losing the chosen transport while a transfer is pending is treated as
						// the sender cancelling.
						if (Send.pendingTransfer && mode == ConnectModes.BLUETOOTH)
							remoteCancelled();
					}
					break;

				case RECEIVE_INITIATE:
					FileListPacket mFileListPacket = (FileListPacket) msg.obj;

					// The sender's chosen mode decides what receive, ReceiveSocket and
					// endUnusedConnections act on.
					mode = mFileListPacket.mode;

					if (BEAM_MODE)
						Send.mBeamReceiveActivity.receiveInitiate(mFileListPacket);
					else
						Send.mReceiveActivity.receiveInitiate(mFileListPacket);
					// Held until terminate releases it, so the device stays awake for the whole
					// transfer.
					WakeLockHelper.getWakeLock(ReceiveConnectionManager.this).acquire();

					endUnusedConnections();

					break;

				case BLUETOOTH_SOCKET:
					mBluetoothSocket = (GenericSocket) msg.obj;
					break;

				case WIFI_STATUS: {
					if (status == ConnectionStatus.CONNECTED.ordinal()) {
						mIP = (InfoPacket) msg.obj;
						if (mIP != null)
							InfoPacketHandler(mIP);
					} else if (status == ConnectionStatus.DISCONNECTED.ordinal()) {
						mWifiSocket = null;

						if (Send.pendingTransfer && mode == ConnectModes.WIFI)
							remoteCancelled();
					}

					break;
				}

				case WIFI_AP_STATUS: {
					if (status == ConnectionStatus.PEER_DETECTED.ordinal()) {
						// A peer on the access point means the plain Wi-Fi attempt is no longer
						// needed.
						if (wifi_connecting)
							stopWifi();
					}

					else if (status == ConnectionStatus.PEER_CONNECTED.ordinal()) {

						// Makes later Bluetooth discovery results be ignored.
						wifi_ap_connecting = true;

						if (mWifiApReceive != null) {
							mWifiApReceive.stop();
							mWifiApReceive = null;
						}
						String ipAddress = null;
						// The access point receiver always starts non-beam and with no sender
						// address.
						mWifiApReceive = new WifiReceive(mHandler, false, ipAddress, Send.WIFI_PORT,
								ConnectModes.WIFI_AP);
						mWifiApReceive.start();

					} else if (status == ConnectionStatus.CONNECTED.ordinal()) {
						mIP = (InfoPacket) msg.obj;
						if (mIP != null)
							InfoPacketHandler(mIP);
					}

					else if (status == ConnectionStatus.DISCONNECTED.ordinal()) {
						// Wi-Fi AP shares mWifiSocket with plain Wi-Fi, so this disconnect also
						// clears it.
						mWifiSocket = null;

						if (Send.pendingTransfer && mode == ConnectModes.WIFI_AP)
							remoteCancelled();

					}
					break;
				}

				case WIFI_SOCKET:
					mWifiSocket = (GenericSocket) msg.obj;
					break;

				case DELAY_TERMINATE:
					if (Send.mReceiveActivity != null) {
						// Cancels only if the activity still has no focus after the 500 ms delay
						// and discovery has not flagged an interrupt.
						if (!Send.mReceiveActivity.hasWindowFocus() && !BluetoothHelper.DiscoveryInterrupt) {
							cancel();
						}
					}
					break;

				// ******* Wifi Direct ********//

				case WIFI_DIRECT_SOCKET:
					mWifiDirectSocket = (GenericSocket) msg.obj;
					break;

				case WIFI_DIRECT_STATUS:

					if(status == ConnectionStatus.LISTENING.ordinal()){

					}

					else if(status == ConnectionStatus.PEER_DETECTED.ordinal()) {
						if (wifi_connecting)
							stopWifi();

						wifi_direct_connecting = true;

					}

					else if(status == ConnectionStatus.PEER_CONNECTED.ordinal()) {

						// Discovery is no longer needed once a Wi-Fi Direct peer is connected; the
						// receiver connects to the host address published by WifiDirectHelper.
						BluetoothHelper.stopDiscovery();

						String ipAddress = WifiDirectHelper.WIFI_DIRECT_HOST_ADDRESS;
						mWifiDirectReceive = new WifiReceive(mHandler, BEAM_MODE, ipAddress, Send.WIFI_PORT, ConnectModes.WIFI_DIRECT);
						mWifiDirectReceive.start();

					}

					else if (status == ConnectionStatus.CONNECTED.ordinal()) {
						wifi_direct_connected = true;

						mIP = (InfoPacket) msg.obj;
						if (mIP != null)
							InfoPacketHandler(mIP);
					}
					break;

				// ******* Wifi Select Mode ******//
				case P2P_WIFI_SCAN_TIMEOUT:
					// The peer-to-peer scan found nothing in time, so plain Wi-Fi is tried
					// instead.
					startWifi();
					break;
			}
		}
	}
}
