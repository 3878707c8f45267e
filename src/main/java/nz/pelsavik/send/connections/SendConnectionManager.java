/*
 * Runs the sending side of a transfer as an Android started service: it starts one or more
 * candidate connections (Bluetooth, Wi-Fi hotspot, Wi-Fi Direct, plain Wi-Fi), and their status
 * and socket messages arrive on one main-looper handler. That handler records which mode
 * connected, keeps the matching socket, and drives the SendActivity listeners with ready, timeout
 * and disconnect events. State is shared with the rest of the app through static fields on Send,
 * such as terminated, transferring and pendingTransfer, which most steps check before acting.
 * onStartCommand must run first because it creates the handler the connection objects report to.
 * The activity then calls sendInitialise and send, a SEND_INITIATE message stops the unused
 * connections and starts the file send, and terminate tears everything down and stops the service.
 */
package nz.pelsavik.send.connections;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import nz.pelsavik.send.InfoPacket;
import nz.pelsavik.send.Send;
import nz.pelsavik.send.activities.SendActivity;
import nz.pelsavik.send.databases.PairProvider;
import nz.pelsavik.send.helpers.BluetoothHelper;
import nz.pelsavik.send.helpers.BluetoothHelper.onEnabledListener;
import nz.pelsavik.send.helpers.Enums;
import nz.pelsavik.send.helpers.Enums.ConnectModes;
import nz.pelsavik.send.helpers.Enums.ConnectionHandler;
import nz.pelsavik.send.helpers.Enums.ConnectionStatus;
import nz.pelsavik.send.helpers.WakeLockHelper;
import nz.pelsavik.send.helpers.WifiDirectHelper;
import nz.pelsavik.send.helpers.WifiHelper;
import nz.pelsavik.send.helpers.WifiHelper.ReconnectAndGetIpListener;

public class SendConnectionManager extends Service {
	
	private final static String TAG = "SendConnectionManager"; // for debugging
	/**
	 * Milliseconds the Timer started by send() waits before posting TIME_OUT, so 30 seconds.
	 */
	private final static long TIMEOUT_LENGTH = 30000; // time before SEND times out
	/**
	 * Recreated on every onStartCommand; all connection objects and the Timer post to it, so it
	 * must exist before any of them start.
	 */
	private static Handler mHandler; // handles incoming messages from connect objects
	private Timer mTimer; // timeout timer
	/**
	 * TIME_OUT messages are ignored until this is set.
	 */
	private boolean files_selected; // true if the sendInitialise() function is called
	/**
	 * Makes InfoPacketHandler keep only the first packet from any connection.
	 */
	private boolean InfoPacketReceived; // true when an InfoPacket has been received. only receive one
	
	/**
	 * Replaced by the "btMAC" intent extra when present, or filled from the first InfoPacket if
	 * still null.
	 */
	public String RECEIVE_BT_ADDRESS = Send.BT_REMOTE_ADDRESS; // selected Bluetooth MAC Address
	public String SEND_NAME;
	public String RECEIVE_NAME, RECEIVE_DEVICE, RECEIVE_TYPE; // selected users name and device name
	private String RECEIVE_WIFI_MAC, RECEIVE_WIFI_ADDRESS;
	private boolean RECEIVE_WIFI_DIRECT;
	private int RECEIVE_WIFI_PORT; // port to use for Wi-Fi connections
	
	/**
	 * Set by onInitialised and reset to NULL on a Wi-Fi Direct disconnect; sendInitialise answers
	 * at once when it is not NULL.
	 */
	public Enums.ConnectModes initialised = Enums.ConnectModes.NULL; // the mode the send connection was initialised with
	public Enums.ConnectModes initialising = Enums.ConnectModes.NULL;
	/**
	 * Picks the socket in BestSocket and decides what endUnusedConnections stops; updateStatus
	 * drops non-timeout events while it is NULL.
	 */
	public Enums.ConnectModes connected = Enums.ConnectModes.NULL; // what method the devices are connected with
	private SendListener mSendListener; // listener to interact with listeners in SendActivity
	private InitialiseListener mInitialiseListener; // listener to interact with listeners in SendActivity
	
	// objects of different connect types
	private BluetoothSend mBluetoothSend;
	
	// Sockets of different connect types
	private GenericSocket mBluetoothSocket, mWifiSocket, mWifiDirectSocket;
	
	public NotificationCompat.Builder nBuilder;
	public NotificationManager nManager;
	
	// listener for initialising
	public interface InitialiseListener {
		public void initialising();
		public void initialised(ConnectModes type);
		public void enableBluetoothDiscoverable();
	}
	
	// listener for send status
	public interface SendListener {
		public void onReady();
		public void onTimeout();
		public void onConnecting(ConnectModes type);
		public void onDisconnected();
	}
	
	/**
	 * Result codes passed to updateNotification to choose its text and vibration.
	 */
	private final int SUCCESS = 0;
	private final int FAILED = 1;
	
	public boolean DIRECT_MODE; // launch send activity directly and send - used when receiving intent to send
	public boolean BEAM_MODE; // for use with Android Beam
	public static boolean transferring;
	
	/**
	 * Set when the Wi-Fi IP is published in the Bluetooth name or a discoverable request arrives,
	 * so a later sendInitialise can repeat the request.
	 */
	public boolean toEnableBluetoothDiscovery;
	
	private WifiApServer mWifiApServer;
	private WifiDirectServer mWifiDirectServer;
	/**
	 * mWifiSend is the plain Wi-Fi client with an empty address, mWifiDirectSend starts once Wi-Fi
	 * Direct listens, mWifiApSend targets the peer address reported by the hotspot.
	 */
	private WifiSend mWifiSend, mWifiDirectSend, mWifiApSend;
	
	@Override
	public void onCreate() {
		// Published so activities can reach the running manager; cleared again in terminate and
		// onDestroy.
		Send.mSendConnectionManager = this;
		IntentFilter intentFilter = new IntentFilter();
	    intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
	    intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		// The matching unregisterReceiver call is in terminate.
		registerReceiver(WifiHelper.getInstance(), intentFilter);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		// Whether to connect starting straight away
		
		BEAM_MODE = intent.getBooleanExtra("Beam Mode", false);
		
		// if there is information about the receive bluetooth device, store it
		if(intent.getStringExtra("btMAC")!=null){
			// Only when "btMAC" is present are the other remote extras read; otherwise earlier
			// values stay.
			RECEIVE_BT_ADDRESS = intent.getStringExtra("btMAC");
			RECEIVE_WIFI_MAC = intent.getStringExtra("wifiMAC");
			RECEIVE_WIFI_DIRECT = intent.getBooleanExtra("wifi_direct", false);
			RECEIVE_WIFI_ADDRESS = intent.getStringExtra("wifiIP");
			// Falls back to Send.WIFI_PORT when the extra is absent.
			RECEIVE_WIFI_PORT = intent.getIntExtra("wifiPort", Send.WIFI_PORT);
			// Global remote Wi-Fi details are overwritten only by a non-empty MAC, so a blank
			// extra keeps what Send already holds.
			if(RECEIVE_WIFI_MAC != null && !RECEIVE_WIFI_MAC.equals("")) {
				Send.WIFI_REMOTE_MAC_ADDRESS = RECEIVE_WIFI_MAC;
				Send.remote_wifi_direct_available = RECEIVE_WIFI_DIRECT;
			}
		}
		
		// DIRECT_MODE becomes true for ACTION_SEND with a MIME type or for ACTION_SEND_MULTIPLE,
		// and is left unchanged for any other action.
		final String action = intent.getAction();
	    final String type = intent.getType();

	    // within here on send mode
	    if (Intent.ACTION_SEND.equals(action) && type != null) {
	        // Handle single file being sent
	        DIRECT_MODE = true;
	    } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
	        // Handle multiple files being sent
	        DIRECT_MODE = true;
	    }
	    
		// Bound to the main looper so handleMessage can show Toasts, finish the activity and touch
		// shared state on the UI thread.
		mHandler = new SendHandler(Looper.getMainLooper());
		
		// Beam mode only goes foreground here; startBeamMode creates its Bluetooth connection with
		// a null address.
		if(BEAM_MODE){
			// make foreground service
			setForeground();
			
		} else{
			if(Send.BLUETOOTH_ENABLE) {
				initialiseBt(); // initiate and connect bluetooth
				// without Bluetooth initialiseBt has ended the session, so nothing more starts
				if(Send.terminated) return START_NOT_STICKY;
			}
		}
		
		// Saved before startSend changes Wi-Fi so terminate can restore it.
		WifiHelper.getInstance().saveWifiOrigState(); // save original wifi state to restore when done
		
		startSend();
		
		if(Send.isShareMode) // if already in send activity, sending has already been called so just start
			Send.mSendActivity.send();
		
		return START_NOT_STICKY;
	}
	
	/**
	 * terminate runs before the Toast, so the message appears after every connection is stopped.
	 */
	public void cancel() {
		terminate();
		
		// make toast
		Toast toast = Toast.makeText(getApplicationContext(), "Transfer cancelled", Toast.LENGTH_SHORT);
		toast.show();
		
	}
	
	/**
	 * updateNotification posts through nManager, which setForeground assigns; SEND_INITIATE calls
	 * setForeground before sending begins.
	 */
	public void sendComplete() {
		// make toast
		Toast toast = Toast.makeText(getApplicationContext(), "File Sent!", Toast.LENGTH_SHORT);
		toast.show();
		updateNotification(SUCCESS);
		terminate();
	}
	
	/**
	 * Waits 500 ms rather than cancelling at once; the DELAY_TERMINATE handler re-checks
	 * foreground, so an activity that resumes within that time keeps the session alive.
	 */
	public void sendActivityPaused() {
		if(!Send.transferring && !BEAM_MODE && !BluetoothHelper.DiscoveryInterrupt){
			mHandler.sendEmptyMessageDelayed(ConnectionHandler.DELAY_TERMINATE.ordinal(), 500);
		}
	}
	
	/**
	 * The Send.terminated guard makes repeat calls after teardown do nothing; the failure
	 * notification is shown only when the activity is not in the foreground.
	 */
	public synchronized void TransferStopped() {
		if(!Send.terminated) {
			// make toast
			Toast toast = Toast.makeText(Send.getAppContext().getApplicationContext(), "Transfer Aborted", Toast.LENGTH_SHORT);
			toast.show();
			if(!Send.mSendActivity.foreground) updateNotification(FAILED);
			terminate();
		}
	}
	
	public void remoteCancelled() {
		if(!Send.terminated) {
			// make toast
			String text = RECEIVE_NAME + " cancelled the transfer";
			Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
			toast.show();
			terminate();
		}
	}

	/**
	 * Returns no binder, so the service can only be started, not bound.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onDestroy() {
		Send.mSendConnectionManager = null;
		super.onDestroy();
	}
	
	/**
	 * Wi-Fi Direct is tried only on ICS or later with it enabled, and plain Wi-Fi only if already
	 * connected to a network.
	 */
	public void startBeamMode() {
		mBluetoothSend = new BluetoothSend(null, mHandler, BEAM_MODE);
		mBluetoothSend.start();
		if(Send.API >= Send.ICS && WifiDirectHelper.isEnabled) startWifiDirect();
		if(WifiHelper.getInstance().isConnected()) startWifi();
	}
	
	/**
	 * When bluetoothStatus() is false, terminate sets Send.terminated, which onStartCommand checks
	 * to return early.
	 */
	public void initialiseBt() {
		// make new BluetoothConnect object with handler
		mBluetoothSend = new BluetoothSend(RECEIVE_BT_ADDRESS, mHandler, BEAM_MODE);
		if(mBluetoothSend.bluetoothStatus()) {
			mBluetoothSend.start();
		} else {
			terminate();
		}
	}
	
	/**
	 * Only one mode starts here, in priority hotspot, Wi-Fi Direct, Wi-Fi; the NOT_AVAILABLE
	 * handler cases fall back hotspot to Wi-Fi Direct and Wi-Fi Direct to plain Wi-Fi.
	 */
	private void startSend() {
		if(Send.WIFI_AP_ENABLE) startWifiAp();
		else if(Send.WIFI_DIRECT_ENABLE) startWifiDirect();
		else if(Send.WIFI_ENABLE) startWifi();
	}
	
	/**
	 * Results arrive as WIFI_AP_STATUS messages on mHandler.
	 */
	private void startWifiAp() {
		Log.i(TAG, "Starting wifi ap");
		mWifiApServer = new WifiApServer(mHandler);
		mWifiApServer.startAp();
	}
	
	/**
	 * Wi-Fi must be enabled first; onTimeout is empty, so if enabling times out no Wi-Fi Direct
	 * server starts.
	 */
	private void startWifiDirect() {
		if(Send.API >= Send.ICS){
			WifiHelper.getInstance().enableWifiWithListener(new WifiHelper.WifiEnabledListener() {
				
				@Override
				public void onTimeout() {
					
				}
				
				@Override
				public void onEnabled() {
					// Read again when the callback fires, so the hotspot fallback only reaches
					// Wi-Fi Direct when this flag is set.
					if(Send.WIFI_DIRECT_ENABLE){
						Log.i(TAG, "Starting wifi direct");
						mWifiDirectServer = new WifiDirectServer(mHandler);
						mWifiDirectServer.startWifiDirect();
					}
				}
			});
			
		}else{
			Log.i(TAG, "Wifi direct not supported in this version of Android API: " + Send.API);
		}
	}
	
	/**
	 * Reconnects Wi-Fi, publishes the obtained IP to the peer through the Bluetooth device name,
	 * then starts a Wi-Fi client.
	 */
	public void startWifi(){
		Log.i(TAG, "Starting wifi");
		Boolean success = WifiHelper.getInstance().reconnectWifiAndGetIp(new ReconnectAndGetIpListener(){

			@Override
			public void onError(String Error) {
				
			}
			
			@Override
			public void onConnected(String ip) {
				
				// send ip address to other phone over bluetooth
				final String bluetoothName = "Sender IP:|" + ip;
				BluetoothHelper.enableWithRecord(Send.getAppContext(), new onEnabledListener(){
					@Override
					public void onEnabled() {
						BluetoothHelper.changeBluetoothName(bluetoothName);
						toEnableBluetoothDiscovery = true;
					}
				});
			
				/*
				 * Set up a connection
				 */
				if(mWifiSend==null){
					mWifiSend = new WifiSend("", RECEIVE_WIFI_PORT, mHandler, BEAM_MODE, ConnectModes.WIFI);
					mWifiSend.start();
				}
			}
			
		});
		
		// Device has no WiFi
		if(!success){
			Send.mSendActivity.showNoP2PDialog();
		}
	}
	
	/**
	 * Called when hotspot or Wi-Fi Direct takes over, so the plain Wi-Fi client stops competing.
	 */
	private void stopWifi(){
		if(mWifiSend!=null){
			Log.i(TAG, "Stopping wifi");
			mWifiSend.stop();
			mWifiSend = null;
		}
	}
	
	/**
	 * If nothing is initialised yet the listener is kept so onInitialised can report later;
	 * otherwise it is told at once and dropped.
	 */
	public void sendInitialise(InitialiseListener listener) {
		// SendActivity calls this to start the receive connection and SEND discovery
		files_selected = true;
		mInitialiseListener = listener;
		
		if(initialised == ConnectModes.NULL) {
			mInitialiseListener.initialising();
		} else { // if SEND already initialised, then let caller know
			mInitialiseListener.initialised(initialised);
			mInitialiseListener = null;
			// The discoverable request is repeated only while no mode is connected.
			if(toEnableBluetoothDiscovery && connected == ConnectModes.NULL)
				listener.enableBluetoothDiscoverable();
		}
	}
	
	/**
	 * A non-null BestSocket implies connected is set, so updateStatus passes its guard and reports
	 * ready at once; otherwise the 30 second Timer decides a timeout.
	 */
	public void send(SendListener listener) {
		// called once all files are selected
		
		mSendListener = listener;
		
		// if connected then update connected status
		if(BestSocket() != null) {
			updateStatus(ConnectionStatus.CONNECTED);
		} else { // if not, then start waiting 
			mTimer = new Timer(TIMEOUT_LENGTH);
			mTimer.start();
		}
	}
	
	/**
	 * The listener is not cleared here, so every mode that initialises is reported while no
	 * transfer is pending, running or terminated.
	 */
	private void onInitialised(ConnectModes mode) {
		// used when a connection has been initialised
		Log.i(TAG, "Initialised: " + mode.toString());
		initialised = mode;
		
		if(mInitialiseListener != null && !Send.pendingTransfer && !Send.transferring && !Send.terminated)
			mInitialiseListener.initialised(initialised);
	}
	
	/**
	 * The flag is kept even with no listener, so a later sendInitialise can make the request.
	 */
	private void requestBluetoothDiscoverable() {
		toEnableBluetoothDiscovery = true;
		if(mInitialiseListener != null)
			mInitialiseListener.enableBluetoothDiscoverable();
	}
	
	private void updateStatus(ConnectionStatus status) {
		// used when a socket connects/disconnects
		Log.v(TAG, "Send status updated to: " + status.toString());
		
		// only acts once send() has set a listener, a connect mode is chosen (a timeout needs none),
		// and no transfer is pending, running or terminated; CONNECTING and other statuses only get
		// logged
		if(mSendListener != null && (connected != ConnectModes.NULL || status == ConnectionStatus.TIMEOUT)
				&& !Send.pendingTransfer && !Send.transferring && !Send.terminated) {
			// Chosen from connected, so it is the socket of the mode that last reported CONNECTED.
			GenericSocket socket = BestSocket();
			switch(status) {
				case CONNECTED:
					// when socket connected and status updated, connect to socket output stream - send object
					if(!Send.transferring) {
						// Sends the file list over the chosen socket before onReady lets the
						// activity continue.
						Send.mSendFileManager.sendFileList(socket);
						mSendListener.onReady();
					}
					break;
				case TIMEOUT:
					if(!Send.pendingTransfer & !Send.transferring) mSendListener.onTimeout();
					break;
				case DISCONNECTED:
					mSendListener.onDisconnected();
					break;
			}
		}
	}
	
	/**
	 * Stops every connection and server, finishes the activity, clears the shared Send references
	 * and restores Wi-Fi and Bluetooth state before stopping the service.
	 */
	private void terminate() {
		// terminate connect object and launch pad
		
		WakeLockHelper.getWakeLock(SendConnectionManager.this).release();
		
		Log.v(TAG, "Terminating send connecting manager");
		// Set early so guards in TransferStopped, remoteCancelled and updateStatus ignore events
		// raised while connections shut down.
		Send.terminated = true;
		
		if(mBluetoothSend != null) {
			mBluetoothSend.stop();
			mBluetoothSend = null;
		}
		if(mWifiSend != null) {
			mWifiSend.stop();
			mWifiSend = null;
		}
		if(mWifiDirectServer != null) {
			mWifiDirectServer.stop();
			mWifiDirectServer = null;
		}
		if(mWifiDirectSend != null) {
			mWifiDirectSend.stop();
			mWifiDirectSend = null;
		}
		if(mWifiApSend != null) {
			mWifiApSend.stop();
			mWifiApSend = null;
		}
		if(mWifiApServer != null){
			mWifiApServer.stopAp();
			mWifiApServer = null;
		}
		if(Send.mSendActivity != null) {
			Send.mSendActivity.finish();
			Send.mSendActivity = null;
		}
		
		this.unregisterReceiver(WifiHelper.getInstance());
		
		// Interrupting a sleeping Timer makes it exit without posting TIME_OUT.
		if(mTimer != null && mTimer.isAlive())
			mTimer.interrupt();
		Send.transferring = false;
		Send.mSocket = null;
		Send.mSendConnectionManager = null;
		Send.mLaunchPad = null;
		Send.mSendFileManager = null;
		
		WifiHelper.getInstance().restoreWifiOrigState();
		
		BluetoothHelper.cleanUp();
		
		Send.terminated = true;
		// Drops queued messages such as a pending DELAY_TERMINATE so nothing runs against the
		// torn-down state; stopSelf then leads to onDestroy.
		mHandler.removeCallbacksAndMessages(null);
		stopSelf();
	}
	
	public GenericSocket BestSocket() {
		GenericSocket bestSocket = null;
		
		// WIFI and WIFI_AP share mWifiSocket; NULL or any other mode gives null
		switch(connected){
		case WIFI_DIRECT:
			bestSocket = mWifiDirectSocket;
			break;
		case WIFI:
			bestSocket = mWifiSocket;
			break;
		case WIFI_AP:
			bestSocket = mWifiSocket;
			break;
		case BLUETOOTH:
			bestSocket = mBluetoothSocket;
			break;
		}
		
		return bestSocket;
	}
	
	/**
	 * Stops the connections that lost once a mode is chosen; NULL stops nothing, and mWifiApServer
	 * and mWifiDirectSend are left for terminate in every case.
	 */
	private void endUnusedConnections() {
		switch(connected){
		case BLUETOOTH:
			if(mWifiDirectServer != null) {
				mWifiDirectServer.stop();
				mWifiDirectServer = null;
			}
			if(mWifiSend != null) {
				mWifiSend.stop();
				mWifiSend = null;
			}
			if(mWifiApSend != null) {
				mWifiApSend.stop();
				mWifiApSend = null;
			}
			break;
		case WIFI_DIRECT:
			if(mBluetoothSend != null) {
				mBluetoothSend.stop();
				mBluetoothSend = null;
			}
			if(mWifiSend != null) {
				mWifiSend.stop();
				mWifiSend = null;
			}
			if(mWifiApSend != null) {
				mWifiApSend.stop();
				mWifiApSend = null;
			}
			break;
		case WIFI: 
			if(mBluetoothSend != null) {
				mBluetoothSend.stop();
				mBluetoothSend = null;
			}
			if(mWifiDirectServer != null) {
				mWifiDirectServer.stop();
				mWifiDirectServer = null;
			}
			if(mWifiApSend != null) {
				mWifiApSend.stop();
				mWifiApSend = null;
			}
			break;
		case WIFI_AP:
			if(mBluetoothSend != null) {
				mBluetoothSend.stop();
				mBluetoothSend = null;
			}
			if(mWifiDirectServer != null) {
				mWifiDirectServer.stop();
				mWifiDirectServer = null;
			}
			if(mWifiSend != null) {
				mWifiSend.stop();
				mWifiSend = null;
			}
			break;
		}
	}
	
	/**
	 * Bluetooth address and Wi-Fi MAC from the intent win when already set; name, device, Wi-Fi
	 * Direct flag, address and port always come from the packet, and the type is fixed to
	 * "android".
	 */
	private void InfoPacketHandler(InfoPacket mIP) {
		if(!InfoPacketReceived) {
			InfoPacketReceived = true;
			if(RECEIVE_BT_ADDRESS == null) RECEIVE_BT_ADDRESS = mIP.bt_address;
			RECEIVE_NAME = mIP.nick_name;
			Send.RECEIVE_NAME = RECEIVE_NAME;
			RECEIVE_DEVICE = mIP.device;
			RECEIVE_TYPE = "android";
			if(RECEIVE_WIFI_MAC == null) RECEIVE_WIFI_MAC = mIP.wifi_mac;
			RECEIVE_WIFI_DIRECT = mIP.wifi_direct;
			RECEIVE_WIFI_ADDRESS = mIP.wifi_address;
			RECEIVE_WIFI_PORT = mIP.wifi_port;
			updateDatabase();
		}
	}
	
	/**
	 * Inserts a row only when a non-empty Bluetooth address and a name are known; the Wi-Fi Direct
	 * flag is stored as 1 or 0.
	 */
	private void updateDatabase() {
		if(RECEIVE_BT_ADDRESS != null && !RECEIVE_BT_ADDRESS.equals("") && RECEIVE_NAME != null) {
			ContentResolver cr = getContentResolver();
			Uri uri = PairProvider.CONTENT_URI;
			
			ContentValues cv = new ContentValues();
			
			cv.put("Bluetooth_MAC", RECEIVE_BT_ADDRESS);
			cv.put("Device_Name", RECEIVE_DEVICE);
			cv.put("Name", RECEIVE_NAME);
			cv.put("Device_Type", RECEIVE_TYPE);
			cv.put("Wifi_MAC", RECEIVE_WIFI_MAC);
			cv.put("Wifi_Direct", (RECEIVE_WIFI_DIRECT) ? 1 : 0);
			
			cr.insert(uri, cv);
		}
	}
	
	/**
	 * Uses notification id 1, the same id updateNotification posts with, so the result replaces
	 * this ongoing notice; tapping it opens SendActivity.
	 */
	public void setForeground() {
		nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		Intent notificationIntent = new Intent(getApplicationContext(), SendActivity.class);
		PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0, 
		    notificationIntent, Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		
		String content;
		if(BEAM_MODE) content = "Sending file...";
		else content = "Sending file to " + RECEIVE_NAME;

		nBuilder = new NotificationCompat.Builder(this);
		Notification n = nBuilder
			.setContentTitle(content)
		    .setSmallIcon(android.R.drawable.stat_sys_upload)
		    .setOngoing(true)
		    .setContentIntent(intent)
		    .setTicker(content)
		    .getNotification();
		
		startForeground(1, n);
	}
	
	/**
	 * stopForeground(true) removes the ongoing notice before a dismissable one is posted; any
	 * result other than SUCCESS or FAILED gives an empty title.
	 */
	public void updateNotification(int result) {
		stopForeground(true);
		String content = "";
		NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(this);
		nBuilder.setAutoCancel(true)
				.setOngoing(false)
			    .setSmallIcon(android.R.drawable.stat_sys_upload_done);
		PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0);
		nBuilder.setContentIntent(intent);
		switch(result) {
		case SUCCESS:
			content = "Transfer completed!";
			// Pattern {0,500} vibrates once for 500 ms with no delay; the failure pattern
			// {0,500,500,500} gives two 500 ms pulses 500 ms apart.
			nBuilder.setVibrate(new long[]{0,500});
			break;
		case FAILED:
			content = "Transfer failed";
			nBuilder.setVibrate(new long[]{0,500, 500, 500});
			break;
		}
		
		nBuilder.setTicker(content);
		nBuilder.setContentTitle(content);
		
		Notification n = nBuilder.getNotification();
		nManager.notify(1, n);
	}
	
	@SuppressLint("HandlerLeak")
	private final class SendHandler extends Handler{
		public SendHandler(Looper mainLooper) {
			super(mainLooper);
		}

		@Override
	    public void handleMessage(Message msg) {
			// Senders must use ConnectionHandler ordinals; any other value is outside the values()
			// array.
			ConnectionHandler id = ConnectionHandler.values()[msg.what];
			InfoPacket info = null;
			
			// an integer to use in case statements later 
			int status = msg.arg1;
			
			switch(id){
				case DELAY_TERMINATE:
					// Re-checked because the activity may have come back to the foreground during
					// the 500 ms delay.
					if(Send.mSendActivity != null && !Send.mSendActivity.foreground && !BluetoothHelper.DiscoveryInterrupt)
						cancel();
					break;
				case TERMINATE:
					transferring = false;
					terminate();
					break;
				
				case TIME_OUT: // if initialising has timed out
					// if waiting, then stop waiting
					if(files_selected && !Send.pendingTransfer && !Send.transferring) {
						updateStatus(ConnectionStatus.TIMEOUT);
					}
					break;
					
				case BLUETOOTH_SOCKET:
					// Sockets are only stored here; which one is used depends on connected.
					mBluetoothSocket = (GenericSocket) msg.obj;
					break;
					
				case BLUETOOTH_STATUS:
					break;
	
				case WIFI_DIRECT_SOCKET:
					mWifiDirectSocket = (GenericSocket) msg.obj;
					break;
					
				case WIFI_DIRECT_STATUS:
					/*
					 * if received disconnected before being started -receiver has wifi off
					 * if received disconnected after both bluetooth socket and InfoPacket, pending transfer but rejected. 
					 */
					if(status == ConnectionStatus.LISTENING.ordinal()) {
						onInitialised(ConnectModes.WIFI_DIRECT);
						stopWifi();
						mWifiDirectSend = new WifiSend("", RECEIVE_WIFI_PORT, 
								mHandler, BEAM_MODE, ConnectModes.WIFI_DIRECT);
						mWifiDirectSend.start();
						updateStatus(ConnectionStatus.CONNECTING);
					} else if(status == ConnectionStatus.CONNECTED.ordinal()) {
						// Set before updateStatus, whose guard and BestSocket both read it.
						connected = ConnectModes.WIFI_DIRECT;
						info = (InfoPacket) msg.obj;
						if(info != null) InfoPacketHandler(info);
						updateStatus(ConnectionStatus.CONNECTED);
					} else if(status == ConnectionStatus.DISCONNECTED.ordinal()) { // transfer stopped or wifi off
						// Checked before connected is reset because remoteCancelled depends on it,
						// and updateStatus runs before the reset so its guard still passes.
						if(Send.pendingTransfer && connected == ConnectModes.WIFI_DIRECT) remoteCancelled();
						initialised = ConnectModes.NULL;
						mWifiDirectSocket = null;
						updateStatus(ConnectionStatus.DISCONNECTED);
						connected = ConnectModes.NULL;
					} else if(status == ConnectionStatus.NOT_AVAILABLE.ordinal()){
						Log.i(TAG, "Wifi direct not available, trying wifi");
						startWifi();
					}
					break;
					
				case WIFI_STATUS:
					if(status == ConnectionStatus.CONNECTED.ordinal()){
						connected = ConnectModes.WIFI;
						info = (InfoPacket) msg.obj;
						if(info != null) InfoPacketHandler(info);
						updateStatus(ConnectionStatus.CONNECTED);
					} else if(status == ConnectionStatus.DISCONNECTED.ordinal()){
						mWifiSocket = null;
						updateStatus(ConnectionStatus.DISCONNECTED);
						if(Send.pendingTransfer && connected == ConnectModes.WIFI) remoteCancelled();
					} else if(status == ConnectionStatus.CONNECTING.ordinal()){
						// Plain Wi-Fi counts as initialised once its client reports CONNECTING.
						onInitialised(ConnectModes.WIFI);
					}
					break;
					
				case WIFI_SOCKET:
					mWifiSocket = (GenericSocket) msg.obj;
					break;
					
				case WIFI_AP_STATUS:
					// The hotspot is up, so the plain Wi-Fi client stops and the hotspot is
					// reported as initialised.
					if(status == ConnectionStatus.LISTENING.ordinal()){
						stopWifi();
						onInitialised(ConnectModes.WIFI_AP);
						updateStatus(ConnectionStatus.CONNECTING);
					} else if(status == ConnectionStatus.CONNECTED.ordinal()) {
						connected = ConnectModes.WIFI_AP;
						info = (InfoPacket) msg.obj;
						if(info != null) InfoPacketHandler(info);
						updateStatus(ConnectionStatus.CONNECTED);
					} else if(status == ConnectionStatus.PEER_CONNECTED.ordinal()) {
						// For PEER_CONNECTED, obj carries the peer address the hotspot client
						// connects to.
						RECEIVE_WIFI_ADDRESS = (String) msg.obj;
						stopWifi();
						mWifiApSend = new WifiSend(RECEIVE_WIFI_ADDRESS, RECEIVE_WIFI_PORT, mHandler, BEAM_MODE, ConnectModes.WIFI_AP);
						mWifiApSend.start();
					} else if(status == ConnectionStatus.DISCONNECTED.ordinal()) { // transfer stopped or wifi off
						if(Send.pendingTransfer && connected == ConnectModes.WIFI_AP) remoteCancelled();
						mWifiSocket = null;
						updateStatus(ConnectionStatus.DISCONNECTED);
						connected = ConnectModes.NULL;
					} else if(status == ConnectionStatus.NOT_AVAILABLE.ordinal()){
						Log.i(TAG, "Wifi AP not available, trying wifi direct");
						startWifiDirect();
					}
					break;
					
				case SEND_INITIATE:
					// Order matters: losing connections stop first, Send.transferring then
					// silences updateStatus and onInitialised, and the wake lock and foreground
					// notice cover the send.
					if(!Send.cancel) {
						endUnusedConnections();
						Send.transferring = true;
						WakeLockHelper.getWakeLock(SendConnectionManager.this).acquire();
						setForeground();
						Send.mSendFileManager.send();
					}
					break;
					
				case REQUEST_BLUETOOTH_DISCOVERABLE:
					requestBluetoothDiscoverable();
					break;
			}
		}
	}
	
	/**
	 * Thread that sleeps LENGTH ms and then posts TIME_OUT with arg1 -1, e.g. send() at 0 s posts
	 * at 30 s unless terminate interrupts the sleep first, which ends the thread through
	 * InterruptedException.
	 */
	private class Timer extends Thread{
		// timer to wait for receive to accept
		
		final long LENGTH;
		
		public Timer(long length){
			LENGTH = length;
		}
		@Override
		public void run(){
			try {
			   sleep(LENGTH);
			   
			   // isInterrupted() can only be true here if the interrupt came after sleep returned;
			   // pendingTransfer still lets the message through, and the TIME_OUT handler then
			   // ignores it.
			   if (!isInterrupted() || Send.pendingTransfer) {
				   Message msgObj = mHandler.obtainMessage(ConnectionHandler.TIME_OUT.ordinal(), -1, -1, null);
				   mHandler.sendMessage(msgObj);
			   }
			}
			catch (InterruptedException e) {
			   // interrupted
			}
		}
	}
	

}
