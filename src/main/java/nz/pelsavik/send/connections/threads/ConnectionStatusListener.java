/*
 * Callbacks the connect, server and handshake threads use to report progress, new sockets,
 * finished handshakes and dropped links.
 */
package nz.pelsavik.send.connections.threads;

import nz.pelsavik.send.InfoPacket;
import nz.pelsavik.send.connections.GenericSocket;

public interface ConnectionStatusListener {
	public void connecting();
	public void disconnected();
	public void connected(GenericSocket mSocket);
	public void handshakeCompleted(InfoPacket remoteInfo);
}
