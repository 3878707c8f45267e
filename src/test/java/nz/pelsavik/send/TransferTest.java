package nz.pelsavik.send;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import nz.pelsavik.send.activities.SendActivity;
import nz.pelsavik.send.connections.SendConnectionManager;
import nz.pelsavik.send.connections.SendFileManager;
import nz.pelsavik.send.databases.PairProvider;
import nz.pelsavik.send.helpers.WifiDirectHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Two phones: this JVM is the sender, a second JVM (ReceiverPhone) the receiver; the files go
 * over TCP on 127.0.0.1, and Air carries what the radios would.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    static final String SSID = "DIRECT-xy-Send";

    private final Application app = RuntimeEnvironment.getApplication();
    private final File work = new File("target/transfer-" + System.nanoTime()).getAbsoluteFile();
    private final Air air = new Air(new File(work, "air"));
    private Process receiver;
    private File log;

    @Before
    public void sender() {
        Air.phone("00:11:22:33:44:55", "Sender phone");
    }

    @After
    public void stop() {
        if (receiver != null) receiver.destroyForcibly();
    }

    private List<File> files() throws Exception {
        List<File> files = new ArrayList<File>();
        File dir = new File(work, "files");
        dir.mkdirs();
        byte[] big = new byte[300 * 1024];
        new Random(1).nextBytes(big);
        for (String name : new String[] { "photo.jpg", "note.txt" }) {
            File f = new File(dir, name);
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(name.equals("note.txt") ? "hello".getBytes() : big);
            }
            files.add(f);
        }
        return files;
    }

    private void startReceiver(String mode, List<File> files) throws Exception {
        StringBuilder paths = new StringBuilder();
        for (File f : files) paths.append(paths.length() == 0 ? "" : File.pathSeparator).append(f.getPath());
        log = new File(work, "receiver.log");
        receiver = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Xmx2g", "-Drobolectric.usePreinstrumentedJars=false",
                "-Dsend.wifi.direct.host=127.0.0.1", "-Dsend.air=" + air.dir, "-Dsend.receiver=" + mode,
                "-Dsend.files=" + paths, "-cp", System.getProperty("java.class.path"),
                "org.junit.runner.JUnitCore", ReceiverPhone.class.getName())
                .redirectErrorStream(true).redirectOutput(log).start();
    }

    private void receiverPassed() throws Exception {
        assertTrue(receiver.waitFor(180, TimeUnit.SECONDS));
        assertEquals("receiver failed, see " + log, 0, receiver.exitValue());
    }

    /** The host's part while the sender connects: the Wi-Fi Direct group and Bluetooth prompts. */
    private void air(SendActivity send) throws Exception {
        Field field = WifiDirectHelper.class.getDeclaredField("channel");
        field.setAccessible(true);
        Host.waitFor(30, () -> field.get(null) != null);
        WifiP2pManager.Channel channel = (WifiP2pManager.Channel) field.get(null);
        WifiP2pManager p2p = (WifiP2pManager) app.getSystemService(Context.WIFI_P2P_SERVICE);
        WifiP2pGroup group = new WifiP2pGroup();
        group.setNetworkName(SSID);
        group.setPassphrase("passphrase1");
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = true;
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        shadowOf(p2p).setGroupInfo(channel, group);
        shadowOf(p2p).setConnectionInfo(channel, info);
        air.say("ssid", SSID);

        // "Make Device Discoverable": OK, then the system's prompt is allowed for 120 s
        AlertDialog[] hint = new AlertDialog[1];
        Host.waitFor(30, () -> (hint[0] = dialogTitled("Make Device Discoverable")) != null);
        hint[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> {
            Intent next = shadowOf(send).peekNextStartedActivityForResult() == null ? null
                    : shadowOf(send).peekNextStartedActivityForResult().intent;
            return next != null && BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE.equals(next.getAction());
        });
        shadowOf(send).receiveResult(shadowOf(send).getNextStartedActivityForResult().intent, 120, null);
        Host.waitFor(() -> BluetoothAdapter.getDefaultAdapter().getName().startsWith("Send|"));
        air.say("btname", BluetoothAdapter.getDefaultAdapter().getName());
    }

    static AlertDialog dialogTitled(String title) {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
                return (AlertDialog) d;
        return null;
    }

    private SendActivity openSend(Intent intent) {
        SendActivity send = Robolectric.buildActivity(SendActivity.class, intent).setup().get();
        Robolectric.buildService(SendConnectionManager.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        return send;
    }

    /** As QRActivity hands over a scanned receiver. */
    private static Intent scanned() {
        new SendFileManager();
        return new Intent().putExtra("btMAC", "00:11:22:AA:BB:CC").putExtra("wifiMAC", "02:00:00:00:00:02")
                .putExtra("wifi_direct", true).putExtra("wifiIP", "").putExtra("wifiPort", Send.WIFI_PORT);
    }

    @Test
    public void twoFilesMoveByteExact() throws Exception {
        List<File> files = files();
        startReceiver("screen", files);
        SendActivity send = openSend(scanned());
        send.onFileSelected(files);
        air(send);

        Host.waitFor(120, () -> "File Sent!".equals(ShadowToast.getTextOfLatestToast()));
        Host.waitFor(30, () -> Send.mSendConnectionManager == null);
        receiverPassed();

        Cursor pairs = app.getContentResolver().query(PairProvider.CONTENT_URI, null, null, null, null);
        assertTrue(pairs.moveToFirst());
        assertEquals("Receiver phone", pairs.getString(pairs.getColumnIndex("Name")));
        assertEquals("Sender phone", BluetoothAdapter.getDefaultAdapter().getName());
        assertTrue(Air.wifi().isWifiEnabled());
    }
}
