package nz.pelsavik.send.helpers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import nz.pelsavik.send.Send;

// Class to provide APIs to enable, disable Bluetooth adapter
//      Remember to call cleanup when receive and send is destroyed
public class BluetoothHelper {
    
    private static final String TAG = "BluetoothHelper";
    
    // Request code when requesting discoverable
    public static final int ENABLE_DISCOVERABLE_RESULT_CODE = 1;
    public static final int DISCOVERABLE_DURATION = 120;
    
    private static BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();

    public static boolean DiscoveryInterrupt = false;
    
    // Receivers for Enabling and Discovery
    private static BroadcastReceiver mEnableReceiver;
    private static BroadcastReceiver mDiscoveryReceiver;
    
    // Thread to discover and change name of bluetooth module
    public static BluetoothDiscoveryThread btDiscoveryThread;

    // Bluetooth state variables
    private static final int CLEAR = 0;
    private static final int ON = 1;
    private static final int OFF = 2;
    /**
     * ON means Bluetooth was already on when first checked, OFF means this helper switched it on.
     * Only OFF makes reset disable the adapter again.
     */
    private static int originalStatus = CLEAR;
    
    // Bluetooth self name variable
    private static String originalBluetoothName;

    // Check if bluetooth is already enable. Save state if Bluetooth is enabled.
    public static boolean isEnabledWithRecord() {
        boolean status = mAdapter.isEnabled();
        // Only the first observation from CLEAR is recorded. reset returns OFF to CLEAR, but ON is
        // never cleared.
        if ((originalStatus == CLEAR) && status) {
            originalStatus = ON;
        }
        return status;
    }

    // Enable bluetooth with callback when Bluetooth is enabled.
    //      Save state when enabling Bluetooth.
    public static boolean enableWithRecord(Context context, onEnabledListener listener) {

        boolean status;

        // If already enabled, the listener runs at once on the caller's thread. Otherwise it runs
        // later from BluetoothEnableReceiver once STATE_ON is broadcast.
        if (isEnabledWithRecord()) {
            listener.onEnabled();
            status = true;
        } else {
            // To receive action state changed when enabled.
            IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            mEnableReceiver = new BluetoothEnableReceiver(listener);
            // The receiver is registered before enable() so it is in place when the state change
            // is broadcast.
            context.registerReceiver(mEnableReceiver, intentFilter);
            status = mAdapter.enable();

            // A false result means enabling did not start and no state change will follow, so the
            // receiver is dropped at once.
            if (!status) {
                try {
                    context.unregisterReceiver(mEnableReceiver);
                    mEnableReceiver = null;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
        return status;
    }

    // Unregister enable and discovery receiver
    public static void unregisterReceivers(Context context) {

        // BluetoothEnableReceiver unregisters itself on STATE_ON while mEnableReceiver still
        // refers to it, so an IllegalArgumentException is expected here and only logged.
        if (mEnableReceiver != null) {
            try {
                context.unregisterReceiver(mEnableReceiver);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
            mEnableReceiver = null;
        }

        if (mDiscoveryReceiver != null) {
            try {
                context.unregisterReceiver(mDiscoveryReceiver);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
            mDiscoveryReceiver = null;
        }
    }

    // Reset Bluetooth and stop discovery
    public static void cleanUp() {
        // Receivers are removed and discovery stopped before the name and adapter state are
        // restored.
        unregisterReceivers(Send.getAppContext());
        stopDiscovery();
        reset();
    }

    // Reset Bluetooth adapter
    public static void reset() {

        // Return bt name to original name
        restoreBluetoothName();
        
        // The adapter is disabled only if this helper switched it on.
        if (originalStatus == OFF) {
            mAdapter.disable();
            originalStatus = CLEAR;
        }
    }

    // Get address of current Bluetooth adapter
    public static String getAddress() {

        // Returns "" if no valid address appears after 5 tries, about 500 ms of sleeping at most.
        // Interrupts are ignored and the loop continues.
        String address = "";

        // 5 tries are set in the case of fail to get address
        for (int i = 0; i < 5; i++) {

            String tmp_address = mAdapter.getAddress();

            if (BluetoothAdapter.checkBluetoothAddress(tmp_address)) {
                address = tmp_address;
                break;
            } else {
                // Wait 100ms and try again
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
        }

        return address;
    }

    // Check if a string is a valid bluetooth address
    public static boolean checkAddress(String address) {
        return BluetoothAdapter.checkBluetoothAddress(address);
    }

    // Change name of Bluetooth assigned to its Bluetooth adapter
    public static void changeBluetoothName(String name) {
        Log.i(TAG, "Changing Bluetooth name to: " + name);

        // Save current
        originalBluetoothName = mAdapter.getName();

        // Change to new value
        mAdapter.setName(name);
    }

    // Restore orignal Bluetooth name if it is recorded
    private static void restoreBluetoothName() {
        // Nothing is restored unless a name was saved. The saved name is never cleared, so every
        // reset sets it again.
        if (originalBluetoothName != null) {
            Log.i(TAG, "Restoring Bluetooth name to: " + originalBluetoothName);
            
            mAdapter.setName(originalBluetoothName);
        }
    }

    // Look for a bluetooth device whose name contains "Send"
    //      this method will enable the bluetooth adapter first if it
    //      is not enabled
    public static void startDiscoveryAndGetName(final onDiscoveryResultListener listener) {

        Log.i(TAG, "Start discovery and get name from bluetooth");
        
        enableWithRecord(Send.getAppContext(), new onEnabledListener() {

            @Override
            public void onEnabled() {
                // Start Discovery once enabled

                Log.i(TAG, "Bluetooth enabled, starting discovery");
                
                IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                // Registered with the application context because stopDiscovery unregisters with
                // that same context.
                mDiscoveryReceiver = new DiscoveryResultReceiver(listener);
                Send.getAppContext().registerReceiver(mDiscoveryReceiver, intentFilter);

                btDiscoveryThread = new BluetoothDiscoveryThread();
                btDiscoveryThread.start();
            }
        });
    }

    // Stop discovery
    public static void stopDiscovery() {

        Log.i(TAG, "Stopping bluetooth discovery");
        
        // Stop discovery
        if (btDiscoveryThread != null) {
            Log.i(TAG, "Stopping BT discovery");
            // stopScan only sets a flag, so the thread ends after its current sleep of up to 5
            // seconds. cancelDiscovery ends the scan it last started.
            btDiscoveryThread.stopScan();
            btDiscoveryThread = null;
            mAdapter.cancelDiscovery();
        }

        // Unregister receiver
        if (mDiscoveryReceiver != null) {
            try {
                Send.getAppContext().unregisterReceiver(mDiscoveryReceiver);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
            mDiscoveryReceiver = null;
        }
    }

    // Enable discoverable for other device to connect to
    public static void enableDiscoverable(int duration) {

        // Check if the SendActivity exist
        if (Send.mSendActivity != null) {
            
            Send.mSendActivity.bluetoothDiscoverableRequested();
            
            // Enable discoverable
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, duration);
            Send.mSendActivity.startActivityForResult(discoverableIntent,
                    ENABLE_DISCOVERABLE_RESULT_CODE);

            // Set only when the discoverable request was actually sent. It is never cleared here.
            DiscoveryInterrupt = true;
        }
    }

    // Interface to listen to result when finish enabling Bluetooth
    public static interface onEnabledListener {
        public void onEnabled();
    }

    // Receiver to listen to result when finish enabling Bluetooth
    private static class BluetoothEnableReceiver extends BroadcastReceiver {

        private onEnabledListener listener;

        public BluetoothEnableReceiver(onEnabledListener listener) {
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // The default 0 is not STATE_ON, so a broadcast without the extra is ignored, as are
            // intermediate states.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);

            if (state == BluetoothAdapter.STATE_ON) {
                // Bluetooth was off before, so it is turned off again on reset
                originalStatus = OFF;
                // Unregistering itself makes the listener fire only once per enable.
                context.unregisterReceiver(this);
                listener.onEnabled();
            }
        }
    }

    // Interface to listen to result when search for broadcast of Bluetooth name
    public static interface onDiscoveryResultListener {
        public void onResult(String name);
    }

    // Receiver to listen to Bluetooth name broadcast.
    //      Only check the name of device without checking MAC
    private static class DiscoveryResultReceiver extends BroadcastReceiver {

        private onDiscoveryResultListener listener;
        /**
         * Guards against more than one onResult when several ACTION_FOUND broadcasts arrive before
         * the receiver is removed. The btDiscoveryThread check also drops broadcasts that arrive
         * after stopDiscovery.
         */
        private Boolean recipientDetected = false;

        public DiscoveryResultReceiver(onDiscoveryResultListener listener) {
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);

            if (!recipientDetected && !Send.terminated && (name != null) && name.contains("Send")
                    && (btDiscoveryThread != null) && (listener != null)) {
                // Receiver detected
                recipientDetected = true;
                // Discovery is already stopped and this receiver unregistered when the listener
                // runs.
                stopDiscovery();
                listener.onResult(name);
            }
        }
    }

    // Bluetooth discovery thread to enforce discovery with periodic
    // restart
    public static class BluetoothDiscoveryThread extends Thread {

        /**
         * Discovery is restarted every 5 seconds until stopScan. The flag is checked between sleeps
         * and after each start.
         */
        private volatile boolean stop;

        public void stopScan() {
            this.stop = true;
        }

        @Override
        public void run() {

            Log.i(TAG, "Started scanning bluetooth devices network");
            
            while (!stop) {
                mAdapter.cancelDiscovery();
                Log.i(TAG, "Starting bluetooth discovery");
                mAdapter.startDiscovery();
                // A stop that came between the cancel and the start ends this discovery too
                if (stop) mAdapter.cancelDiscovery();

                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    // Get the MAC address of the device, and save it to the
    // shared preference
    public static String getBtAddressAndSave() {

        // Unlike getAddress, this returns null without retrying when the address is invalid, and
        // the saved preference is left unchanged.
        String address = null;
        String tmp = mAdapter.getAddress();

        if (checkAddress(tmp)) {
            
            address = tmp;
            SharedPreferencesHelper.setStringPref("pref_bluetooth_mac", address);
        }

        return address;
    }
}
