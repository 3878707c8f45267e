/*
 * Plays the sending phone in its own JVM. send.mode picks how the send begins: the pair picker
 * with a shared intent, an NFC beam, the QR scanner, or the plain Wi-Fi fallback. The send screen
 * and its SendConnectionManager are then started as the system would start them. air() then plays
 * the platform: it fakes a formed Wi-Fi Direct group owned by this phone, puts its network name on
 * the air and, after the discoverable prompts, puts the changed Bluetooth name there for
 * ReceiverPhone. The run ends by waiting for the mode's toast and checking that the service is
 * gone, the pair is stored, and the name and Wi-Fi are restored.
 */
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
import android.net.Uri;
import android.preference.PreferenceManager;
import android.nfc.NdefMessage;
import android.util.Base64;
import android.widget.ListView;

import com.google.zxing.Result;

import nz.pelsavik.send.activities.PairPickerActivity;
import nz.pelsavik.send.activities.QRActivity;
import nz.pelsavik.send.activities.SendActivity;
import nz.pelsavik.send.connections.SendConnectionManager;
import nz.pelsavik.send.connections.SendFileManager;
import nz.pelsavik.send.databases.PairProvider;
import nz.pelsavik.send.helpers.WifiDirectHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The sending phone: the app in a JVM of its own, started by TransferTest. Not run by the test
 * run itself; its system properties say where the air is, what to send and how.
 */
@RunWith(RobolectricTestRunner.class)
public class SenderPhone {
    /**
     * This name is both the faked group's network name and the ssid put on the air; the receiver
     * joins by it.
     */
    static final String SSID = "DIRECT-xy-Send";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The air folder comes from send.air, the same path TransferTest passes to ReceiverPhone.
     */
    private final Air air = new Air(new File(System.getProperty("send.air")));
    /**
     * Holds the files to send, in the order given by send.files; the receiver compares them in the
     * same order.
     */
    private final List<File> files = new ArrayList<File>();

    /** The host's part while the sender connects: the Wi-Fi Direct group and Bluetooth prompts. */
    private void air(SendActivity send) throws Exception {
        // WifiDirectHelper keeps its channel in a static field. The shadow's group and connection
        // info are stored per channel, so the wait lasts until the app has set it.
        Field field = WifiDirectHelper.class.getDeclaredField("channel");
        field.setAccessible(true);
        Host.waitFor(30, () -> field.get(null) != null);
        WifiP2pManager.Channel channel = (WifiP2pManager.Channel) field.get(null);
        WifiP2pManager p2p = (WifiP2pManager) app.getSystemService(Context.WIFI_P2P_SERVICE);
        // The group carries the ssid and a passphrase the app can read as if the platform had
        // formed it.
        WifiP2pGroup group = new WifiP2pGroup();
        group.setNetworkName(SSID);
        group.setPassphrase("passphrase1");
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = true;
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        shadowOf(p2p).setGroupInfo(channel, group);
        shadowOf(p2p).setConnectionInfo(channel, info);
        // Said only after the group info is in place, since the receiver starts its whole connect
        // once it hears ssid.
        air.say("ssid", SSID);

        // "Make Device Discoverable": OK, then the system's prompt is allowed for 120 s
        AlertDialog[] hint = new AlertDialog[1];
        // A one-slot array lets the lambda store the dialog it finds, since a lambda can only
        // capture effectively final locals.
        Host.waitFor(30, () -> (hint[0] = dialogTitled("Make Device Discoverable")) != null);
        hint[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Polls until the app has asked the system, with startActivityForResult, for Bluetooth
        // discoverability.
        Host.waitFor(() -> {
            Intent next = shadowOf(send).peekNextStartedActivityForResult() == null ? null
                    : shadowOf(send).peekNextStartedActivityForResult().intent;
            return next != null && BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE.equals(next.getAction());
        });
        // The granted seconds come back as the result code, so 120 here means the user allowed 120
        // s.
        shadowOf(send).receiveResult(shadowOf(send).getNextStartedActivityForResult().intent, 120, null);
        // The app renames the adapter to a name starting with Send| once discoverable; the whole
        // name is said as btname so the receiver can match it during discovery.
        Host.waitFor(() -> BluetoothAdapter.getDefaultAdapter().getName().startsWith("Send|"));
        air.say("btname", BluetoothAdapter.getDefaultAdapter().getName());
    }

    /**
     * Checks every dialog shown so far and returns the first AlertDialog that is still showing
     * with exactly this title, or null. ShareAndBeamTest uses it too.
     */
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

    /** Hotspot and Wi-Fi Direct off, on a phone connected to a Wi-Fi network. */
    private void plainWifi() throws Exception {
        // Turns off both the hotspot and Wi-Fi Direct, and updatePreferences makes the app reread
        // them, so only the plain Wi-Fi path is left.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(Send.PREF_WIFI_AP_ENABLE, false).putBoolean(Send.PREF_WIFI_DIRECT_ENABLE, false).commit();
        Send.updatePreferences();
        // The phone starts out on the Home network.
        Air.connected("Home");
        new SendFileManager();
        SendActivity send = Robolectric.buildActivity(SendActivity.class, new Intent()).setup().get();
        Robolectric.buildService(SendConnectionManager.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // the phone joins its network again, and the sender tells its address over Bluetooth
        Host.waitFor(() -> {
            // Repeated on each poll, so whenever the app drops and rejoins the network, the rejoin
            // is answered.
            Air.connected("Home");
            return BluetoothAdapter.getDefaultAdapter().getName().startsWith("Sender IP:|");
        });
        // The fallback must not show the no-network dialog or close the send screen.
        assertNull(dialogTitled("Peer-To-Peer Network Not Available"));
        assertFalse(send.isFinishing());
    }

    @Test
    public void send() throws Exception {
        // The address is the one ReceiverPhone expects in its pair table; the name must be
        // restored by the end.
        Air.phone("00:11:22:33:44:55", "Sender phone");
        for (String path : System.getProperty("send.files").split(File.pathSeparator)) files.add(new File(path));
        String mode = System.getProperty("send.mode");
        PairPickerActivity picker;
        Intent toSend;
        // The wifi test starts no receiver, so the run ends once plainWifi's checks pass.
        if (mode.equals("wifi")) {
            plainWifi();
            return;
        } else if (mode.equals("share") || mode.equals("text")) {
            // Stores the receiver as the only pair, so the picker list has exactly one row to
            // click.
            PairPickerTest.addPair("00:11:22:AA:BB:CC", "Receiver phone", "Phone");
            ArrayList<Uri> uris = new ArrayList<Uri>();
            for (File f : files) uris.add(Uri.fromFile(f));
            // Text mode shares the first file's contents as EXTRA_TEXT; share mode sends every
            // file as a stream with the wildcard type.
            Intent share = mode.equals("text")
                    ? new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, new String(Files.readAllBytes(files.get(0).toPath())))
                    : new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            picker = Robolectric.buildActivity(PairPickerActivity.class, share).setup().get();
            ListView list = (ListView) picker.findViewById(android.R.id.list);
            Host.waitFor(() -> list.getChildCount() == 1);
            // Clicking the single row makes the picker start the send screen with the share.
            list.performItemClick(list.getChildAt(0), 0, 0);
            toSend = shadowOf(picker).getNextStartedActivity();
        } else if (mode.equals("beam")) {
            picker = Robolectric.buildActivity(PairPickerActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
            // Builds the NDEF message this phone would beam and puts its bytes on the air as
            // Base64 for ReceiverPhone.
            NdefMessage beam = picker.createNdefMessage(null);
            air.say("beam", Base64.encodeToString(beam.toByteArray(), Base64.DEFAULT));
            // Reporting the push as complete makes the picker start the send screen, flagged with
            // the Beam Mode extra.
            picker.onNdefPushComplete(null);
            toSend = shadowOf(picker).getNextStartedActivity();
            assertTrue(toSend.getBooleanExtra("Beam Mode", false));
        } else {
            // HOME's Send: the pair picker, Add, then the scanner reads the receiver's code
            picker = Robolectric.buildActivity(PairPickerActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
            picker.onClickAdd(null);
            QRActivity scanner = Robolectric.buildActivity(QRActivity.class, shadowOf(picker).getNextStartedActivity()).setup().get();
            // The scanned text begins with the receiver's Bluetooth address, which ReceiverPhone
            // set, and ends with the app's Wi-Fi port.
            scanner.handleDecode(new Result("00:11:22:AA:BB:CC/02:00:00:00:00:02//1/" + Send.WIFI_PORT, null, null, null), null);
            toSend = shadowOf(scanner).getNextStartedActivity();
        }

        // The system starts the service that the send screen asks for
        ActivityController<SendActivity> controller = Robolectric.buildActivity(SendActivity.class, toSend).create();
        Robolectric.buildService(SendConnectionManager.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        SendActivity send = controller.start().postCreate(null).resume().visible().get();
        // Share mode is expected only for share and text, where the items come inside the intent.
        assertEquals(mode.equals("share") || mode.equals("text"), Send.isShareMode);
        // In other modes the files are handed over as if the user had picked them.
        if (!Send.isShareMode) send.onFileSelected(files);
        air(send);

        if (mode.equals("cancel")) {
            // Cancel once the first file is through and the second is on its way
            Host.waitFor(120, () -> send.transferDialog != null
                    && String.valueOf(shadowOf(send.transferDialog).getMessage()).contains("huge.bin"));
            send.transferDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        }
        // The mode decides the toast: the sender's own cancel, an abort from the receiver's
        // cancel, a drop by the receiver, or success.
        String expected = mode.equals("cancel") ? "Transfer cancelled" : mode.equals("aborted") ? "Transfer Aborted"
                : mode.equals("dropped") ? "Receiver phone cancelled the transfer" : "File Sent!";
        Host.waitFor(120, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
        // The service's end clears Send.mSendConnectionManager to null.
        Host.waitFor(30, () -> Send.mSendConnectionManager == null);
        Cursor pairs = app.getContentResolver().query(PairProvider.CONTENT_URI, null, null, null, null);
        assertTrue(pairs.moveToFirst());
        // The pair is stored under the receiver's Bluetooth name.
        assertEquals("Receiver phone", pairs.getString(pairs.getColumnIndex("Name")));
        assertEquals("Sender phone", BluetoothAdapter.getDefaultAdapter().getName());
        assertTrue(Air.wifi().isWifiEnabled());
    }
}
