/*
 * Starts a Wi-Fi Direct group and reports to the given Handler through WIFI_DIRECT_STATUS
 * messages. startWifiDirect asks WifiDirectHelper to create a group, with this object as its
 * listener. When group details arrive, LISTENING is sent and the SSID and password are published
 * as the Bluetooth device name. A REQUEST_BLUETOOTH_DISCOVERABLE message follows. A BUSY error
 * triggers one Wi-Fi restart and retry, while any other error, or a second one, sends
 * NOT_AVAILABLE.
 */
package nz.pelsavik.send.connections;

import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import nz.pelsavik.send.Send;
import nz.pelsavik.send.helpers.BluetoothHelper;
import nz.pelsavik.send.helpers.Enums;
import nz.pelsavik.send.helpers.WifiDirectHelper;
import nz.pelsavik.send.helpers.WifiHelper;

public class WifiDirectServer implements WifiDirectHelper.Listener {
    private final String TAG = "WifiDirectServer";

    private WifiDirectHelper mHelper;
    private Handler mHandler;

    public WifiDirectServer(Handler handler) {
        mHandler = handler;
    }

    public void startWifiDirect() {
        WifiHelper.getInstance().dissociate(); // Disconnect from the current Wifi network first

        mHelper = new WifiDirectHelper();
        WifiDirectHelper.initialise();
        mHelper.setListener(this);
        mHelper.createGroup();
    }

    public void stop() {
        if (mHelper != null) { // If group not already created do nothing
            mHelper.stop();
        }
    }

    @Override
    public void onGroupCreated() {

    }

    /**
     * Never reset, so a BUSY error gets one retry per instance and later errors go straight to
     * failure.
     */
    private boolean wifiDirectRetried = false;

    @Override
    public void onError(int errorCode) {
        if (!wifiDirectRetried && errorCode == WifiP2pManager.BUSY) {
            wifiDirectRetried = true;
            // Once Wi-Fi is back, startWifiDirect runs again and builds a new helper; a timeout
            // waiting for Wi-Fi counts as failure.
            WifiHelper.getInstance().restartWifi(new WifiHelper.WifiEnabledListener() {
                @Override
                public void onTimeout() {
                    reportWifiDirectFailed();
                }

                @Override
                public void onEnabled() {
                    startWifiDirect();
                }
            });
        } else {
            reportWifiDirectFailed();
        }
    }

    private void reportWifiDirectFailed() {
        Log.i(TAG, "Wifi Direct failed");
        // Notify Send activity that Wifi Direct is not available
        Message msg = mHandler.obtainMessage(Enums.ConnectionHandler.WIFI_DIRECT_STATUS.ordinal(),
                Enums.ConnectionStatus.NOT_AVAILABLE.ordinal(), -1, null);
        mHandler.sendMessage(msg);
    }

    @Override
    public void onConnected() {
    }

    /**
     * Send the receiver info over bluetooth
     * @param bluetoothName Name to change Bluetooth name to
     */
    private void sendInfoWithBluetooth(final String bluetoothName) {
        // The name is changed only after Bluetooth reports it is enabled, and only then is the
        // handler asked to make the device discoverable.
        BluetoothHelper.enableWithRecord(Send.getAppContext(), new BluetoothHelper.onEnabledListener() {
            @Override
            public void onEnabled() {
                BluetoothHelper.changeBluetoothName(bluetoothName);
                Message msg = mHandler.obtainMessage(Enums.ConnectionHandler.REQUEST_BLUETOOTH_DISCOVERABLE.ordinal());
                mHandler.sendMessage(msg);
            }
        });
    }

    @Override
    public void onGroupInfoAvailable(String ssid, String password, String ipAddress) {
        // Notify Send activity once Wifi direct started
        Message msg = mHandler.obtainMessage(Enums.ConnectionHandler.WIFI_DIRECT_STATUS.ordinal(),
                Enums.ConnectionStatus.LISTENING.ordinal(), -1, null);
        mHandler.sendMessage(msg);

        // Example: SSID DIRECT-xy and password abc123 give the Bluetooth name
        // Send|DIRECT-xy|abc123.
        String bluetoothName = "Send|" + ssid + "|" + password;
        sendInfoWithBluetooth(bluetoothName);
    }
}
