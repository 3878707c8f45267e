/*
 * Exchanges InfoPacket objects over a newly connected socket. With start(true), the side sends its
 * packet on a SendInfoThread, then reads the peer's on a PacketListenThread and reports
 * handshakeCompleted(). With start(false), it reads first, replies through sendResponse(), and
 * reports completion once its own packet is written. An IOException on either step calls the
 * listener's disconnected().
 */
package nz.pelsavik.send.connections.threads;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.OutputStream;

import nz.pelsavik.send.InfoPacket;
import nz.pelsavik.send.Send;
import nz.pelsavik.send.connections.GenericSocket;
import nz.pelsavik.send.connections.PacketInputStream;
import nz.pelsavik.send.helpers.WifiDirectHelper;

public class HandshakeThread {
	private static final String TAG = "HandShakeThread";
	private InputStream mInputStream;
	private OutputStream mOutputStream;
	private ConnectionStatusListener mListener;
	private SendInfoThread mSendInfoThread;
	private PacketListenThread mPacketListenThread;
	/**
	 * Decides the order of the exchange and which thread reports completion.
	 */
	private boolean initiate;
	private GenericSocket mSocket;
	/**
	 * Written by PacketListenThread. On the responding side it is set before the reply thread
	 * starts, so completion carries the peer's packet.
	 */
	private InfoPacket mInfoPacket;

	public HandshakeThread(ConnectionStatusListener listener, GenericSocket socket) {
		mListener = listener;
		mSocket = socket;
		try {
			mInputStream = socket.getInputStream();
			mOutputStream = socket.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void start(boolean initiate) {
		this.initiate = initiate;
		if (initiate) {
			mSendInfoThread = new SendInfoThread();
			mSendInfoThread.start();
		} else {
			mPacketListenThread = new PacketListenThread();
			mPacketListenThread.start();
		}
	}

	private void sendResponse() {
		mSendInfoThread = new SendInfoThread();
		mSendInfoThread.start();
	}

	public void stopThread() {
		if (mSendInfoThread != null) mSendInfoThread.interrupt();
		if (mPacketListenThread != null) mPacketListenThread.interrupt();
	}

	class SendInfoThread extends Thread {
		public SendInfoThread() {
		}

		@Override
		public void run() {
			// An empty nickname is replaced once by the Bluetooth adapter's name and kept in
			// Send.NICKNAME.
			if (Send.NICKNAME.equals("")) {
				Send.NICKNAME = BluetoothAdapter.getDefaultAdapter().getName();
			}
			InfoPacket infoPacket = new InfoPacket(Send.getAppContext());
			if (Send.API >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) infoPacket.wifi_direct = WifiDirectHelper.isEnabled;
			try {
				mOutputStream = mSocket.getOutputStream();
				// A new ObjectOutputStream writes a stream header first, which the
				// PacketInputStream on the other end reads before the object.
				ObjectOutputStream out = new ObjectOutputStream(mOutputStream);
				out.writeObject(infoPacket);
				out.flush();
				Log.v(TAG, "Sent info packet");
				
				if (!initiate) {
					Log.v(TAG, "Handshake completed");
					mListener.handshakeCompleted(mInfoPacket);
				} else {
					mPacketListenThread = new PacketListenThread();
					mPacketListenThread.start();
				}
			} catch (IOException e) {
				Log.e(TAG, "Cannot send InfoPacket");
				mListener.disconnected();
			}
		}
	}

	class PacketListenThread extends Thread {
		@Override
		public void run() {
			try {
				mInputStream = mSocket.getInputStream();
				ObjectInputStream in = new PacketInputStream(mInputStream);
				// Blocks until the peer's packet arrives. A failed read leaves mInfoPacket null,
				// so neither a reply nor completion follows; the two non-IO failures also skip
				// disconnected().
				mInfoPacket = (InfoPacket) in.readObject();
				Log.v(TAG, "Received info packet");
			} catch (OptionalDataException e) {
			} catch (ClassNotFoundException e) {
				Log.e(TAG, "Unexpected incoming packet");
			} catch (IOException e) {
				Log.e(TAG, "Connection terminated while waiting for InfoPacket");
				mListener.disconnected();
			}
			if (mInfoPacket != null) {
				if (!initiate) {
					Log.v(TAG, "Sending response");
					sendResponse();
				} else {
					Log.v(TAG, "Handshake completed");
					mListener.handshakeCompleted(mInfoPacket);
				}
			}
		}
	}

}
