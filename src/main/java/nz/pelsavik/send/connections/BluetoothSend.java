package nz.pelsavik.send.connections;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import nz.pelsavik.send.InfoPacket;
import nz.pelsavik.send.Send;
import nz.pelsavik.send.connections.threads.BluetoothConnectThread;
import nz.pelsavik.send.connections.threads.BluetoothServerThread;
import nz.pelsavik.send.connections.threads.ConnectionStatusListener;
import nz.pelsavik.send.connections.threads.HandshakeThread;
import nz.pelsavik.send.helpers.Enums;

/**
 * Class responsible for handling all Bluetooth connections as Sender
 */
@SuppressLint("NewApi")
public class BluetoothSend implements ConnectionStatusListener {

    // Member fields
    private final String TAG = "BluetoothSend";

    // Member Objects
    private GenericSocket mSocket;     //! Socket connecting to Bluetooth
    private String RECEIVE_ADDRESS;    //! Address of the receiving end
    private final Handler mHandler;    //! Handler to communicate with the UI

    // Bluetooth members
    private BluetoothAdapter mAdapter;       // Local Bluetooth adapter
    private BluetoothConnectThread mConnectThread;
    private BluetoothServerThread mServerThread;
    private HandshakeThread mHandshakeThread;
    private BluetoothServerSocket mServerSocket;
    private OutputStream mOutStream;
    private ListenThread mListenThread;
    private InputStream mInStream;

    // Flags
    public boolean toDisconnect = false;
    private boolean BEAM_MODE;

    /**
     * Constructor for the sending bluetooth connection
     * @param address Address of the receiving device
     * @param handler Handler to update the UI
     */
    public BluetoothSend(String address, Handler handler, boolean mode) {
        RECEIVE_ADDRESS = address;
        mHandler  = handler;
        BEAM_MODE = mode;
    }

    /**
     * Updates the toDisconnect flag, and prepares the bluetooth connection
     */
    public void start() {
        toDisconnect = false;
        getSocket();
    }

    /**
     * Updates the toDisconnect flag, and closes the connections
     */
    public void stop(){
        toDisconnect = true;
        closeConnections();
    }

    /**
     * Checks if bluetooth is available
     * @return True if available, false otherwise
     */
    public boolean bluetoothStatus() {
        boolean connectionStatus = false;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mAdapter != null) {
            connectionStatus = mAdapter.isEnabled();
        }
        return connectionStatus;
    }

    /**
     * Disables the bluetooth adapter
     */
    public void disableBt() {
        if (mAdapter != null) {
            mAdapter.disable();
        }
    }

    /**
     * Enables the bluetooth adapter
     * @return True on success, false otherwise
     */
    public boolean bluetoothInit() {
        boolean connectionStatus = false;
        if (mAdapter != null) {
            connectionStatus = mAdapter.enable();
        }
        return connectionStatus;
    }



    /**
     * Waits for some time to let things establish, then restarts the connection
     */
    public void retry() {
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {}
        // Continue with retry only if we are not transferring and terminate is not pressed
        if(!toDisconnect && !Send.terminated && !Send.pendingTransfer && !Send.transferring) {
            closeConnections();
            getSocket();
        }
    }

    /**
     * Prepares the bluetooth connection, used from {@link #start()} and {@link #retry()}
     */
    private void getSocket() {
        if(BEAM_MODE) {
            mServerThread = new BluetoothServerThread(this);
            mServerThread.start();
        }
        else {
            mConnectThread = new BluetoothConnectThread(RECEIVE_ADDRESS, this);
            mConnectThread.start();
        }
    }

    /**
     * Closes all the open sockets and connections from senders/receivers
     */
    private synchronized void closeConnections() {
        // Stopping handshake thread
        if (mHandshakeThread != null) {
            mHandshakeThread.stopThread();
            mHandshakeThread = null;
        }

        // Stopping the listen thread
        if (mListenThread != null) {
            mListenThread.interrupt();
            mListenThread = null;
        }

        // Stopping the Connect thread
        if (mConnectThread != null) {
            mConnectThread.stopThread();
            mConnectThread = null;
        }

        // Stopping the Server thread
        if (mServerThread != null) {
            mServerThread.stopThread();
            mServerThread = null;
        }

        // Close the server socket
        if(mServerSocket != null) {
            try {
                mServerSocket.close();
                mServerSocket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Close the socket
        if(mSocket != null) {
            try {
                // Close the input, output streams and socket
                if(mInStream != null) mInStream.close();
                if(mOutStream != null) mOutStream.close();
                if(mSocket   != null) mSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "Cannot close bluetooth socket");
            } finally {
                mInStream = null;
                mOutStream = null;
                mSocket = null;
            }
        }
    }

    /**
     * Interface function to display the UI that a connection has started
     */
    @Override
    public void connecting() {
        Log.v(TAG, "Connecting with Bluetooth");
        Message msg = mHandler.obtainMessage(Enums.ConnectionHandler.BLUETOOTH_STATUS.ordinal(),
                Enums.ConnectionStatus.CONNECTING.ordinal(), -1, null);
        mHandler.sendMessage(msg);
    }

    /**
     * Interface function to display that handshake is started, Calls {@link HandshakeThread}
     * @param Socket Socket connection
     */
    @Override
    public void connected(GenericSocket Socket) {
        Log.v(TAG, "Bluetooth Connected, begin handshake");
        mSocket = Socket;

        // Starting the handshake as the sending side
        mHandshakeThread = new HandshakeThread(this, mSocket);
        mHandshakeThread.start(true);

        try {
            mInStream = mSocket.getInputStream();
            mOutStream = mSocket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Displays that connection is disconnected, shows the UI
     */
    @Override
    public void disconnected() {
        // Disconnected, Firing a message to the UI
        if(!toDisconnect && !Send.terminated) {
            Log.e(TAG, "Remote bluetooth device disconnected");
            Message msg = mHandler.obtainMessage(Enums.ConnectionHandler.BLUETOOTH_STATUS.ordinal(),
                    Enums.ConnectionStatus.DISCONNECTED.ordinal(), -1, null);
            mHandler.sendMessage(msg);
        }

        //retrying only if no transfer is pending, running or finished
        if(!Send.transferFinished && !Send.transferring && !Send.pendingTransfer
                && !toDisconnect && !Send.terminated) {
            Log.v(TAG, "bluetooth retrying");
            retry();
        }
    }

    /**
     * Interface function to display that HandshakeThread is finished. Shows the UI of the next step
     * @param remoteInfo  Info about the remote device
     */
    @Override
    public void handshakeCompleted(InfoPacket remoteInfo) {
        Log.v(TAG, "Handshake completed, listening...");
        mListenThread = new ListenThread();
        mListenThread.start();

        Message msg = mHandler.obtainMessage(Enums.ConnectionHandler.BLUETOOTH_SOCKET.ordinal(),
                -1, -1, mSocket);
        mHandler.sendMessage(msg);

        msg = mHandler.obtainMessage(Enums.ConnectionHandler.BLUETOOTH_STATUS.ordinal(),
                Enums.ConnectionStatus.CONNECTED.ordinal(), -1, remoteInfo);
        mHandler.sendMessage(msg);
    }

    /**
     * ListenThread listens for int commands using {@link #mInStream} and fires messages accordingly
     * Commands: 100 confirmation, 200 terminate, 300 wifi direct prompt
     */
    public class ListenThread extends Thread {
        private boolean end = false;

        @Override
        public void run() {
            int command;
            // One buffer for the whole link, so a command read ahead is not lost
            DataInputStream dis = new DataInputStream(new BufferedInputStream(mInStream));

            // Keep receiving commands until the answer comes or disconnected
            while (!end && !toDisconnect) {
                try{
                    // Reading just an int command from bluetooth
                    command = dis.readInt();

                    // Fire message accordingly
                    Message msg;
                    switch (command) {
                        case 100:
                            msg = mHandler.obtainMessage(Enums.ConnectionHandler.SEND_INITIATE.ordinal(),
                                    -1, -1, null);
                            mHandler.sendMessage(msg);
                            end = true;
                            break;
                        case 200:
                            msg = mHandler.obtainMessage(Enums.ConnectionHandler.TERMINATE.ordinal(),
                                    -1, -1, null);
                            mHandler.sendMessage(msg);
                            end = true;
                            break;
                        case 300:
                            msg = mHandler.obtainMessage(Enums.ConnectionHandler.WIFI_DIRECT_INITIATE.ordinal(),
                                    -1, -1, null);
                            mHandler.sendMessage(msg);
                            break;
                        default:
                            break;
                    }
                } catch (IOException e) {
                    disconnected();
                    return;
                }
            }
        }
    }
}
