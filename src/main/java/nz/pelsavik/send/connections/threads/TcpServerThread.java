/*
 * Accepts one TCP connection on the given port and passes it to the listener. run() calls
 * connecting() and opens the ServerSocket, reporting disconnected() if that fails. It then waits
 * once in accept(), closes the server and calls connected() with the new socket. stopThread() sets
 * toDisconnect and closes the server socket, which makes a blocked accept() throw.
 */
package nz.pelsavik.send.connections.threads;

import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import nz.pelsavik.send.connections.GenericSocket;

public class TcpServerThread extends Thread {
    private static final String TAG = "TcpServerThread";
    // Member fields
    private ConnectionStatusListener mListener;
    private ServerSocket mServerSocket;
    private Socket mSocket;

    private boolean toDisconnect;
    private int PORT;

    public TcpServerThread(ConnectionStatusListener listener, int port) {
        mListener = listener;
        PORT = port;
    }

    public void stopThread() {
        toDisconnect = true;
        if(mServerSocket != null) {
            try {
                mServerSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void run() {
        mListener.connecting();
        try {
            mServerSocket = new ServerSocket(PORT);
        } catch (IOException e) {
            e.printStackTrace();
            // Without a server there is nothing to accept; the listener decides what comes next
            mListener.disconnected();
            return;
        }
        // Wait for a single incoming connection
        if (!toDisconnect) {
            Log.v(TAG, "Listening for tcp connection");
            try {
                mSocket = mServerSocket.accept();
            } catch (IOException e) {
                // There is no loop here: after a failed accept and a one-second wait, the thread
                // ends with no socket and no callback.
                Log.w(TAG, "Tcp server failed, retrying...");
                try {
                    sleep(1000);
                } catch (InterruptedException e1) {
                } catch (NullPointerException e1) {
                    Log.e(TAG, e1.toString());
                }
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }

        // A stop that arrives after accept() returns suppresses the hand-off.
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
