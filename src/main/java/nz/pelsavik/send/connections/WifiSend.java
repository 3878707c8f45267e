/*
 * Keeps one Wi-Fi TCP link. In AP mode it dials the stored address, and in every other mode it
 * listens on Send.WIFI_PORT; the chosen thread reports back through the ConnectionStatusListener
 * callbacks. connected() keeps the socket's streams and starts a handshake as initiator.
 * handshakeCompleted() then starts ListenThread and posts the socket and a CONNECTED status to the
 * Handler, using message codes chosen by mode. stop() sets toDisconnect and start() clears it;
 * together with the static Send flags, this flag decides whether a dropped link is reported and
 * whether retry() tears everything down and calls start() again.
 */
package nz.pelsavik.send.connections;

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
import nz.pelsavik.send.connections.threads.ConnectionStatusListener;
import nz.pelsavik.send.connections.threads.HandshakeThread;
import nz.pelsavik.send.connections.threads.TcpConnectThread;
import nz.pelsavik.send.connections.threads.TcpServerThread;
import nz.pelsavik.send.helpers.Enums;
import nz.pelsavik.send.helpers.Enums.ConnectModes;
import nz.pelsavik.send.helpers.Enums.ConnectionHandler;
import nz.pelsavik.send.helpers.Enums.ConnectionStatus;

public class WifiSend implements ConnectionStatusListener {
	private final String TAG = "WifiSend";
	private final Handler mHandler;
	/**
	 * Set from connectMode in the constructor. Both stay false for other modes, which selects the
	 * listening server path and the plain Wi-Fi message codes.
	 */
	private boolean wifiDirectMode, wifiApMode;

	/**
	 * Set by retry() and cleared once a ListenThread runs, so reset() does not start a second
	 * retry while one is still pending.
	 */
	private boolean retrying = false;

	// Member fields
	private InputStream mInStream;
	private OutputStream mOutStream;
	private String address;
	private GenericSocket mSocket;
	private TcpServerThread mServerThread;
	private TcpConnectThread mConnectThread;
	private HandshakeThread mHandshakeThread;

	/**
	 * Lets a requested stop pass without being reported as a remote disconnect and without a
	 * reconnect.
	 */
	private boolean toDisconnect = false;
	private ListenThread mListenThread;

	/**
	 * Stores address and handler and sets at most one of the two mode flags.
	 */
	public WifiSend(String address, int port, Handler handler, boolean server, Enums.ConnectModes connectMode) {
		switch (connectMode) {
			case WIFI_DIRECT:
				wifiDirectMode = true;
				break;
			case WIFI_AP:
				wifiApMode = true;
				break;
			default:
				break;
		}
		this.address = address;
		mHandler = handler;
	}

	public void start() {
		toDisconnect = false;
		getSocket();
	}

	public void stop() {
		toDisconnect = true;
		closeConnections();
	}

	/**
	 * Wi-Fi Direct also takes the server path here. Either thread later calls connecting() and, on
	 * success, connected().
	 */
	private void getSocket() {
		if (wifiApMode) {
			mConnectThread = new TcpConnectThread(address, Send.WIFI_PORT, this);
			mConnectThread.start();
		} else {
			mServerThread = new TcpServerThread(this, Send.WIFI_PORT);
			mServerThread.start();
		}
	}

	/**
	 * Blocks the calling thread for two seconds. The checks after the sleep catch a stop() or
	 * termination that arrived during the wait, and Wi-Fi Direct is never restarted from here.
	 */
	private void retry() {
		retrying = true;
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
		}
		if (!toDisconnect && !Send.terminated && !wifiDirectMode) {
			closeConnections();
			start();
		}
	}

	/**
	 * Runs on a new thread so the caller is not blocked. With the two seconds inside retry(), a
	 * restart begins about three seconds after the call.
	 */
	public void reset() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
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

	/**
	 * Stops the connect and server threads before the socket is closed. The finally block nulls
	 * the stream and socket fields even when a close throws, so the next start() begins from empty
	 * state.
	 */
	private void closeConnections() {
		if (mConnectThread != null) {
			mConnectThread.stopThread();
			mConnectThread = null;
		}
		if (mServerThread != null) {
			mServerThread.stopThread();
			mServerThread = null;
		}
		if (mListenThread != null) {
			mListenThread.interrupt();
			mListenThread = null;
		}

		if (mSocket != null) { // Close the socket and its streams
			try {
				if (mInStream != null)
					mInStream.close();
				if (mOutStream != null)
					mOutStream.close();
				if (mSocket != null)
					mSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "Cannot close bluetooth socket");
			} finally {
				mInStream = null;
				mOutStream = null;
				mSocket = null;
			}
		}
	}

	@Override
	public void connecting() {
		Message msg = mHandler.obtainMessage(ConnectionHandler.WIFI_STATUS.ordinal(), ConnectionStatus.CONNECTING.ordinal(), -1, null);
		mHandler.sendMessage(msg);
	}

	/**
	 * Called from TcpConnectThread or TcpServerThread. The streams are kept for ListenThread and
	 * closeConnections(), and start(true) makes this side send its InfoPacket first.
	 */
	@Override
	public void connected(GenericSocket Socket) {
		mSocket = Socket;
		try {
			mInStream = mSocket.getInputStream();
			mOutStream = mSocket.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}

		mHandshakeThread = new HandshakeThread(this, mSocket);
		mHandshakeThread.start(true);
	}

	/**
	 * Also called by TcpServerThread when its server socket cannot open, so that failure leads to
	 * a retry as well.
	 */
	@Override
	public void disconnected() {
		if (!toDisconnect && !Send.terminated) {
			Log.e(TAG, "Remote"+(wifiDirectMode?"wifi direct":"wifi")+"disconnected");
			Message msg = mHandler.obtainMessage(ConnectionHandler.WIFI_STATUS.ordinal(), ConnectionStatus.DISCONNECTED.ordinal(), -1, null);
			mHandler.sendMessage(msg);
		}
		// Retries inline, holding the calling thread for the wait.
		if (!Send.pendingTransfer && !toDisconnect && !Send.terminated && !wifiDirectMode) {
			Log.v(TAG, "wifi retrying");
			retry();
		}
	}

	@Override
	public void handshakeCompleted(InfoPacket remoteInfo) {
		if (wifiDirectMode) {
			Log.v(TAG, "Wifi Direct handshake completed");
		} else {
			Log.v(TAG, "Wifi handshake completed");
		}
		mListenThread = new ListenThread();
		mListenThread.start();

		Message msg;
		// Each branch posts the socket first and then CONNECTED with the peer's InfoPacket. AP and
		// plain Wi-Fi share WIFI_SOCKET but use different status codes.
		if (wifiApMode)/* wifi AP */{
			msg = mHandler.obtainMessage(ConnectionHandler.WIFI_SOCKET.ordinal(), -1, -1, mSocket);
			mHandler.sendMessage(msg);
			msg = mHandler.obtainMessage(ConnectionHandler.WIFI_AP_STATUS.ordinal(), ConnectionStatus.CONNECTED.ordinal(), -1, remoteInfo);
			mHandler.sendMessage(msg);
		} else if (wifiDirectMode)/* wifi direct */{
			msg = mHandler.obtainMessage(ConnectionHandler.WIFI_DIRECT_SOCKET.ordinal(), -1, -1, mSocket);
			mHandler.sendMessage(msg);
			msg = mHandler.obtainMessage(ConnectionHandler.WIFI_DIRECT_STATUS.ordinal(), ConnectionStatus.CONNECTED.ordinal(), -1, remoteInfo);
			mHandler.sendMessage(msg);
		} else/* normal wifi */{
			msg = mHandler.obtainMessage(ConnectionHandler.WIFI_SOCKET.ordinal(), -1, -1, mSocket);
			mHandler.sendMessage(msg);
			msg = mHandler.obtainMessage(ConnectionHandler.WIFI_STATUS.ordinal(), ConnectionStatus.CONNECTED.ordinal(), -1, remoteInfo);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Reads one int command from the peer, posts the matching message and ends; other values are
	 * ignored. A read failure counts as the peer leaving.
	 */
	public class ListenThread extends Thread {
		private boolean disconnected = false;

		@Override
		public void run() {
			retrying = false;
			Message msg;
			try {
				DataInputStream dis = new DataInputStream(new BufferedInputStream(mInStream));
				int fileTransferRequest = dis.readInt();
				switch (fileTransferRequest) {
				case 100: // file transfer request
					msg = mHandler.obtainMessage(ConnectionHandler.SEND_INITIATE.ordinal(), -1, -1, null);
					mHandler.sendMessage(msg);
					break;
				case 200: // terminate connection
					msg = mHandler.obtainMessage(ConnectionHandler.TERMINATE.ordinal(), -1, -1, null);
					mHandler.sendMessage(msg);
					break;
				}
			} catch (IOException e) {
				if (!toDisconnect && !Send.terminated && !disconnected) {
					disconnected = true;
					Log.e(TAG, "Remote wifi device disconnected");
					msg = null;
					// Wi-Fi Direct mode wins; otherwise the connection manager's current mode
					// picks the status code.
					if (wifiDirectMode) {
						msg = mHandler.obtainMessage(ConnectionHandler.WIFI_DIRECT_STATUS.ordinal(), ConnectionStatus.DISCONNECTED.ordinal(), -1, null);
					} else if (Send.mSendConnectionManager.connected == ConnectModes.WIFI_AP) {
						msg = mHandler.obtainMessage(ConnectionHandler.WIFI_AP_STATUS.ordinal(), ConnectionStatus.DISCONNECTED.ordinal(), -1, null);
					} else if (Send.mSendConnectionManager.connected == ConnectModes.WIFI) {
						msg = mHandler.obtainMessage(ConnectionHandler.WIFI_STATUS.ordinal(), ConnectionStatus.DISCONNECTED.ordinal(), -1, null);
					} else if (Send.mSendConnectionManager.connected == ConnectModes.WIFI_DIRECT) {
						msg = mHandler.obtainMessage(ConnectionHandler.WIFI_DIRECT_STATUS.ordinal(), ConnectionStatus.DISCONNECTED.ordinal(), -1, null);
					}
					mHandler.sendMessage(msg);
				}
				// No reconnect while a transfer is pending or running, or once one has finished.
				if (!Send.transferFinished && !Send.transferring && !Send.pendingTransfer && !toDisconnect && !Send.terminated) {
					retry();
				}
			}
		}
	}

}
