/*
 * Dials a TCP server and hands the connected socket to the listener. The String constructor
 * targets a host for plain Wi-Fi. The InetAddress constructor sets wifi_direct and connects
 * through an unconnected socket bound first. run() calls connecting() and retries every second
 * until a connect succeeds or stopThread() sets toDisconnect.
 */
package nz.pelsavik.send.connections.threads;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import nz.pelsavik.send.connections.GenericSocket;

public class TcpConnectThread extends Thread {
    private static final String TAG = "TcpConnectThread";
    private ConnectionStatusListener mListener;
    private String TCP_ADDRESS;
    private InetAddress TCP_INET_ADDRESS;
    private final int TCP_PORT;
    private Socket mSocket;
    private boolean toDisconnect, wifi_direct;


    public TcpConnectThread(String address, int port, ConnectionStatusListener listener) {
        TCP_ADDRESS = address;
        TCP_PORT = port;

        mListener = listener;
    }

    public TcpConnectThread(InetAddress address, int port, ConnectionStatusListener listener) {
        wifi_direct = true;
        TCP_INET_ADDRESS = address;
        TCP_PORT = port;

        mListener = listener;
    }

    public void stopThread() {
        toDisconnect = true;
        // The interrupt cuts short a retry sleep so the loop sees toDisconnect.
        interrupt();
    }

    public void run() {
        mListener.connecting();
        while(!toDisconnect) {
            try {
                if (wifi_direct) {
                    Log.v(TAG, "Connecting to wifi direct");
                    mSocket = new Socket();
                    // bind(null) lets the system pick the local address and port.
                    mSocket.bind(null);
                    mSocket.connect(new InetSocketAddress(TCP_INET_ADDRESS, TCP_PORT));
                } else {
                    Log.v(TAG, "Connecting to wifi");
                    mSocket = new Socket(TCP_ADDRESS, TCP_PORT);
                }
                break;
            } catch (IOException e) {
                // The failed attempt's socket is closed before the next one
                if (mSocket != null) {
                    try {
                        mSocket.close();
                    } catch (IOException ignored) {
                    }
                }
                try {
                    sleep(1000);
                } catch (InterruptedException e1) {
                }
                continue;
            }

        }

        // Reports only a socket whose connect succeeded. A loop ended by stopThread() after failed
        // attempts reports nothing.
        if (mSocket != null && mSocket.isConnected()) {
            Log.v(TAG, "Obtained tcp socket");
            mListener.connected(new GenericSocket(mSocket));
        }
    }

}
