/*
 * Waits for one incoming insecure RFCOMM connection under the name "send" and Send.mUUID. run()
 * reports connecting() and creates the server socket, using the platform call from Gingerbread on
 * or InsecureBluetooth before that. It then loops on accept(), sleeping a second after each
 * failure, until a socket arrives or stopThread() is called. On success it closes the server
 * socket, so no second client is taken, and hands the socket to connected().
 */
package nz.pelsavik.send.connections.threads;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import java.io.IOException;

import nz.pelsavik.send.Send;
import nz.pelsavik.send.connections.GenericSocket;
import nz.pelsavik.send.connections.InsecureBluetooth;

public class BluetoothServerThread extends Thread {
    private static final String TAG = "BluetoothServerThread";
    // Member fields
    private BluetoothServerSocket mServerSocket;
    private BluetoothSocket mSocket;
    private ConnectionStatusListener mListener;
    private boolean toDisconnect;

    public BluetoothServerThread(ConnectionStatusListener listener) {
        mListener = listener;
    }

    public void stopThread() {
        toDisconnect = true;
        if (mServerSocket != null) {
            try {
                mServerSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Closing first releases a blocked accept(); the interrupt cuts short a retry sleep so the
        // loop sees toDisconnect.
        interrupt();
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    public void run() {
        mListener.connecting();
        mServerSocket = null;
        BluetoothServerSocket tmp = null;
        mSocket = null;
        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        mAdapter.startDiscovery();
        try {
            if (Send.API >= Send.GINGERBREAD) {
                tmp = mAdapter.listenUsingInsecureRfcommWithServiceRecord("send", Send.mUUID);
            } else {
                tmp = InsecureBluetooth.listenUsingRfcommWithServiceRecord(mAdapter, "send", Send.mUUID, true);
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot generate insecure bluetooth socket");
        }
        // If creation failed this is null, and the NullPointerException from accept() ends the
        // loop with no socket.
        mServerSocket = tmp;
        mAdapter.cancelDiscovery();
        // Keep listening until exception occurs or a socket is returned
        while (!toDisconnect) {
            try {
                Log.v(TAG, "Listening for bluetooth connection");
                mSocket = mServerSocket.accept();
                break;
            } catch (IOException e) {
                Log.w(TAG, "Bluetooth server failed, retrying...");
                try {
                    sleep(1000);
                } catch (InterruptedException e1) {
                }
                continue;
            } catch (NullPointerException e) {
                Log.e(TAG, "Cannot generate bluetooth insecure socket");
                break;
            }
        }

        // A stop after accept() returns suppresses the hand-off.
        if (mSocket != null && !toDisconnect) {
            try {
                mServerSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "failed to close mServerSocket");
            }

            mListener.connected(new GenericSocket(mSocket));
        }
    }

}
