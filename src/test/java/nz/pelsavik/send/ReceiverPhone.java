/*
 * Plays the receiving phone in its own JVM. It waits for the sender to put its Wi-Fi Direct
 * network name on the shared Air, then opens the receive screen (or the beam screen with the
 * sender's NFC payload) and starts the receive service that screen asked for. It then joins the
 * network and answers Bluetooth discovery as the radios would. The send.mode property picks the
 * ending: drop halts the JVM mid-handshake, cancel presses the transfer dialog's Cancel, and the
 * rest wait for the closing toast. After a completed run it checks each file byte for byte, the
 * history and pair tables, the restored name and Wi-Fi, and the RECEIVED list.
 */
package nz.pelsavik.send;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.widget.ListView;

import nz.pelsavik.send.activities.BeamReceiveActivity;
import nz.pelsavik.send.activities.LaunchPad;
import nz.pelsavik.send.activities.ReceiveActivity;
import nz.pelsavik.send.connections.ReceiveConnectionManager;
import nz.pelsavik.send.databases.HistoryProvider;
import nz.pelsavik.send.databases.PairProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/**
 * The receiving phone: the app in a JVM of its own, started by TransferTest. Not run by the
 * test run itself; its system properties say where the air is, what to expect and what to do.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiverPhone {

    @Test
    public void receive() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Reads and writes the same air folder that TransferTest hands to the sender, so what one
        // phone says the other hears.
        Air air = new Air(new File(System.getProperty("send.air")));
        String mode = System.getProperty("send.mode");
        // These are this phone's Bluetooth address and name. SenderPhone stores the address as its
        // pair, and the name must be back in place at the end.
        Air.phone("00:11:22:AA:BB:CC", "Receiver phone");

        // The sender says ssid only after it has said beam, so once ssid is heard the beam payload
        // is surely there too.
        Host.waitFor(60, () -> air.heard("ssid") != null);
        Activity screen;
        if (mode.equals("beam")) {
            // The payload crosses the air as Base64 text; decoding gives back the exact NDEF bytes
            // the sender's pair picker built.
            byte[] payload = Base64.decode(air.heard("beam"), Base64.DEFAULT);
            // Imitates the platform's NFC dispatch: an NDEF_DISCOVERED intent with the app's beam
            // MIME type and the decoded message as its only NDEF message.
            Intent ndef = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("application/nz.pelsavik.send.beam")
                    .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { new NdefMessage(payload) });
            screen = Robolectric.buildActivity(BeamReceiveActivity.class, ndef).setup().get();
        } else {
            // onWindowFocusChanged(true) is called by hand, as the platform would call it once the
            // window is shown.
            screen = Robolectric.buildActivity(ReceiveActivity.class).setup().get();
            ((ReceiveActivity) screen).onWindowFocusChanged(true);
        }
        // Robolectric only records the service request, so the intent is read back here and
        // ReceiveConnectionManager is created and started from it.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ReceiveConnectionManager.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(ReceiveConnectionManager.class, service).create().startCommand(0, 1);

        String ssid = air.heard("ssid");
        // The sender's network comes into range only after the service is running.
        Air.inRange(ssid);
        Host.waitFor(60, () -> air.heard("btname") != null);
        String sender = air.heard("btname");
        // The sender is discoverable: it answers each discovery this phone runs, until it joins
        Host.waitFor(60, () -> {
            if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) Air.discovered(sender);
            return Air.joining(ssid);
        });
        // Once the app asks to join, the join is reported as done.
        Air.connected(ssid);

        if (mode.equals("drop")) {
            // The phone walks away once the file list is in, before it answers
            Field receive = ReceiveConnectionManager.class.getDeclaredField("mWifiDirectReceive");
            receive.setAccessible(true);
            // Waits until the live manager has set its receive field.
            Host.waitFor(60, () -> receive.get(Send.mReceiveConnectionManager) != null);
            while (!Send.pendingTransfer) Thread.sleep(5);
            // a moment later, with the sender waiting for the answer
            Thread.sleep(1000);
            // halt ends the JVM at once with status 0, without shutdown hooks or the rest of
            // JUnit, so the test passes while the sender sees the link vanish mid-handshake.
            Runtime.getRuntime().halt(0);
        }

        if (mode.equals("cancel")) {
            ReceiveActivity receive = (ReceiveActivity) screen;
            // Waits up to 120 s for the dialog that shows the running transfer.
            Host.waitFor(120, () -> receive.transferDialog != null && receive.transferDialog.isShowing());
            receive.transferDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            Host.waitFor(30, () -> Send.mReceiveConnectionManager == null);
            assertEquals("Transfer cancelled", ShadowToast.getTextOfLatestToast());
            // The half-received 1 GiB file must be deleted after the cancel; the wait ends once it
            // is gone from the save folder.
            Host.waitFor(30, () -> !new File(Environment.getExternalStorageDirectory(), Send.SAVE_LOCATION + "/huge.bin").exists());
            return;
        }
        // These are the sender's own paths on the shared file system, used here as the originals
        // to compare against.
        String[] sent = System.getProperty("send.files").split(File.pathSeparator);
        if (mode.equals("partial")) {
            Host.waitFor(120, () -> "Some files not transferred".equals(ShadowToast.getTextOfLatestToast()));
            Host.waitFor(30, () -> Send.mReceiveConnectionManager == null);
            // In partial mode, the sender cancels during huge.bin. So only the first file,
            // note.txt, must have arrived whole, and huge.bin must not be left behind.
            sent = new String[] { sent[0] };
            File folder = new File(Environment.getExternalStorageDirectory(), Send.SAVE_LOCATION);
            assertFalse(new File(folder, "huge.bin").exists());
        }
        else {
            Host.waitFor(120, () -> "Files Received!".equals(ShadowToast.getTextOfLatestToast()));
            Host.waitFor(30, () -> Send.mReceiveConnectionManager == null);
        }

        File folder = new File(Environment.getExternalStorageDirectory(), Send.SAVE_LOCATION);
        for (String path : sent) {
            File original = new File(path);
            File received = new File(folder, original.getName());
            // Compares the full contents; the file name is the assertion message, so a failure
            // names the file that differs.
            assertArrayEquals(received.getName(), Files.readAllBytes(original.toPath()), Files.readAllBytes(received.toPath()));
        }
        Cursor history = app.getContentResolver().query(HistoryProvider.CONTENT_URI, null, null, null, null);
        // Expects one history row per file received, so 2 normally and 1 in partial mode.
        assertEquals(sent.length, history.getCount());
        Cursor pairs = app.getContentResolver().query(PairProvider.CONTENT_URI, null, null, null, null);
        assertTrue(pairs.moveToFirst());
        // The stored pair is the sender's Bluetooth address that SenderPhone set with Air.phone.
        assertEquals("00:11:22:33:44:55", pairs.getString(pairs.getColumnIndex("Bluetooth_MAC")));
        assertEquals("Receiver phone", BluetoothAdapter.getDefaultAdapter().getName());
        assertTrue(Air.wifi().isWifiEnabled());

        // the RECEIVED page lists them
        LaunchPad pad = Robolectric.buildActivity(LaunchPad.class).setup().get();
        assertEquals(1, ((ViewPager) pad.findViewById(R.id.pager)).getCurrentItem());
        ListView list = Send.mHistoryFragment.getListView();
        int rows = sent.length;
        // The RECEIVED list shows one row per history entry. The check waits for the count because
        // the list may fill after the screen is set up.
        Host.waitFor(() -> list.getChildCount() == rows);
    }
}
