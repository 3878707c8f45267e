/*
 * Keeps one shared set of Android Wi-Fi and connectivity handles and uses them to take the phone
 * to another network and back again. saveWifiOrigState records whether Wi-Fi was on, which network
 * was in use and its IP. connectToWifiNetwork or tryConnectWithExistingConfig then joins a network
 * by SSID, and restoreWifiOrigState or reconnectWifiAndGetIp undoes the switch. Waits run on
 * background threads that poll or sleep, or in receivers registered at runtime, and their results
 * go to the listener interfaces. As a receiver itself, it disconnects again while toDissociate is
 * set and forwards network and Wi-Fi state events to the listeners when they are set.
 */
package nz.pelsavik.send.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;
import android.util.Patterns;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import nz.pelsavik.send.Send;

public class WifiHelper extends BroadcastReceiver {

    /**
     * Called from onReceive for WIFI_STATE_CHANGED_ACTION, always with Enabled, so the real state
     * has to be read from the intent.
     */
    public interface WifiStateChangeListener {
        void onWifiStateChanged(Enums.WifiState state, Intent intent);
    }

    /**
     * Called from onReceive only when the network state is CONNECTED, always with Connected.
     */
    public interface NetworkStateChangeListener {
        void onNetworkStateChanged(Enums.WifiState state, Intent intent);
    }

    public interface ReconnectAndGetIpListener {
        void onConnected(String ip);
        void onError(String error);
    }

    /**
     * Both callbacks run on the background thread started by monitorReenable, not on the thread
     * that asked for them.
     */
    public interface WifiEnabledListener {
        void onEnabled();
        void onTimeout();
    }

    private static final String TAG = "WifiHelper";
    /**
     * Built when the class is initialised, and the constructor calls Send.getAppContext(), so that
     * context must already be usable when the class is first touched.
     */
    private static WifiHelper instance = new WifiHelper();
    /**
     * Bounds the polling loop in monitorReenable with <=, so counts 0 to 10 give up to 11
     * one-second sleeps before the timeout.
     */
    private final int WIFI_ENABLE_TIMEOUT = 10;  // Timeout in seconds for reenabling wifi
    private WifiStateChangeListener mWifiStateChangeListener;
    private NetworkStateChangeListener mNetworkStateChangeListener;
    private static ConnectivityManager connManager;
    private static WifiManager wifiManager;
    /**
     * Set by saveWifiOrigState and compared in restoreWifiOrigState to decide whether Wi-Fi must
     * be turned back on or off.
     */
    private boolean origEnabled;
    /**
     * A null value makes reconnectWifiAndGetIp report that there is nothing to reconnect to.
     */
    private String origIp;
    /**
     * While true, onReceive drops every new Wi-Fi connection as soon as it is reported.
     */
    private boolean toDissociate;
    /**
     * Guards against a second onConnected call when more connected broadcasts arrive before the
     * receiver is unregistered.
     */
    private boolean _isNetworkReconnected = false;
    /**
     * -1 means no network was saved, and then restorePreviousSavedNetwork does nothing.
     */
    private int prevNetId = -1;
    private int newNetId = -1;
    /**
     * When true, restoreWifiOrigState only disables newNetId and keeps its saved configuration.
     */
    private boolean newNetisWifiDirect;

    private WifiHelper() {
        Context context = Send.getAppContext();
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static WifiHelper getInstance() {
        return instance;
    }

    private boolean isEnabledwithRecord(boolean record) {
        boolean b = wifiManager.isWifiEnabled();
        if (record) origEnabled = b;
        return b;
    }

    /**
     * origIp is only overwritten when Wi-Fi is on and connected; otherwise it keeps the value it
     * had before.
     */
    public void saveWifiOrigState() {
        origEnabled = isEnabledwithRecord(true);
        if (origEnabled && isConnected()) {
            saveConnectedNetwork();
            origIp = getIP();
        }
    }

    public boolean isConnected() {
        boolean b = false;
        if (connManager != null) {
            NetworkInfo net = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            b = net.isConnected();
        }
        return b;
    }

    public String getIP() {
        String ip = null;
        if (wifiManager != null) {
            final int IP = wifiManager.getConnectionInfo().getIpAddress();
            ip = Formatter.formatIpAddress(IP);
        }
        return ip;
    }

    /**
     * Polls up to 5 times, 100 ms apart, so it can block for about half a second, and returns ""
     * if no address appears.
     */
    public String getMac() {
        String address = "";
        if (wifiManager != null) {
            for (int i = 0; i < 5; i++) {
                String tmp = wifiManager.getConnectionInfo().getMacAddress();
                if (tmp != null && !tmp.equals("")) {
                    address = tmp;
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignore) {}
            }
        }
        return address;
    }

    private void saveConnectedNetwork() {
        prevNetId = wifiManager.getConnectionInfo().getNetworkId();
    }

    /**
     * Passing true to enableNetwork disables the other configured networks, so the device moves
     * off any network it joined in between.
     */
    public void restorePreviousSavedNetwork() {
        if (prevNetId != -1) {
            // Reassociate in case intermediatary connections are currently on
            toDissociate = false;

            Log.i(TAG, "Connecting to " + prevNetId);
            wifiManager.enableNetwork(prevNetId, true);
            wifiManager.reconnect();
        }
    }

    /**
     * The receiver is registered before the reconnect is started so that the connected broadcast
     * cannot arrive before anyone is listening for it.
     */
    public void enableNetworkWithListener(final ReconnectAndGetIpListener listener) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action) && wifiManager != null) {
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (networkInfo.isConnected()) {
                        String ipAddress = getIP();
                        if (ipAddress != null && !ipAddress.equals("") && !ipAddress.equals("0.0.0.0") && !_isNetworkReconnected) {
                            _isNetworkReconnected = true;
                            Log.i(TAG, "Wifi reconnected with IP: " + ipAddress);
                            listener.onConnected(ipAddress);
                            // Find a better way to remove intent receiver
                            Send.getAppContext().unregisterReceiver(this);
                        }
                    }
                }
            }
        };
        Send.getAppContext().registerReceiver(r, filter);
        this.restorePreviousSavedNetwork();
    }


    /**
     * The flag makes onReceive disconnect again if the system reconnects on its own; reassociate
     * clears it.
     */
    public void dissociate() {
        toDissociate = true;
        if (wifiManager != null) wifiManager.disconnect();
    }

    /**
     * The scan is started first so that connect, run 5 seconds later on its own thread, can use
     * fresh scan results.
     */
    public void reassociate() {
        toDissociate = false;
        if (wifiManager != null) {
            wifiManager.startScan();
            wifiManager.reconnect();

            Thread connThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try {
                        Thread.sleep(5 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (wifiManager != null) connect();
                }
            });

            connThread.start();
        }
    }

    public void startScan() {
        wifiManager.startScan();
    }

    /**
     * Saved SSIDs are stored in quotes, so "Home" is compared as "\"Home\"". A true result means a
     * matching configuration was enabled, not that the connection has already been made.
     */
    public boolean tryConnectWithExistingConfig(String ssid) {
        boolean connected = false;
        newNetisWifiDirect = true;  //Temporarily tag as Wifi Direct in case connection times out
                                    //This will prevent deletion of the config

        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        for( WifiConfiguration i : list ) {
            if(i.SSID != null && i.SSID.equals("\"" + ssid + "\"")) {
                wifiManager.enableNetwork(i.networkId, true);
                newNetId = i.networkId;
                Log.i(TAG, "Connecting to " + newNetId);
                connected = true;
                break;
            }
        }
        return connected;
    }

    /**
     * Removes newNetId without checking newNetisWifiDirect, unlike restoreWifiOrigState.
     */
    public void removeUselessWifiDirectConfig() {
        if (newNetId != -1) {
            Log.i(TAG, "Removing useless wifi direct network id: " + newNetId);
            wifiManager.removeNetwork(newNetId);
        }
    }

    public List<ScanResult> getScanResults() {
        return wifiManager.getScanResults();
    }

    /**
     * Checks once a second on a new thread; the check after the loop decides the callback, so
     * Wi-Fi coming on during the last sleep still counts as enabled.
     */
    public void monitorReenable(final WifiEnabledListener mListener) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                int repeatCount = 0;
                while (!isEnabledwithRecord(false) && repeatCount <= WIFI_ENABLE_TIMEOUT) {
                    repeatCount++;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (isEnabledwithRecord(false)) {
                    Log.i(TAG, "Wifi enabled");
                    mListener.onEnabled();
                } else {
                    Log.i(TAG, "Wifi enabled timed out");
                    mListener.onTimeout();
                }
            }
        });

        thread.start();
    }

    /**
     * Disables the wifi and re-enables it a second later,
     * notifying the listener once it is enabled or timed out.
     */
    public void restartWifi(final WifiEnabledListener listener) {
        Log.i(TAG, "Restarting Wifi");
        wifiManager.setWifiEnabled(false);
        final Timer timer = new Timer();
        // Re-enabling waits 1000 ms after the disable call; the timer's thread ends with it.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                enableWifiWithListener(listener);
            }
        }, 1000);
    }

    /**
     * Only the enable request is made here; the listener hears the outcome from the monitoring
     * thread up to about 11 seconds later.
     */
    public void enableWifiWithListener(final WifiEnabledListener listener) {
        Log.i(TAG, "Enabling wifi with listener");
        wifiManager.setWifiEnabled(true);
        monitorReenable(listener);
    }

    /**
     * Returns null when Wi-Fi is not connected; the SSID is returned as WifiInfo gives it, without
     * removing any quotes.
     */
    public String getConnectedSSID() {
        String SSID = null;
        ConnectivityManager cm = (ConnectivityManager) Send.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (info.isConnected()) {
            final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null && !connectionInfo.getSSID().equals("")) SSID = connectionInfo.getSSID();
        }
        return SSID;
    }

    // Connects to the configured network matching the first scan result
    private void connect() {
        if (wifiManager != null) {
            List<ScanResult> results = wifiManager.getScanResults();
            if (results != null) {
                for(ScanResult result: results) {
                    String s = result.SSID;

                    List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
                    for (WifiConfiguration i : list) {
                        if (i.SSID != null && i.SSID.equals("\"" + s + "\"")) {
                            wifiManager.enableNetwork(i.networkId, true);
                            wifiManager.reconnect();

                            Log.e(TAG, "Connecting to " + i.networkId);
                            break;
                        }
                    }
                    // This break ends the outer loop after the first scan result, so if that SSID
                    // has no saved configuration no other result is tried.
                    break;
                }
            }
        }
    }

    /**
     * Returns true only when an IP was saved earlier, and only in that case will the listener be
     * called. Resetting the flag first lets this call produce its own onConnected.
     */
    public boolean reconnectWifiAndGetIp(final ReconnectAndGetIpListener listener) {
        _isNetworkReconnected = false;
        if (origIp == null) {
            Log.i(TAG, "Wifi was not connected");
        } else {
            enableWifiWithListener(new WifiEnabledListener() {
                @Override
                public void onTimeout() {
                    listener.onError("Wifi enable timed out");
                }

                @Override
                public void onEnabled() {
                    enableNetworkWithListener(listener);
                }
            });
        }
        return origIp != null;
    }

    /**
     * The temporary network is dropped before Wi-Fi is switched to its saved on or off state, and
     * the saved network is enabled last.
     */
    public void restoreWifiOrigState() {
        Log.i(TAG, "Restoring wifi to original state");

        // Reassociate in case it is still disabled
        toDissociate = false;

        if (newNetId != -1) {
            Log.i(TAG, "Disabling network config:" + newNetId);
            wifiManager.disableNetwork(newNetId);

            if (!newNetisWifiDirect) {
                Log.i(TAG, "Removing network config:" + newNetId);
                wifiManager.removeNetwork(newNetId);
            }
        }

        // Each branch reads the current state again, so Wi-Fi is only switched when it differs
        // from what was saved.
        if (!origEnabled && isEnabledwithRecord(false))  {
            Log.i(TAG, "Turning wifi off");
            wifiManager.setWifiEnabled(false);
        } else if (origEnabled && !isEnabledwithRecord(false)) {
            Log.i(TAG, "Turning wifi on");
            wifiManager.setWifiEnabled(true);
        }

        restorePreviousSavedNetwork();
    }

    /**
     * An empty password gives an open network; any other value gives a WPA or WPA2 pre-shared key
     * allowing TKIP and CCMP. The passphrase is quoted the same way as the SSID.
     */
    public void connectToWifiNetwork(String ssid, String pass, boolean isWifiDirect) {
        newNetisWifiDirect = isWifiDirect; //tag wifi direct networks so they can be removed later

        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = "\"" + ssid + "\"";
        if ("".equals(pass)) {
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            wifiConfig.preSharedKey = "\"" + pass + "\"";

            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        }
        wifiConfig.status = WifiConfiguration.Status.ENABLED;

        wifiManager.addNetwork(wifiConfig);

        Log.v(TAG, "Sender Network Config Added");
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        // The configuration just added is found again by its quoted SSID, and the first match
        // supplies newNetId.
        for( WifiConfiguration i : list ) {
            if(i.SSID != null && i.SSID.equals("\"" + ssid + "\"")) {
                int netID = i.networkId;
                this.newNetId = netID;

                // Save currently connected wifi network
                WifiHelper.getInstance().saveConnectedNetwork();

                wifiManager.enableNetwork(netID, true);
                break;
            }
        }
    }

    public static boolean validateAddress(String s) {
        boolean status = false;

        if (s == null) {
            status = false;   //Prevent Null Pointer Exceptions
        } else {
            // An IPv4 address; 0.0.0.0 is the one a phone without a network reports
            if (Patterns.IP_ADDRESS.matcher(s).matches() && !s.equals("0.0.0.0")){
                status = true;
            }

        }
        return status;
    }

    /**
     * Only a CONNECTED state acts on network broadcasts; other states, such as disconnecting, are
     * ignored.
     */
    @Override
    public void onReceive(Context c, Intent intent) {
        final String action = intent.getAction();
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action) && wifiManager != null) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                // Disconnecting here holds the device off Wi-Fi networks between dissociate and
                // reassociate, even if the system reconnects on its own.
                if (toDissociate) {
                    wifiManager.disconnect();
                }
                if (mNetworkStateChangeListener != null) mNetworkStateChangeListener.onNetworkStateChanged(Enums.WifiState.Connected, intent);
            }
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            if (mWifiStateChangeListener != null) mWifiStateChangeListener.onWifiStateChanged(Enums.WifiState.Enabled, intent);
        }

    }
}
