package nz.pelsavik.send.helpers;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.InetAddress;

import nz.pelsavik.send.Send;

/**
 * Helper class for creating wifi direct group.
 *
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class WifiDirectHelper {

    /**
     * Static, so it reflects the latest state broadcast or group-creation failure across all
     * instances.
     */
    public static boolean isEnabled = false;

    private static final String TAG = "WifiDirectHelper";
    /**
     * Fixed group owner address used by Wi-Fi Direct groups on Android. The system property
     * send.wifi.direct.host points it elsewhere, such as this machine for runs and tests.
     */
    public static final String WIFI_DIRECT_HOST_ADDRESS = System.getProperty("send.wifi.direct.host", "192.168.49.1");

    private static WifiP2pManager manager;
    private static WifiP2pManager.Channel channel;
    private String ipAddress;
    private boolean gotGroupInfo;

    private Listener listener;
    private static BroadcastReceiver checkReceiver;

    /**
     * Creating a helper stops the listening started by checkWifiDirect, so later P2P state changes
     * no longer update isEnabled or reach that listener.
     */
    public WifiDirectHelper() {
        if(checkReceiver != null) {
            Send.getAppContext().unregisterReceiver(checkReceiver);
            checkReceiver = null;
        }
    }

    /**
     * Initialise WifiP2pManager and its channel
     * Should be called before anything else.
     */
    public static void initialise() {
        // The channel is bound to the main looper, so P2P callbacks, and the Handlers they create
        // for retries, run on the main thread.
        if(manager == null || channel == null) {
            Context context = Send.getAppContext();
            manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
            channel = manager.initialize(context, Looper.getMainLooper(), null);
        }
    }

    /**
     * Registers only once. While the receiver is registered, later calls are ignored along with
     * their listeners, and the first listener is told on every P2P state broadcast.
     */
    public static void checkWifiDirect(final IsEnabledListener listener) {
        Log.d(TAG, "Checking wifi direct");
        if(checkReceiver == null) {
            IntentFilter checkFilter = new IntentFilter();
            checkFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);

            checkReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
                    if(state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                        Log.d(TAG, "Wifi Direct check success");
                        isEnabled = true;
                        listener.result(true);
                    } else {
                        Log.d(TAG, "Wifi Direct check failed");
                        isEnabled = false;
                        listener.result(false);
                    }
                }
            };
            Send.getAppContext().registerReceiver(checkReceiver, checkFilter);

            //Initialise WifiP2pManager and its channel
            initialise();
        }
    }

    /**
     * Create an empty group and create a listener which will return SSID, password and IP address when
     * they are available.
     * listener can be implemented in listener.OnGroupInfoAvailable()
     */
    public void createGroup() {
        // initialise() must have run first; manager and channel are null until then.
        manager.createGroup(channel, new GroupCreationListener());
    }

    /**
     *
     * @param listener Listener for all useful feedbacks
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Remove wifi direct group
     */
    @SuppressLint("NewApi")
    public void stop() {
        Log.i(TAG, "Removing wifi direct group");
        manager.removeGroup(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Log.i(TAG, "Remove Wifi Direct group success");
            }

            @Override
            public void onFailure(int reason) {
                Log.i(TAG, "Remove Wifi Direct group failed");
            }
        });
    }

    /**
     * Get group owner address if it is available.
     */
    class ConnectionInfoListener implements WifiP2pManager.ConnectionInfoListener {

        /**
         * Up to 5 retries at 500 ms intervals, about 2.5 seconds in all, before onError(-1). The
         * same instance is reused on each retry, so the count accumulates.
         */
        private static final int RETRY_TIMES = 5;
        private int timesRetried;

        @Override
        public void onConnectionInfoAvailable(WifiP2pInfo info) {

            if (info == null || !info.groupFormed || info.groupOwnerAddress == null) {
                //Retry if group info is not available
                if(timesRetried < RETRY_TIMES) {
                    // The Handler binds to the calling thread's looper, which is the main looper
                    // here because of how the channel was created.
                    timesRetried++;
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            manager.requestConnectionInfo(channel, ConnectionInfoListener.this);
                        }
                    }, 500);

                } else {
                    Log.e(TAG, "Failed to get group info.");
                    listener.onError(-1);
                }
                return;
            }

            InetAddress ownerAddress = info.groupOwnerAddress;
            // groupFormed is already true here; the check above returned otherwise.
            if (info.groupFormed) {
                Log.i(TAG, "Group owner address is " + ownerAddress.getHostAddress());
                ipAddress = ownerAddress.getHostAddress();
                manager.requestGroupInfo(channel, new GroupInfoListener());
            }
        }
    }

    class GroupCreationListener implements WifiP2pManager.ActionListener {

        @Override
        public void onFailure(int reason) {
            Log.v(TAG, "Cannot create group: " + reason);
            // A listener must be set before createGroup(); callbacks use it without a null check.
            listener.onError(reason);
            isEnabled = false;
        }

        @Override
        public void onSuccess() {
            Log.v(TAG, "Group created Success");
            listener.onGroupCreated();
            manager.requestConnectionInfo(channel, new ConnectionInfoListener());
        }

    }

    class GroupInfoListener implements WifiP2pManager.GroupInfoListener {

        @Override
        public void onGroupInfoAvailable(WifiP2pGroup group) {
            if (group != null) {
                // Reports group info only once per helper instance. The flag is never reset, so a
                // later createGroup on the same instance gets no onGroupInfoAvailable.
                if (!gotGroupInfo) {
                    gotGroupInfo = true;
                    String ssid, password;
                    ssid = group.getNetworkName();
                    password = group.getPassphrase();
                    Log.i(TAG, "Group info available: SSID = " + ssid);
                    listener.onGroupInfoAvailable(ssid, password, ipAddress);
                }
            } else {
                // A null group is retried every 500 ms with no retry limit.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        manager.requestGroupInfo(channel, GroupInfoListener.this);
                    }
                }, 500);
            }
        }
    }

    public interface Listener {

        /**
         * Called when a group is successfully created.
         */
        public void onGroupCreated();

        /**
         * Called when group creation or retrieval of the group owner address fails.
         */
        public void onError(int reasonCode);

        /**
         *
         * @param ssid
         * @param password
         * @param ipAddr IP address of the group owner
         */
        public void onGroupInfoAvailable(String ssid, String password, String ipAddr);

        public void onConnected();

    }

    public interface IsEnabledListener {

        /**
         * Return whether wifi direct is enabled on the device
         * @param isEnabled true if enabled
         */
        public void result(boolean isEnabled);

    }
}
