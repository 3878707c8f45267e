/*
 * Brings up a Wi-Fi hotspot named after the user's nickname and reports its progress to the given
 * Handler as WIFI_AP_STATUS messages. WifiApHelper callbacks drive the flow: when creation begins,
 * a one-off countdown starts, and unless creation completes first the hotspot is torn down and
 * NOT_AVAILABLE is sent. On success LISTENING is sent, and apThread polls once a second for a
 * connected client. It then sends PEER_CONNECTED with the client's IP as the message object. The
 * flags countdownStarted and invalidateCountdown are shared between these threads.
 */
package nz.pelsavik.send.connections;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

import nz.pelsavik.send.Send;
import nz.pelsavik.send.helpers.Enums;
import nz.pelsavik.send.helpers.WifiApHelper;
import nz.pelsavik.send.helpers.WifiHelper;

public class WifiApServer {
    private final String TAG = "WifiApServer";
    private final static int TIMEOUT = 10; // Timeout in seconds

    private WifiApHelper mWifiApHelper;
    private Handler mHandler;
    private apThread thread;

    /**
     * Never cleared, so at most one countdown runs for the life of this instance.
     */
    private boolean countdownStarted;
    /**
     * Set by a successful start or by stopAp; a countdown that wakes up with it set does nothing.
     */
    private boolean invalidateCountdown;


    public WifiApServer(Handler handler) {
        mHandler = handler;
    }

    public void startAp() {
        mWifiApHelper = new WifiApHelper();

        WifiApHelper.ApListener mListener = new WifiApHelper.ApListener() {
            @Override
            public void onCreateError() {
                noWifiAp();
            }

            @Override
            public void onConnected() {
            }
            @Override
            public void onApCreating() {
                Log.i(TAG, "Wifi AP creating, starting countdown for " + TIMEOUT + " seconds");
                startCountdown(TIMEOUT);
            }

            @Override
            public void onApCreated() {
                // Cancels the pending timeout before reporting success.
                invalidateCountdown = true;

                // Notify Send activity once Wifi AP started
                Message msg = mHandler.obtainMessage(Enums.ConnectionHandler.WIFI_AP_STATUS.ordinal(),
                        Enums.ConnectionStatus.LISTENING.ordinal(), -1, null);
                mHandler.sendMessage(msg);

                // Start thread listening for connections
                thread = new apThread();
                thread.start();
            }
        };
        String ssid = "Send:" + Send.NICKNAME;
        String password;
        // The hotspot password is this device's MAC in beam mode and the remote device's MAC
        // otherwise; a null value becomes an empty string.
        if (Send.mSendConnectionManager.BEAM_MODE)
            password = WifiHelper.getInstance().getMac();
        else
            password = Send.WIFI_REMOTE_MAC_ADDRESS;
        Log.i(TAG, "Starting Wifi AP with SSID: " + ssid);
        mWifiApHelper.startAp(mListener, ssid, password == null ? "" : password);
    }

    private void startCountdown(final int duration) {
        // Make sure there's only ever one countdown running
        if (!countdownStarted) {
            countdownStarted = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Sleeps on its own thread so the listener callback returns at once; with
                        // TIMEOUT 10 the wait is 10000 ms.
                        Thread.sleep(duration * 1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (!invalidateCountdown) noWifiAp();
                }
            }).start();
        }
    }

    /**
     * Also stops a countdown from reporting failure later. It signals apThread both by flag and by
     * interrupt, so the thread leaves its sleep promptly.
     */
    public void stopAp() {
        mWifiApHelper.stopAp();
        if (thread != null) {
            thread.toCancel = true;
            thread.interrupt();
        }
        invalidateCountdown = true;
    }

    /**
     * Runs on whichever thread raised the failure, either the countdown or the helper's error
     * callback. It blocks that thread for two seconds after stopping the hotspot, then sends
     * NOT_AVAILABLE.
     */
    private void noWifiAp() {
        Log.i(TAG, "Wifi AP mode failed, stopping");
        stopAp();

        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Message msg = mHandler.obtainMessage(Enums.ConnectionHandler.WIFI_AP_STATUS.ordinal(),
                Enums.ConnectionStatus.NOT_AVAILABLE.ordinal(), -1, null);
        mHandler.sendMessage(msg);
    }

    /**
     * thread created to get the ip adress of the device that connects to the created AP
     */
    public class apThread extends Thread {
        public boolean toCancel = false;

        @Override
        public void run() {
            /*Wait until ap is enabled*/
            while (!toCancel && !mWifiApHelper.isWifiApEnabled()) {
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                }
            }
            Log.v("WifiApSend", "Ap Enabled");
            ArrayList<WifiApHelper.ClientScanResult> client = null;

            // Polls once a second until the helper lists at least one client; only the first entry
            // is used.
            while (!toCancel) {
                client = mWifiApHelper.getClientList(true);
                if (!client.isEmpty()) {
                    break;
                }
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                }
            }

            // A cancelled search sends nothing, and a client without an IP address is ignored.
            if (!toCancel) {
                /*this gets the ip adress*/
                String address = client.get(0).getIpAddr();
                if (address != null && !address.isEmpty()) {
                    /*send message to handler*/

                    Message msg = mHandler.obtainMessage(Enums.ConnectionHandler.WIFI_AP_STATUS.ordinal(),
                        Enums.ConnectionStatus.PEER_CONNECTED.ordinal(), -1, address);
                    mHandler.sendMessage(msg);
                }
            }
        }
    }
}
