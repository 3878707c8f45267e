/*
 * Finds and joins a sender's Wi‑Fi network. startScanning() registers this receiver for
 * scan-result and network-state broadcasts, starts a thread that requests a scan every 5 seconds,
 * and starts a 15-second timer that reports P2P_WIFI_SCAN_TIMEOUT if nothing matched. onReceive()
 * takes the first result whose SSID contains "Send:" (access point) or "DIRECT-" (Wi‑Fi Direct)
 * and starts joining it; later network-state broadcasts confirm the join when the connected SSID
 * contains the scanned one, and send PEER_CONNECTED. For Wi‑Fi Direct, when no saved config exists
 * or it fails within 10 seconds, the SSID and password come from a sender's Bluetooth name.
 */
package nz.pelsavik.send.connections;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.List;

import nz.pelsavik.send.Send;
import nz.pelsavik.send.helpers.BluetoothHelper;
import nz.pelsavik.send.helpers.Enums;
import nz.pelsavik.send.helpers.TimerHelper;
import nz.pelsavik.send.helpers.WifiHelper;

/**
 * Scanning and connecting for sender wifi networks
 * Wifi direct password is obtained from the sender's bluetooth name when needed
 */
public class WifiScanConnect extends BroadcastReceiver {

    /**
     * Set when a match is detected; used to check the Bluetooth-supplied SSID and to recognise the
     * joined network.
     */
    private String scannedSSID;
    private final String TAG = "WifiScanConnect";
    private Handler mHandler;

    private final int WIFI_DETECT_TIMEOUT = 15;    // wait time (seconds) before reporting scan timeout

    /**
     * Ends the scan loop and makes onReceive ignore further scan results; onReceive clears it
     * again when another network is joined.
     */
    private boolean wifiNetworkDetected;
    private TimerHelper scanTimeoutTimer;

    public WifiScanConnect(Handler mHandler) {
        this.mHandler = mHandler;
    }

    // If no matching SSID network found before the timeout, notify the handler
    public void startScanning() {
        wifiNetworkDetected = false;
        registerFilter();    // register for receiving wifi scan result

        new wifiScanThread().start();

        // The timer only reports the timeout; scanning and the broadcast receiver keep running
        // afterwards.
        scanTimeoutTimer = new TimerHelper(WIFI_DETECT_TIMEOUT, new TimerHelper.onTimesUpListener() {
            @Override
            public void onTimesup() {
                if (!wifiNetworkDetected) {
                    Log.i(TAG, "No p2p wifi network detected before timeout");

                    Message msg = mHandler.obtainMessage(Enums.ConnectionHandler.P2P_WIFI_SCAN_TIMEOUT.ordinal(), -1, -1, null);
                    mHandler.sendMessage(msg);
                }
            }
        }, "Wifi scan time out and turn on bluetooth");

        scanTimeoutTimer.start();
    }

    public void stop() {
        scanTimeoutTimer.stopTimer();
        stopScanning();
    }


    public void stopScanning() {
        Log.i(TAG, "Stopping wifi and bluetooth scanning");
        // Never cleared in this class, so an instance cannot scan again after being stopped.
        toDisconnect = true;
        if (registered) {
            unregisterFilter();
        }

        // Also ends any Bluetooth discovery started by getWifiDirectPasswordFromBluetooth().
        BluetoothHelper.stopDiscovery();
    }

    /**
     * Guards unregisterReceiver, which throws IllegalArgumentException for a receiver that is not
     * registered.
     */
    private boolean registered;
    private void registerFilter () {
        registered = true;

        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        mIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Registered on the application context so the receiver is not tied to an activity's
        // lifetime.
        Send.getAppContext().registerReceiver(this, mIntentFilter);
    }

    private void unregisterFilter() {
        if (registered) {

            registered = false;
            Send.getAppContext().unregisterReceiver(this);
        }
    }

    private class wifiScanThread extends Thread {

        @Override
        public void run() {
            Log.i(TAG, "Started scanning for matching wifi network");
            // Each pass only requests a scan; results arrive asynchronously in onReceive, which
            // may set wifiNetworkDetected or senderWifiConnected to end the loop.
            while (!wifiNetworkDetected && !senderWifiConnected && !toDisconnect) {

                Log.i(TAG, "No p2p network detected, scanning again...");
                WifiHelper.getInstance().startScan();
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private boolean senderWifiConnected;
    private boolean toDisconnect;        // stop all processing
    private boolean wifiDirectMode;

    private void wifiApDetected(String ssid) {
        scannedSSID = ssid;

        Log.i(TAG, "Detected Wifi Ap SSID: " + scannedSSID);

        Message msg = mHandler.obtainMessage(Enums.ConnectionHandler.WIFI_AP_STATUS.ordinal(), Enums.ConnectionStatus.PEER_DETECTED.ordinal(), -1, null);
        mHandler.sendMessage(msg);

        String pw;
        // beam mode already has its password
        if(Send.mReceiveConnectionManager.BEAM_MODE) {
            pw = Send.mReceiveConnectionManager.SEND_WIFI_MAC;
        } else {
            pw = WifiHelper.getInstance().getMac();
        }

        Log.i(TAG, "Connecting to Wifi Ap network with SSID: " + ssid);
        WifiHelper.getInstance().connectToWifiNetwork(ssid, (pw == null) ? "" : pw, false);
    }

    private void wifiDirectDetected(String ssid) {

        scannedSSID = ssid;

        Log.i(TAG, "Detected Wifi Direct SSID: " + scannedSSID);
        wifiDirectMode = true;

        Message msg = mHandler.obtainMessage(Enums.ConnectionHandler.WIFI_DIRECT_STATUS.ordinal(), Enums.ConnectionStatus.PEER_DETECTED.ordinal(), -1, null);
        mHandler.sendMessage(msg);

        // A saved configuration is tried first, avoiding Bluetooth discovery when it works.
        boolean wifiConfigExists = WifiHelper.getInstance().tryConnectWithExistingConfig(ssid);

        if (!wifiConfigExists) {
            Log.i(TAG, "No existing wifi direct config, trying to get from Bluetooth name");

            getWifiDirectPasswordFromBluetooth();
        } else {
            // Gives the saved configuration 10 seconds; if still not joined, the saved config is
            // removed and the Bluetooth path is used instead.
            TimerHelper timer = new TimerHelper(10, new TimerHelper.onTimesUpListener() {
                @Override
                public void onTimesup() {
                    if (!senderWifiConnected) {
                        Log.i(TAG, "Cannot connect using existing wifi config, getting password from Bluetooth");
                        WifiHelper.getInstance().removeUselessWifiDirectConfig();
                        getWifiDirectPasswordFromBluetooth();
                    }
                }
            }, "Connect using wifi config");
            timer.start();
        }
    }

    private void getWifiDirectPasswordFromBluetooth() {
        if (!toDisconnect) {
            BluetoothHelper.startDiscoveryAndGetName(new BluetoothHelper.onDiscoveryResultListener() {
                @Override
                public void onResult(String deviceName) {

                    // The name is split on '|' with SSID at index 1 and password at index 2, e.g.
                    // "phone|DIRECT-ab|pw" gives SSID "DIRECT-ab" and password "pw".
                    String[] bundle = deviceName.split("\\|");
                    String ssid = bundle[1];
                    String password = bundle[2];

                    // Sending phone name returned from bluetooth will include wifi direct ssid
                    // need to check if wifi direct ssid is the same as the one detected
                    if (ssid.equals(scannedSSID)) {
                        Log.i(TAG, "Received wifi direct info from bluetooth discovery, SSID: " + ssid);

                        WifiHelper.getInstance().connectToWifiNetwork(ssid, password,true);
                    }

                }
            });
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Intent action is: " + intent.getAction());

        // Scan results are examined only until a match is found.
        if (!toDisconnect && !wifiNetworkDetected && intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {

            List<ScanResult> scanResults = WifiHelper.getInstance().getScanResults();

            // The first result in list order that matches wins and the method returns; a bare
            // "DIRECT-" SSID is excluded.
            for (ScanResult result : scanResults) {
                // wifi ap check
                if (result.SSID != null && result.SSID.contains("Send:")) {        // check for sender Send app wifi network having names with "Send:"

                    wifiNetworkDetected = true;
                    wifiApDetected(result.SSID);

                    return;
                }


                //wifi direct check
                else if (result.SSID != null && result.SSID.contains("DIRECT-") && !result.SSID.equals("DIRECT-")) {

                    wifiNetworkDetected = true;
                    wifiDirectDetected(result.SSID);

                    return;
                }
            }

        } else if (!toDisconnect && !senderWifiConnected && intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {

            String connectedSSID = WifiHelper.getInstance().getConnectedSSID();
            Log.i(TAG, "Scanned SSID: " + scannedSSID + ", Connected SSID: " + connectedSSID);

            // A containment test rather than equality, so the connected SSID only has to include
            // the scanned name.
            if (connectedSSID != null && scannedSSID != null && connectedSSID.contains(scannedSSID)) {
                Log.i(TAG, "Connected to sender");
                senderWifiConnected = true;
                unregisterFilter();
                connectedToSenderWifi();

            } else if (connectedSSID != null) {
                // Connected to another network, keep scanning
                wifiNetworkDetected = false;
            }
        }
    }

    private void connectedToSenderWifi() {
        // wifiDirectMode is set only by wifiDirectDetected(), so any other match is reported as an
        // AP connection.
        if (wifiDirectMode) {

            Message msg = mHandler.obtainMessage(Enums.ConnectionHandler.WIFI_DIRECT_STATUS.ordinal(), Enums.ConnectionStatus.PEER_CONNECTED.ordinal(), -1, null);
            mHandler.sendMessage(msg);

        } else {
            Message msg = mHandler.obtainMessage(Enums.ConnectionHandler.WIFI_AP_STATUS.ordinal(), Enums.ConnectionStatus.PEER_CONNECTED.ordinal(), -1, null);
            mHandler.sendMessage(msg);
        }
    }


}
