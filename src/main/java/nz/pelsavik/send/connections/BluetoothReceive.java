package nz.pelsavik.send.connections;

import android.bluetooth.BluetoothAdapter;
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
import nz.pelsavik.send.connections.threads.BluetoothConnectThread;
import nz.pelsavik.send.connections.threads.BluetoothServerThread;
import nz.pelsavik.send.connections.threads.ConnectionStatusListener;
import nz.pelsavik.send.connections.threads.HandshakeThread;
import nz.pelsavik.send.helpers.Enums;

/**
 * Class responsible for handling all Bluetooth connections as Receiver
 */
public class BluetoothReceive implements ConnectionStatusListener {

    // Member fields
    private final String TAG = "BluetoothServer";

    // Member Objects
    private GenericSocket mSocket; //! Socket connecting to Bluetooth
    private final Handler mHandler; //! Handler to communicate with the UI

    // Bluetooth members
    // Local Bluetooth adapter
    private BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
    // Background threads
    private BluetoothServerThread mServerThread;
    private BluetoothConnectThread mConnectThread;
    private HandshakeThread mHandshakeThread;
    /** Socket Connection I/O streams **/
    private InputStream mInStream;
    private OutputStream mOutStream;
    private ListenThread mListenThread;

    // Flags
    public boolean toDisconnect;
    public boolean BEAM_MODE;
    private String RECEIVE_ADDRESS;

    /**
     * Constructor for the receiving bluetooth connection
     * @param handler Handler to update the UI
     */
    public BluetoothReceive(Handler handler, String address, boolean mode) {
        mHandler = handler;
        BEAM_MODE = mode;
        RECEIVE_ADDRESS = address;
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
     * Prepares the bluetooth connection, used from {@link BluetoothReceive#start()}
     * and {@link BluetoothReceive#retry()}
     */
    public void getSocket() {
        Log.v(TAG, "GetSocket Beam mode? " + BEAM_MODE);
        if(!BEAM_MODE) {
            mServerThread = new BluetoothServerThread(this);
            mServerThread.start();
        }
        else {
            mConnectThread = new BluetoothConnectThread(RECEIVE_ADDRESS, this);
            mConnectThread.start();
        }
    }

    /**
     * Checks if bluetooth is available
     * @return True if available, false otherwise
     */
    public boolean bluetoothStatus() {
        if (mAdapter != null) {
            return mAdapter.isEnabled();
        }
        return false;
    }

    /**
     * Disables the bluetooth adapter
     */
    public void disableBt(){
        if(mAdapter != null) {
            mAdapter.disable();
        }
    }

    /**
     * Enables the bluetooth adapter
     * @return True on success, false otherwise
     */
    public boolean bluetoothInit() {
        boolean connectionStatus = false;
        if(mAdapter != null) {
            connectionStatus = mAdapter.enable();
        }
        return connectionStatus;
    }

    /**
     * Waits for some time using a {@link Thread#sleep(long)} call and retry the connection
     * Calls {@link BluetoothReceive#getSocket()}
     */
    public void retry() {
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {}
        if(!toDisconnect && !Send.terminated && !Send.pendingTransfer && !Send.transferring) {
            closeConnections();
            getSocket();
        }
    }

    /**
     * Sends a prompt for the sender to initiate the wifi direct connection
     */
    public void sendWifiDirectPrompt(){
        new Thread(){
            @Override
            public void run() {
                try {
                    Log.v(TAG, "Sending wifi direct prompt");
                    DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(mOutStream));
                    dos.writeInt(300);
                    dos.flush();
                }
                catch (IOException e) {
                    Log.e(TAG, "Cannot send WifiDirectPrompt");
                    disconnected();
                }
            }
        }.start();
    }

    /**
     * Sends a confirmation to the sender
     */
    public void sendConfirmation() {
        new Thread(){
            @Override
            public void run() {
                try {
                    DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(mOutStream));
                    dos.writeInt(100);
                    dos.flush();
                }
                catch (IOException e) {
                    Log.e(TAG, "Cannot send confirmation");
                    Message msg = mHandler.obtainMessage(Enums.ConnectionHandler.BLUETOOTH_STATUS.ordinal(),
                            Enums.ConnectionStatus.DISCONNECTED.ordinal(), -1, null);
                    mHandler.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * Closes all the open sockets and connections from senders/receivers
     */
    private void closeConnections() {
        // Stopping handshake thread
        if(mHandshakeThread != null) {
            mHandshakeThread.stopThread();
            mHandshakeThread = null;
        }

        // Stopping the connect thread
        if(mConnectThread != null) {
            mConnectThread.stopThread();
            mConnectThread=null;
        }

        // Stopping the server thread
        if(mServerThread != null) {
            mServerThread.stopThread();
            mServerThread=null;
        }

        // Interrupt the listening thread
        if(mListenThread != null) {
            mListenThread.interrupt();
            mListenThread = null;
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
     * Interface function to display that bluetooth is in listening mode
     */
    @Override
    public void connecting() {
        Log.v(TAG, "Connecting with Bluetooth");
        Message msg = mHandler.obtainMessage(Enums.ConnectionHandler.BLUETOOTH_STATUS.ordinal(),
                Enums.ConnectionStatus.LISTENING.ordinal(), -1, null);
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
        try {
            mInStream = mSocket.getInputStream();
            mOutStream = mSocket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Starting the handshake as the receiving side
        mHandshakeThread = new HandshakeThread(this, mSocket);
        mHandshakeThread.start(false);
    }

    /**
     * Displays that connection is disconnected, shows the UI
     */
    @Override
    public void disconnected() {
        Log.e(TAG, "Remote bluetooth device disconnected");
        if(!toDisconnect && !Send.terminated) {
            Message msg = mHandler.obtainMessage(Enums.ConnectionHandler.BLUETOOTH_STATUS.ordinal(),
                    Enums.ConnectionStatus.DISCONNECTED.ordinal(), -1, null);
            mHandler.sendMessage(msg);
        }
        // retry connection if no transfer is pending or running
        if(!Send.pendingTransfer && !Send.transferring && !toDisconnect && !Send.terminated) {
            Log.v(TAG, "bluetooth retrying");
            retry();
        }
    }

    /**
     * Interface function to display that HandshakeThread is finished. Shows the UI of the next step
     * @param remoteInfo Info about the sending device
     */
    @Override
    public void handshakeCompleted(InfoPacket remoteInfo) {
        // Starting a thread to listen to the incoming packets
        mListenThread = new ListenThread();
        mListenThread.start();

        // sending wifi prompt too for the other device to initiate the wifi connection
        if(Send.wifiDirectListening)
            sendWifiDirectPrompt();

        Message msg = mHandler.obtainMessage(Enums.ConnectionHandler.BLUETOOTH_SOCKET.ordinal(),
                -1, -1, mSocket);
        mHandler.sendMessage(msg);

        Log.v(TAG, "Bluetooth connected");
        msg = mHandler.obtainMessage(Enums.ConnectionHandler.BLUETOOTH_STATUS.ordinal(),
                Enums.ConnectionStatus.CONNECTED.ordinal(), -1, remoteInfo);
        mHandler.sendMessage(msg);
    }

    /**
     * ListenThread is a background thread listening for an incoming FileListPacket on bluetooth
     */
    public class ListenThread extends Thread {
        FileListPacket packet = null;

        @Override
        public void run() {
            // One buffer for the whole link, so bytes it reads ahead belong to the next packet
            BufferedInputStream in = new BufferedInputStream(mInStream);
            while (!toDisconnect && !Send.pendingTransfer) {
                ObjectInputStream objectInputStream;

                try {
                    objectInputStream = new PacketInputStream(in);
                    Object object = objectInputStream.readObject();

                    if(object.getClass() == FileListPacket.class)
                    {
                        packet = ((FileListPacket)object);

                        Send.pendingTransfer = true;

                        // Send this packet to the UI
                        Message msg = mHandler.obtainMessage(Enums.ConnectionHandler.RECEIVE_INITIATE.ordinal(),
                                -1, -1, packet);
                        mHandler.sendMessage(msg);
                    }
                } catch (ClassNotFoundException | OptionalDataException e) {
                    // Not a valid object, keep listening
                } catch (IOException e) {
                    disconnected();
                    return;
                }
            }
        }
    }
}
