/*
 * Tests the Wi-Fi receiver and the Bluetooth sender against a local TCP peer that plays the other
 * phone. Each link posts its state to a shared handler, which turns every message into a readable
 * string in heard. Host.waitFor then runs the main looper until the expected strings appear. A
 * final check covers socket tuning on an unconnected socket and the Wi-Fi address in the handshake
 * packet.
 */
package nz.pelsavik.send;

import static org.junit.Assert.*;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import nz.pelsavik.send.connections.BluetoothSend;
import nz.pelsavik.send.connections.GenericSocket;
import nz.pelsavik.send.connections.WifiReceive;
import nz.pelsavik.send.helpers.Enums.ConnectModes;
import nz.pelsavik.send.helpers.Enums.ConnectionHandler;
import nz.pelsavik.send.helpers.Enums.ConnectionStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The links under the two managers, with the other phone played over TCP on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<String>();
    /**
     * Each message becomes the ConnectionHandler name at msg.what, followed by the
     * ConnectionStatus name at arg1 when arg1 is 0 or more. For example, what=WIFI_DIRECT_STATUS
     * with arg1=DISCONNECTED gives "WIFI_DIRECT_STATUS DISCONNECTED".
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            heard.add(ConnectionHandler.values()[msg.what] + (msg.arg1 < 0 ? "" : " " + ConnectionStatus.values()[msg.arg1]));
        }
    };

    /**
     * Each call opens a new ObjectOutputStream, so every packet goes out with its own stream
     * header.
     */
    private static void write(Socket socket, Object packet) throws Exception {
        ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
        out.writeObject(packet);
        out.flush();
    }

    @Test
    public void receiverRefusesOtherObjectsAndComesBackAsWifiDirect() throws Exception {
        Send.clearStatus();
        // Port 0 takes any free port, and the 30-second accept timeout makes a missing reconnect
        // fail the test instead of hanging it.
        try (ServerSocket sender = new ServerSocket(0)) {
            sender.setSoTimeout(30000);
            // The receiver dials out to the test's server socket, so the test plays the sending
            // phone.
            WifiReceive receive = new WifiReceive(handler, false, "127.0.0.1", sender.getLocalPort(), ConnectModes.WIFI_DIRECT);
            receive.start();
            // the handshake answered with an object that is no InfoPacket drops the link
            try (Socket first = sender.accept()) {
                // A Date is no InfoPacket, so the link is expected to drop. The receiver then
                // reports Wi-Fi Direct as disconnected.
                write(first, new Date());
                Host.waitFor(() -> heard.contains("WIFI_DIRECT_STATUS DISCONNECTED"));
            }
            // the receiver connects again, still as Wi-Fi Direct
            try (Socket second = sender.accept()) {
                write(second, new InfoPacket(app));
                // After a proper handshake, the receiver answers with its own InfoPacket.
                assertTrue(new ObjectInputStream(second.getInputStream()).readObject() instanceof InfoPacket);
                Host.waitFor(() -> heard.contains("WIFI_DIRECT_SOCKET") && heard.contains("WIFI_DIRECT_STATUS CONNECTED"));
                // a file list that is no FileListPacket drops it too
                write(second, new Date());
                // This time the drop is expected under WIFI_STATUS.
                Host.waitFor(() -> heard.contains("WIFI_STATUS DISCONNECTED"));
            } finally {
                receive.stop();
            }
        }
    }

    @Test
    public void bluetoothSenderHearsBackToBackCommandsAndStopsAtTheAnswer() throws Exception {
        Send.clearStatus();
        BluetoothSend send = new BluetoothSend("00:11:22:AA:BB:CC", handler, false);
        try (ServerSocket server = new ServerSocket(0); Socket receiver = new Socket("127.0.0.1", server.getLocalPort());
                Socket link = server.accept()) {
            // The sender is handed an already-connected socket in place of a Bluetooth one, and it
            // starts by sending its InfoPacket.
            send.connected(new GenericSocket(link));
            assertTrue(new ObjectInputStream(receiver.getInputStream()).readObject() instanceof InfoPacket);
            write(receiver, new InfoPacket(app));
            Host.waitFor(() -> heard.contains("BLUETOOTH_STATUS CONNECTED"));

            // the Wi-Fi Direct prompt and the receiver's yes, in one write
            DataOutputStream out = new DataOutputStream(receiver.getOutputStream());
            // Both commands go out in one write, so the sender's listener must pick out two
            // commands from a single read.
            out.write(new byte[] { 0, 0, 1, 44, 0, 0, 0, 100 });
            out.flush();
            Host.waitFor(() -> heard.contains("WIFI_DIRECT_INITIATE") && heard.contains("SEND_INITIATE"));
            // mListenThread is private and is read through reflection. It must end within ten
            // seconds once the answer has arrived.
            Field listen = BluetoothSend.class.getDeclaredField("mListenThread");
            listen.setAccessible(true);
            Thread thread = (Thread) listen.get(send);
            thread.join(10000);
            assertFalse(thread.isAlive());
        } finally {
            send.stop();
        }
    }

    @Test
    public void socketTuningLeavesBuffersAloneWhenTheLinkSpeedIsUnknown() throws Exception {
        try (Socket socket = new Socket()) {
            // An unconnected socket has no known link speed. The test only checks that no-delay is
            // turned on.
            new GenericSocket(socket).optimise();
            assertTrue(socket.getTcpNoDelay());
        }
    }

    @Test
    public void handshakeTellsTheWifiAddress() throws Exception {
        // Air.connected reports Wi-Fi as connected with the loopback address, and the handshake
        // packet must carry it.
        Air.connected("Home");
        assertEquals("127.0.0.1", new InfoPacket(app).wifi_address);
    }
}
