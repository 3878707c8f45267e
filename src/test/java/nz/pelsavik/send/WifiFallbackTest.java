package nz.pelsavik.send;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.preference.PreferenceManager;

import nz.pelsavik.send.activities.SendActivity;
import nz.pelsavik.send.connections.SendConnectionManager;
import nz.pelsavik.send.connections.SendFileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WifiFallbackTest {

    @Test
    public void plainWifiReconnectsAndTellsItsAddressOverBluetooth() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(Send.PREF_WIFI_AP_ENABLE, false).putBoolean(Send.PREF_WIFI_DIRECT_ENABLE, false).commit();
        Send.updatePreferences();
        Send.clearStatus();
        Air.phone("00:11:22:33:44:55", "Sender phone");
        Air.connected("Home");

        new SendFileManager();
        SendActivity send = Robolectric.buildActivity(SendActivity.class, new Intent()).setup().get();
        Robolectric.buildService(SendConnectionManager.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // the phone joins its network again
        Host.waitFor(() -> { Air.connected("Home"); return BluetoothAdapter.getDefaultAdapter().getName().startsWith("Sender IP:|"); });
        assertNull(SenderPhone.dialogTitled("Peer-To-Peer Network Not Available"));
        assertFalse(send.isFinishing());
        Send.mSendConnectionManager.cancel();
    }
}
