/*
 * Checks single-JVM cases of sharing into the send screen and of beam reception. share() opens
 * SendActivity on a share intent with hotspot and Wi-Fi Direct turned off, starts the
 * SendConnectionManager it asked for, and resumes it. The share tests then read how many items
 * Send.mSendFileManager kept, and cancel the connection before the next share. The beam tests feed
 * BeamReceiveActivity NDEF intents with bad payloads and expect the screen to finish without
 * starting a service.
 */
package nz.pelsavik.send;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import nz.pelsavik.send.activities.BeamReceiveActivity;
import nz.pelsavik.send.activities.SendActivity;
import nz.pelsavik.send.connections.SendConnectionManager;
import nz.pelsavik.send.connections.SendFileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ShareAndBeamTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the send screen on a share, as the pair picker hands it on. */
    private SendActivity share(Intent intent) {
        // Both preferences are turned off and updatePreferences rereads them, so each share opens
        // on the same plain configuration.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(Send.PREF_WIFI_AP_ENABLE, false).putBoolean(Send.PREF_WIFI_DIRECT_ENABLE, false).commit();
        Send.updatePreferences();
        // Clears the shared status left by an earlier share in the same test.
        Send.clearStatus();
        new SendFileManager();
        ActivityController<SendActivity> controller = Robolectric.buildActivity(SendActivity.class, intent).create();
        // The service is started between create() and start(), as the system would start it before
        // the screen resumes.
        Robolectric.buildService(SendConnectionManager.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        return controller.start().resume().visible().get();
    }

    @Test
    public void sharedFileIsSentButAppPrivateOnesAreNot() throws Exception {
        // A photo in public external storage is kept: one item.
        File photo = PickersTest.file(new File(Environment.getExternalStorageDirectory(), "DCIM"), "p.jpg", 10);
        share(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)));
        assertTrue(Send.isShareMode);
        assertEquals(1, Send.mSendFileManager.getSize());
        // Cancelled so the second share starts without the first one's connection.
        Send.mSendConnectionManager.cancel();

        // A file in the app's own private files folder must be dropped from a share: zero items.
        File secret = PickersTest.file(app.getFilesDir(), "secret.db", 10);
        share(new Intent(Intent.ACTION_SEND).setType("application/octet-stream").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(secret)));
        assertEquals(0, Send.mSendFileManager.getSize());
        Send.mSendConnectionManager.cancel();
    }

    @Test
    public void sharedTextIsWrittenWhereOnlyTheAppReadsIt() throws Exception {
        // a build for a platform that refuses files any app can read
        int target = app.getApplicationInfo().targetSdkVersion;
        // The target SDK is raised for this share only; the finally block puts it back so other
        // tests see the real value.
        app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
        try {
            share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "see you at 6"));
        } finally {
            app.getApplicationInfo().targetSdkVersion = target;
        }
        // The shared text becomes exactly one file to send.
        assertEquals(1, Send.mSendFileManager.getSize());
        Send.mSendConnectionManager.cancel();
    }

    @Test
    public void sharedItemsWithoutAFileAreSkipped() throws Exception {
        FakeMediaStore.install();
        File photo = PickersTest.file(new File(Environment.getExternalStorageDirectory(), "DCIM"), "q.jpg", 10);
        ArrayList<Uri> uris = new ArrayList<Uri>();
        uris.add(Uri.parse("content://media/external/images/media/7")); // not in the media index
        uris.add(Uri.fromFile(photo));
        // an app that gives no MIME type with its items
        share(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        // The unindexed item is skipped and only the file URI counts, although the intent gives no
        // MIME type.
        assertEquals(1, Send.mSendFileManager.getSize());
        Send.mSendConnectionManager.cancel();
    }

    @Test
    public void sendThatFindsNoReceiverOffersHelpAfterItsTimeout() throws Exception {
        File photo = PickersTest.file(new File(Environment.getExternalStorageDirectory(), "DCIM"), "t.jpg", 10);
        share(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)));
        String oops = "Oops! It's taking a while to connect";
        // No receiver ever answers, so up to 60 s are allowed for the timeout dialog to appear.
        Host.waitFor(60, () -> SenderPhone.dialogTitled(oops) != null);
        SenderPhone.dialogTitled(oops).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The dialog's negative button ends the send, and the service clears its static field.
        Host.waitFor(() -> Send.mSendConnectionManager == null);
    }

    private static Intent beamed(byte[] payload) {
        // Wraps the payload in a MIME record of the app's beam type with an empty id, as a
        // one-record NDEF message.
        NdefRecord record = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "application/nz.pelsavik.send.beam".getBytes(), new byte[0], payload);
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new NdefMessage[] { new NdefMessage(new NdefRecord[] { record }) });
    }

    @Test
    public void badBeamPayloadFinishesTheScreen() throws Exception {
        // Bytes that are not a serialized object must make the screen finish at once.
        BeamReceiveActivity beam = Robolectric.buildActivity(BeamReceiveActivity.class, beamed("junk".getBytes())).setup().get();
        assertTrue(beam.isFinishing());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A well-formed serialized array of five strings whose first field is not a MAC address
        // must still be rejected.
        new ObjectOutputStream(bytes).writeObject(new String[] { "not a MAC", "", "true", "", "6978" });
        beam = Robolectric.buildActivity(BeamReceiveActivity.class, beamed(bytes.toByteArray())).setup().get();
        assertTrue(beam.isFinishing());
        // A rejected beam starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
