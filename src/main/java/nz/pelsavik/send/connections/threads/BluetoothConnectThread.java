/*
 * Opens an outgoing RFCOMM connection to the given Bluetooth address, using the platform's
 * insecure socket call from Gingerbread on and InsecureBluetooth before that. run() reports
 * connecting() and builds the socket. It then retries connect() once a second until it succeeds or
 * stopThread() sets toDisconnect, and finally passes the socket to connected() wrapped in a
 * GenericSocket. stopThread() may be called from another thread; it cuts short the sleep and
 * closes the socket.
 */
package nz.pelsavik.send.connections.threads;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;

import nz.pelsavik.send.Send;
import nz.pelsavik.send.connections.GenericSocket;
import nz.pelsavik.send.connections.InsecureBluetooth;

public class BluetoothConnectThread extends Thread {
    private static final String TAG = "BluetoothConnect";
    private ConnectionStatusListener mListener;

    private final String BT_ADDRESS;
    /**
     * Set only by stopThread(). Both the connect loop and the final hand-off read it.
     */
    private boolean toDisconnect;
    private BluetoothSocket mSocket;

    public BluetoothConnectThread(String address, ConnectionStatusListener listener) {
        BT_ADDRESS = address;
        mListener = listener;
    }

    public void stopThread() {
        toDisconnect = true;
        interrupt();
        // Closing the socket ends a connect under way; one already handed on is closed by its owner too
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "Cannot close bluetooth socket");
            }
        }
    }

    @SuppressLint("NewApi")
    public void run() {
        mListener.connecting();
        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        // Discovery is cancelled again before each connect attempt, because an active scan slows
        // RFCOMM connects.
        mAdapter.startDiscovery();

        try {
            BluetoothDevice tmpDevice = mAdapter.getRemoteDevice(BT_ADDRESS);
            BluetoothSocket tmp;
            if (Send.API >= Send.GINGERBREAD) {
                tmp = tmpDevice.createInsecureRfcommSocketToServiceRecord(Send.mUUID);
            } else {
                tmp = InsecureBluetooth.createRfcommSocketToServiceRecord(tmpDevice, Send.mUUID, true);
            }
            mSocket = tmp;
            // With no socket the thread ends without any further callback.
            if (mSocket == null) {
                return;
            }
        } catch (IOException e) {
            // Construction failures end the thread with no connected() call. These include an
            // address that getRemoteDevice rejects with IllegalArgumentException.
            Log.e(TAG, "Error initialising bluetooth device");
            stopThread();
            return;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.toString());
            stopThread();
            return;
        }

        // Make a connection to the BluetoothSocket
        while (!toDisconnect) {
            // This is a blocking call and will only return on a
            // successful connection or an exception
            mAdapter.cancelDiscovery();
            try {
                Log.v(TAG, "Connecting to bluetooth");
                mSocket.connect();
            } catch (IOException e) {
                try {
                    sleep(1000);
                } catch (InterruptedException e1) {
                }
                continue;
            }
            break;
        }

        // A stop during the last attempt suppresses the hand-off.
        if (!toDisconnect && mSocket != null) {
            mListener.connected(new GenericSocket(mSocket));
        }
    }

}
