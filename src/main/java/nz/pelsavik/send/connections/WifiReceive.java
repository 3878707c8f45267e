/*
 * Manages the receiving end of a TCP link over Wi‑Fi: in WIFI_AP mode it listens on Send.WIFI_PORT
 * as a server, otherwise it connects as a client to the given address and port. The connect
 * threads report back through the ConnectionStatusListener callbacks: connected() takes the socket
 * streams and starts a handshake, handshakeCompleted() starts a ListenThread that reads one
 * FileListPacket and posts it to the handler, and disconnected() reports status and may retry. A
 * retry closes every thread and stream, then calls start() again after a pause. The toDisconnect
 * flag (set by stop() and the cancellation thread) and the shared Send.pendingTransfer and
 * Send.terminated flags suppress retries and status reports.
 */
package nz.pelsavik.send.connections;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OptionalDataException;
import java.io.OutputStream;

import nz.pelsavik.send.FileListPacket;
import nz.pelsavik.send.InfoPacket;
import nz.pelsavik.send.Send;
import nz.pelsavik.send.connections.threads.ConnectionStatusListener;
import nz.pelsavik.send.connections.threads.HandshakeThread;
import nz.pelsavik.send.connections.threads.TcpConnectThread;
import nz.pelsavik.send.connections.threads.TcpServerThread;
import nz.pelsavik.send.helpers.Enums;

/**
 * Receiving side of WIFI, WIFI_AP or WIFI_DIRECT connections
 */

public class WifiReceive implements ConnectionStatusListener{
    private final String TAG = "WifiReceive";
    private final Handler mHandler; // message handler

    /**
     * Address and port are read only in the client branch of getSocket(); the AP server branch
     * ignores them.
     */
    private String SERVER_ADDRESS;                 // set by caller, used when acting as a wifi client
    private int SERVER_PORT;            // set by caller, used when acting as a wifi client

    private TcpServerThread mServerThread;                        // WIFI socket (server)
    private TcpConnectThread mConnectThread;                      // WIFI socket (client)
    private HandshakeThread mHandshakeThread;
    private ListenThread mListenThread;
    private GenericSocket mSocket;

    private InputStream mInStream;                             // Wifi input stream
    private OutputStream mOutStream;                           // Wifi output stream

    /**
     * Set by retry() and cleared when a ListenThread starts, so reset() does not begin a second
     * retry while one is already in progress.
     */
    private boolean retrying = false;
    /**
     * Each of the three handled modes sets exactly one of these flags; they decide which handler
     * channel status messages go to.
     */
    private boolean wifiDirectMode;
    private boolean wifiMode;
    private boolean wifiApMode;

    /**
     * Written and read from several threads (callbacks, ListenThread, sendCancellation), with no
     * synchronization.
     */
    public boolean toDisconnect = false;

    public WifiReceive(Handler handler, boolean beamMode, String address, int port, Enums.ConnectModes mode) {
        mHandler = handler;
        SERVER_ADDRESS = address;
        SERVER_PORT = port;

        switch (mode) {
            case WIFI:
                wifiMode = true;
                break;
            case WIFI_DIRECT:
                wifiDirectMode = true;
                break;
            case WIFI_AP:
                wifiApMode = true;
        }
    }

    /**
     * Wraps an already open socket and sets no mode flag, so disconnected() and
     * handshakeCompleted() send no handler messages for an instance built this way.
     */
    public WifiReceive(GenericSocket socket, Handler handler) {
        mSocket = socket;
        mHandler = handler;
    }

    public void start() {
        // Cleared before connecting so callbacks from the new attempt are not mistaken for a
        // requested stop.
        toDisconnect = false;
        getSocket();
    }

    public void stop() {
        // Set before closing so the disconnect and IOException that closing triggers neither
        // report DISCONNECTED nor retry.
        toDisconnect = true;
        closeConnections();
    }

    public void getSocket() {
        if (wifiApMode) {
            mServerThread = new TcpServerThread(this, Send.WIFI_PORT);
            mServerThread.start();
        } else {
            mConnectThread = new TcpConnectThread(SERVER_ADDRESS, SERVER_PORT, this);
            mConnectThread.start();
        }
    }

    /**
     * Runs on the calling thread and blocks it for 2 seconds; toDisconnect is checked after the
     * sleep, so a stop() during the wait cancels the restart.
     */
    private void retry() {
        retrying = true;
        try {            // Wait 2 seconds before reconnecting
            Thread.sleep(2000);
        } catch (InterruptedException ignored) {
        }

        if (!toDisconnect) {
            closeConnections();

            start();
        }
    }

    /**
     * Waits 1 second on a new thread, then retries only if no retry is already running, so
     * repeated resets during one outage start one reconnect.
     */
    public void reset() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {            // Wait 1 second before retrying
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (!retrying) {
                    retry();
                }
            }
        }).start();
    }

    public void sendConfirmation() {
        new sendConfirmation().start();
    }

    public void sendCancellation() {
        new sendCancellation().start();
    }

    /**
     * Stops the connect threads first, then closes streams and socket; the finally block nulls all
     * three even if a close throws, so the next start() begins from empty state.
     */
    private void closeConnections () {
        if(mServerThread != null) {
            mServerThread.stopThread();
            mServerThread = null;
        }

        if (mConnectThread != null) {
            mConnectThread.stopThread();
            mConnectThread = null;
        }

        if (mListenThread != null) {
            // A blocking read on a socket stream does not respond to interrupt(); the stream and
            // socket closing below is what ends a ListenThread stuck in readObject().
            mListenThread.interrupt();
            mListenThread = null;
        }

        if (mSocket != null) {
            try {
                if (mInStream != null) {
                    mInStream.close();
                }

                if (mOutStream != null) {
                    mOutStream.close();
                }

                if (mSocket != null) {
                    mSocket.close();
                }

            } catch (IOException e) {
                Log.e(TAG, "Cannot close wifi socket");

            } finally {
                mInStream = null;
                mOutStream = null;
                mSocket = null;
            }
        }
    }

    /**
     * ConnectionStatusListener methods
     */
    @Override
    public void connecting() {
        // Always reported on WIFI_STATUS as LISTENING, whatever the mode.
        Message msg = mHandler.obtainMessage(Enums.ConnectionHandler.WIFI_STATUS.ordinal(), Enums.ConnectionStatus.LISTENING.ordinal(), -1, null);
        mHandler.sendMessage(msg);
    }

    /**
     * Getting Wifi Streams and start Handshake Thread
     *
     * @param Socket Socket used to transfer files
     */
    @Override
    public void connected(GenericSocket Socket) {
        mSocket = Socket;

        try {                           //Get input and output streams
            // If getting a stream fails the error is only printed and the handshake is still
            // started with the socket.
            mInStream = mSocket.getInputStream();
            mOutStream = mSocket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }

        mHandshakeThread = new HandshakeThread(this, mSocket);
        mHandshakeThread.start(false);
    }

    @Override
    public void disconnected() {
        // The status channel follows the mode; in AP mode the log still says "wifi".
        if (!toDisconnect && !Send.terminated) {
            String connType;
            if (wifiDirectMode) {
                connType = "wifi direct";
            } else {
                connType = "wifi";
            }

            Log.e(TAG, "Remote " + connType + " disconnected");

            if(wifiApMode) {
                Message msg = mHandler.obtainMessage(Enums.ConnectionHandler.WIFI_AP_STATUS.ordinal(), Enums.ConnectionStatus.DISCONNECTED.ordinal(), -1, null);
                mHandler.sendMessage(msg);
            } else if (wifiMode) {
                Message msg = mHandler.obtainMessage(Enums.ConnectionHandler.WIFI_STATUS.ordinal(), Enums.ConnectionStatus.DISCONNECTED.ordinal(), -1, null);
                mHandler.sendMessage(msg);
            } else if (wifiDirectMode) {
                Message msg = mHandler.obtainMessage(Enums.ConnectionHandler.WIFI_DIRECT_STATUS.ordinal(), Enums.ConnectionStatus.DISCONNECTED.ordinal(), -1, null);
                mHandler.sendMessage(msg);
            }
        }

        // Automatically retry unless a transfer is pending or a disconnect was requested
        if (!Send.pendingTransfer && !toDisconnect && !Send.terminated) {
            Log.v(TAG, "wifi retrying");
            retry();
        }
    }

    /**
     * Starts ListenThread once handshake is done
     */
    @Override
    public void handshakeCompleted(InfoPacket remoteInfo) {
        Log.v(TAG, "Wifi handshake completed");

        // The listener starts before the socket is handed to the main thread, so the file list can
        // be read as soon as it is sent.
        mListenThread = new ListenThread();          // listen to remote and prepare for receiving of file list
        mListenThread.start();

        // Send socket and remote device info to main thread
        if(wifiDirectMode) {
            // In every mode the socket message is sent before the CONNECTED status carrying the
            // remote InfoPacket.
            Message msg = mHandler.obtainMessage(Enums.ConnectionHandler.WIFI_DIRECT_SOCKET.ordinal(), -1, -1, mSocket);
            mHandler.sendMessage(msg);

            msg = mHandler.obtainMessage(Enums.ConnectionHandler.WIFI_DIRECT_STATUS.ordinal(), Enums.ConnectionStatus.CONNECTED.ordinal(), -1, remoteInfo);
            mHandler.sendMessage(msg);
        } else if(wifiApMode) {
            Message msg = mHandler.obtainMessage(Enums.ConnectionHandler.WIFI_SOCKET.ordinal(), -1, -1, mSocket);
            mHandler.sendMessage(msg);

            msg = mHandler.obtainMessage(Enums.ConnectionHandler.WIFI_AP_STATUS.ordinal(), Enums.ConnectionStatus.CONNECTED.ordinal(), -1, remoteInfo);
            mHandler.sendMessage(msg);
        } else if (wifiMode){
            //WIFI connect mode
            Message msg = mHandler.obtainMessage(Enums.ConnectionHandler.WIFI_SOCKET.ordinal(), -1, -1, mSocket);
            mHandler.sendMessage(msg);

            msg = mHandler.obtainMessage(Enums.ConnectionHandler.WIFI_STATUS.ordinal(), Enums.ConnectionStatus.CONNECTED.ordinal(), -1, remoteInfo);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Listen to file list packet from remote side
     */
    public class ListenThread extends Thread {

        FileListPacket packet = null;

        @Override
        public void run() {
            // Reaching this point ends the retry cycle, allowing reset() to trigger another retry
            // later.
            retrying = false;
            try {
                // Reads exactly one object; the thread ends after it, so any later file list needs
                // a new ListenThread.
                ObjectInputStream mIn = new PacketInputStream(new BufferedInputStream(mInStream));
                packet = (FileListPacket) mIn.readObject();

                // Marks a transfer as pending, which blocks automatic retries in disconnected()
                // and below.
                Send.pendingTransfer = true;
                FileListPacket fileList = packet;

                // Create the message for the receiver activity
                Message msg = mHandler.obtainMessage(Enums.ConnectionHandler.RECEIVE_INITIATE.ordinal(), -1, -1, fileList);
                mHandler.sendMessage(msg);
            } catch (ClassNotFoundException e) {
            } catch (OptionalDataException e) {
            } catch (IOException e) {

                if (!toDisconnect && !Send.terminated) {
                    Log.e(TAG, "Remote wifi device disconnected");
                    // Sent on WIFI_STATUS in every mode, unlike disconnected(), which picks the
                    // channel by mode.
                    Message msg = mHandler.obtainMessage(Enums.ConnectionHandler.WIFI_STATUS.ordinal(), Enums.ConnectionStatus.DISCONNECTED.ordinal(), -1, null);
                    mHandler.sendMessage(msg);
                }

                if (!Send.pendingTransfer && !toDisconnect && !Send.terminated) {
                    Log.v(TAG, "wifi retrying");
                    retry();
                }

            }
        }
    }

    /**
     * Sending integer 100 to remote side to indicate confirmation
     * Using a new thread to send
     */
    private class sendConfirmation extends Thread {

        @Override
        public void run() {

            try {
                // The wrapper is flushed but not closed, so the socket stream stays open; writeInt
                // sends four bytes, high byte first.
                DataOutputStream mOut = new DataOutputStream(new BufferedOutputStream(mOutStream));
                mOut.writeInt(100);
                mOut.flush();
            } catch (IOException e) {
                Log.e(TAG, "Cannot send confirmation");

                Message msg;
                // Only Wi‑Fi Direct uses its own channel; AP and plain Wi‑Fi both report on
                // WIFI_STATUS here.
                if(wifiDirectMode ) {
                    msg = mHandler.obtainMessage(Enums.ConnectionHandler.WIFI_DIRECT_STATUS.ordinal(), Enums.ConnectionStatus.DISCONNECTED.ordinal(), -1, null);
                } else {
                    msg = mHandler.obtainMessage(Enums.ConnectionHandler.WIFI_STATUS.ordinal(), Enums.ConnectionStatus.DISCONNECTED.ordinal(), -1, null);
                }

                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Sending integer 200 to remote side to indicate cancellation of file transfer
     * Using a new thread to send
     */
    private class sendCancellation extends Thread{

        @Override
        public void run() {

            try {
                DataOutputStream mOut = new DataOutputStream(new BufferedOutputStream(mOutStream));
                mOut.writeInt(200);
                mOut.flush();
                toDisconnect = true;
            } catch (IOException e) {
                return;
            } finally{
                // Set whether or not the write succeeded, so the disconnect that follows a
                // cancellation neither reports nor retries.
                toDisconnect = true;
            }
        }
    }

}
