package nz.pelsavik.send.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

import nz.pelsavik.send.Send;

/* Helper class for creating Wifi AP
 * 
 * This class is designed to make creating/closing wifi AP less abstract.
 * All you need to do with this class is creating an instance and call the startAP and stopAP method.
 * You can also specify a listener to start your action after wifi AP has been successfully created
 * or unsuccessfully created in onApCreated() and onCreateError() methods.
 * 
 */
public class WifiApHelper extends BroadcastReceiver {

	public interface ApListener {

		public void onCreateError();

		public void onApCreated();

		public void onApCreating();

		public void onConnected();

	}
	private static final String TAG = "WifiApHelper";
	public static final String WIFI_AP_STATE_CHANGED_ACTION = "android.net.wifi.WIFI_AP_STATE_CHANGED";
	public static final String EXTRA_WIFI_AP_STATE = "wifi_state";

	/**
	 * Static, so every instance shares it and each saveConfig() overwrites it.
	 */
	private static WifiConfiguration oldWifiConfig; //used for saving old config to restore later
	private String _ssid, _apPassword;
	private boolean filterRegistered;
	private ApListener mListener;
	private static final WifiManager mWifiManager = (WifiManager) Send.getAppContext().getSystemService(Context.WIFI_SERVICE);

	/**
	 * Setup a new Wi-Fi network.
	 * Use getWifiApState to check if the AP has been created.
	 *
	 * @param listener optional ap listener which can be used to get the Ap state using onApCreated() and onCreateError()
	 * @param ssid user visible name
	 * @param password set password for wpa authentication. Pass an empty string for open authentication
	 */
	public void startAp(ApListener listener, String ssid, String password) {
		mListener = listener;
		_ssid = ssid;
		_apPassword = password;


		//disconnect from client AP if connected
		WifiHelper.getInstance().dissociate();

		//start listening to 'AP created' event
		registerFilter();

		//save old connection
		saveConfig();

		WifiConfiguration wifiConfig = setConfig(ssid, password);
		setWifiApEnabled(wifiConfig, true);
	}

	/**
	 * An empty password gives an open network; any other value gives WPA-PSK with that passphrase.
	 */
	public WifiConfiguration setConfig(String ssid, String password) {
		WifiConfiguration wifiConfig = new WifiConfiguration();
		wifiConfig.SSID = ssid;
		if("".equals(password)) {
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else{
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			wifiConfig.preSharedKey = password;
		}
		return wifiConfig;
	}

	/**
	 * Unregistering first keeps the disabling broadcasts from reaching the listener. The AP config
	 * saved by the last startAp is then restored.
	 */
	public void stopAp() {
		unregisterFilter();
		mListener = null;
		setWifiApEnabled(null, false);
		resetWifiApConfig();
	}
	
	private void registerFilter() {
		if (!filterRegistered) {
			filterRegistered = true;
			IntentFilter mIntentFilter = new IntentFilter(WIFI_AP_STATE_CHANGED_ACTION);
			Send.getAppContext().registerReceiver(this, mIntentFilter);
			
		}
	}
	
	private void unregisterFilter() {
		if (filterRegistered) {
			filterRegistered = false;
			Send.getAppContext().unregisterReceiver(this);
		}
	}

	public static void saveConfig() {
		oldWifiConfig = getWifiApConfiguration();
	}
	
	/**
	 * Closes/opens the AP.
	 *
	 * @param wifiConfig AP config.
	 * @param enabled Should the AP be enabled?
	 */
	private void setWifiApEnabled(WifiConfiguration wifiConfig, boolean enabled) {

		try {
			//make sure wifi is turned off when the AP is enabled
			if(enabled) {
				mWifiManager.setWifiEnabled(false);
			}

			Method method = mWifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
			method.invoke(mWifiManager, wifiConfig, enabled);
		} catch (Exception e) {
			Log.e(TAG, "", e);
			if(mListener != null) mListener.onCreateError();
		}
	}

	public enum WIFI_AP_STATE {
		WIFI_AP_STATE_DISABLING,
		WIFI_AP_STATE_DISABLED,
		WIFI_AP_STATE_ENABLING,
		WIFI_AP_STATE_ENABLED,
		WIFI_AP_STATE_FAILED
	}

	/**
	 * Gets the Wi-Fi AP state.
	 */
	public WIFI_AP_STATE getWifiApState() {
		
		// The reported integer is used directly as an index into WIFI_AP_STATE's constants. For
		// example, 13 becomes 3, which is WIFI_AP_STATE_ENABLED. A value outside 0–4 throws, is
		// caught, and is reported as FAILED.
		WIFI_AP_STATE ret;
		try {
			Method method = mWifiManager.getClass().getMethod("getWifiApState");
			
			int tmp = ((Integer)method.invoke(mWifiManager)).intValue();
			// Some devices report the state offset by 10
			if (tmp >= 10) {
				tmp -= 10;
			}

			ret = WIFI_AP_STATE.class.getEnumConstants()[tmp];	
		} catch (Exception e) {
			Log.e(this.getClass().toString(), "", e);
			ret = WIFI_AP_STATE.WIFI_AP_STATE_FAILED;
		}
		return ret;		
	}

	/**
	 * Return whether Wi-Fi AP is enabled or disabled.
	 * @return {@code true} if Wi-Fi AP is enabled
	 * @see #WIFI_AP_STATE
	 */
	public boolean isWifiApEnabled() {
		return getWifiApState() == WIFI_AP_STATE.WIFI_AP_STATE_ENABLED;
	}

	/**
	 * Gets the Wi-Fi AP configuration.
	 * @return {@link WifiConfiguration} The Wi-Fi configuration that is currently set for Wi-Fi AP, or null on failure
	 */
	public static WifiConfiguration getWifiApConfiguration() {
		try {
			Method method = mWifiManager.getClass().getMethod("getWifiApConfiguration");
			return (WifiConfiguration) method.invoke(mWifiManager);
		}
		catch (Exception e) {
			Log.e(TAG, "", e);
			return null;
		}
	}



	/**
	 * Sets the Wi-Fi AP Configuration.
	 * @return {@code true} if the operation succeeded, {@code false} otherwise
	 *
	 */
	public static boolean setWifiApConfiguration(WifiConfiguration wifiConfig) {
		try {
			Method method = mWifiManager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
			return ((Boolean) method.invoke(mWifiManager, wifiConfig)).booleanValue();
		}
		catch (Exception e) {
			Log.e(TAG, "", e);
			return false;
		}																		
	}

	/**
	 * Get a list of all the clients connected to the hotspot.
	 * @param onlyReachables {@code false} if the list should contain unreachable (probably disconnected) clients, {@code true} otherwise
	 * @return ArrayList of {@link ClientScanResult}
	 */
	public ArrayList<ClientScanResult> getClientList(boolean onlyReachables) {
		// Uses a default reachability timeout of 300 ms.
		return getClientList(onlyReachables, 300);
	}

	/**
	 * Get a list of all the clients connected to the hotspot.
	 * @param onlyReachables {@code false} if the list should contain unreachable (probably disconnected) clients, {@code true} otherwise
	 * @param reachableTimeout Reachable Timout in miliseconds
	 * @return ArrayList of {@link ClientScanResult}
	 */
	public ArrayList<ClientScanResult> getClientList(boolean onlyReachables, int reachableTimeout) {
		// Parses /proc/net/arp, whose columns are IP address, HW type, flags, HW address, mask and
		// device. Each matching entry blocks for up to reachableTimeout while its reachability is
		// probed, so the total time grows with the number of entries and the call belongs off the
		// UI thread.
		BufferedReader br = null;
		ArrayList<ClientScanResult> result = null;

		try {
			result = new ArrayList<ClientScanResult>();
			br = new BufferedReader(new FileReader("/proc/net/arp"));
			String line;
			while ((line = br.readLine()) != null) {
				String[] splitted = line.split(" +");

				if ((splitted != null) && (splitted.length >= 4)) {
					// Basic sanity check
					String mac = splitted[3];

					// The header row and incomplete entries fail this MAC pattern and are skipped.
					if (mac.matches("..:..:..:..:..:..")) {
						boolean isReachable = InetAddress.getByName(splitted[0]).isReachable(reachableTimeout);

						if (!onlyReachables || isReachable) {
							result.add(new ClientScanResult(splitted[0], splitted[3], splitted[5], isReachable));
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(this.getClass().toString(), e.getMessage());
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				Log.e(this.getClass().toString(), e.getMessage());
			}
		}

		return result;
	}

	public class ClientScanResult {
		private String IpAddr;
		private String HWAddr;
		private String Device;
		private boolean isReachable;

		public ClientScanResult(String ipAddr, String hWAddr, String device, boolean isReachable) {
			IpAddr = ipAddr;
			HWAddr = hWAddr;
			Device = device;
			setReachable(isReachable);
		}

		public String getIpAddr() {
			return IpAddr;
		}

		public void setIpAddr(String ipAddr) {
			IpAddr = ipAddr;
		}

		public String getHWAddr() {
			return HWAddr;
		}

		public void setHWAddr(String hWAddr) {
			HWAddr = hWAddr;
		}

		public String getDevice() {
			return Device;
		}

		public void setDevice(String device) {
			Device = device;
		}

		public void setReachable(boolean isReachable) {
			this.isReachable = isReachable;
		}

		public boolean isReachable() {
			return isReachable;
		}
	}

	private void resetWifiApConfig() {
		if (oldWifiConfig != null)
			setWifiApConfiguration(oldWifiConfig);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (WIFI_AP_STATE_CHANGED_ACTION.equals(action)) {

			// A missing extra is treated as FAILED.
			int state = intent.getIntExtra(EXTRA_WIFI_AP_STATE, WIFI_AP_STATE.WIFI_AP_STATE_FAILED.ordinal());

			// Some devices report the state offset by 10
            if (state >= 10) {
                state = state - 10;
            }

			Log.i(TAG, "Wifi ap state is " + state);

			// The listener is only called when one was passed to startAp; with a null listener,
			// state changes are just logged.
			if(state == WIFI_AP_STATE.WIFI_AP_STATE_ENABLED.ordinal() && mListener != null) {

                // Waits one second for the interface to get an IP address. This blocks the thread
                // that delivers the broadcast.
                try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				boolean apIPAddressDetected = checkIfApCreatedWithIPAddress();
				boolean apSsidAndPasswordChanged = checkIfApConfigIsSet();

				//if AP specified in intent is created and has the right SSID and password is set, execute onApCreated() in listener
                if(apIPAddressDetected && apSsidAndPasswordChanged) {
					mListener.onApCreated();
                } else {
                    //if ssid and password is not set, automatically create an error because this shouldn't happen..
                    mListener.onCreateError();
                }

			} else if (state == WIFI_AP_STATE.WIFI_AP_STATE_FAILED.ordinal() && mListener != null){
                mListener.onCreateError();
            } else if (state == WIFI_AP_STATE.WIFI_AP_STATE_ENABLING.ordinal() && mListener != null) {
                mListener.onApCreating();
            }

			
		}
	}

    /**
     * Compares against the SSID and password passed to the latest startAp; an open AP has no key,
     * and a config that cannot be read is not set.
     */
    private boolean checkIfApConfigIsSet() {
		WifiConfiguration config = getWifiApConfiguration();
        return config != null && config.SSID.equals(_ssid)
                && _apPassword.equals(config.preSharedKey == null ? "" : config.preSharedKey);
    }

	/**
	 * When hotspot is created, it can take a while for the device to be assigned an IP.
	 * This method checks if the current device has been assigned a non-loopback IP address.
	 *
	 * @return boolean Is the device assigned an IP address?
	 */
	private boolean checkIfApCreatedWithIPAddress() {

		InetAddress myAddr = null;
		try {
			for (Enumeration<NetworkInterface> networkInterface = NetworkInterface.getNetworkInterfaces(); networkInterface.hasMoreElements();) {

				NetworkInterface singleInterface = networkInterface.nextElement();

				for (Enumeration<InetAddress> IpAddresses = singleInterface.getInetAddresses(); IpAddresses.hasMoreElements();) {

					InetAddress inetAddress = IpAddresses.nextElement();

					String displayName = singleInterface.getDisplayName();

					if (!inetAddress.isLoopbackAddress() && (displayName.contains("wlan0") || displayName.contains("eth0") || displayName.contains("wl0.1") || inetAddress.isSiteLocalAddress())) {
						myAddr = inetAddress;
					}
				}
			}

			return myAddr != null;
		} catch (SocketException e) {
			Log.e(TAG, e.toString());
		}
		return false;
	}
}
