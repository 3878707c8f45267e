package nz.pelsavik.send.connections;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

import nz.pelsavik.send.Send;

/**
 * GenericSocket is an unifying class for Socket and Bluetooth Socket
 * Works as an alias of either of those and used by rest of the application.
 */
public class GenericSocket {
    private final String TAG = "GenericSocket";

    private BluetoothSocket mBluetoothSocket;
    private Socket mSocket;

    // Flag to check which socket is being used
    private final boolean isSocket;

    /**
     * Constructor for Bluetooth connection
     * @param socket Bluetooth Socket
     */
    public GenericSocket(BluetoothSocket socket) {
        mBluetoothSocket = socket;
        isSocket = false;
    }

    /**
     * Constructor for WiFi Connection
     * @param socket Socket
     */
    public GenericSocket(Socket socket) {
        mSocket = socket;
        isSocket = true;
    }

    /**
     * Tunes the WiFi socket for performance; does nothing for Bluetooth
     */
    public void optimise() {
        if(isSocket) {
            int bufsize, bdp;

            // Setting TCP Nodelays to minimise latency
            try { mSocket.setTcpNoDelay(true); } catch (SocketException e) {}

            // Calculating bdp using bandwidth and delays for both Send and Receive Buffer
            // Wireless quality is assumed to be LAN (delay = 0.1s)
            WifiManager wifiManager = (WifiManager) Send.getAppContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int bandwidth = 0;
            if (wifiInfo != null)
                bandwidth = wifiInfo.getLinkSpeed();
            bdp = (int) ((bandwidth/8) * 0.1F * 1024 * 1024);
            bufsize = bdp;

            // Setting buffer size to bdp; an unknown or slow link keeps the system's sizes
            if (bufsize > 0) try{
                mSocket.setSendBufferSize(bufsize);
                mSocket.setReceiveBufferSize(bufsize);
                Log.v(TAG, "Send Buffer Size is " + mSocket.getSendBufferSize());
                Log.v(TAG, "Receive Buffer Size is " + mSocket.getReceiveBufferSize());
            } catch (SocketException e) {}
        }
    }

    /**
     * Closes the Socket connection
     */
    public void close() throws IOException {
        if(isSocket)
            mSocket.close();
        else
            mBluetoothSocket.close();
    }

    /**
     * Buffer sizes; a Bluetooth socket reports 1024 and ignores changes
     */
    public int getReceiveBufferSize() throws SocketException {
        if(isSocket)
            return mSocket.getReceiveBufferSize();
        return 1024;
    }
    public int getSendBufferSize() throws SocketException {
        if(isSocket)
            return mSocket.getSendBufferSize();
        return 1024;
    }
    public void setSendBufferSize(int bufsize) throws SocketException {
        if(isSocket)
            mSocket.setSendBufferSize(bufsize);
    }
    public void setReceiveBufferSize(int bufsize) throws SocketException {
        if(isSocket)
            mSocket.setReceiveBufferSize(bufsize);
    }

    /**
     * Getter for InputStream
     * @return InputStream
     * @throws IOException
     */
    public InputStream getInputStream() throws IOException {
        if(isSocket)
            return mSocket.getInputStream();
        else
            return mBluetoothSocket.getInputStream();
    }

    /**
     * Getter for OutputStream
     * @return OutputStream
     * @throws IOException
     */
    public OutputStream getOutputStream() throws IOException {
        if(isSocket)
            return mSocket.getOutputStream();
        else
            return mBluetoothSocket.getOutputStream();
    }

    /**
     * Checks if the sockets are connected
     * @return True/False
     */
    public boolean isConnected() {
        if(!isSocket) {
            Log.w(TAG, "Cannot call isConnected on BluetoothSocket");
            return false;
        }
        return mSocket.isConnected();
    }
}
