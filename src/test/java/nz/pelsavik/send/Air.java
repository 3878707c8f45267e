package nz.pelsavik.send;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

/**
 * The air between two phones, each the app in its own JVM: what one radio sends, the other's
 * host hears, through files in a folder both runs share. The rest travels over TCP on 127.0.0.1.
 */
final class Air {
    final File dir;

    Air(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    void say(String what, String value) throws Exception {
        File tmp = new File(dir, what + ".tmp");
        Files.write(tmp.toPath(), value.getBytes(StandardCharsets.UTF_8));
        tmp.renameTo(new File(dir, what));
    }

    String heard(String what) throws Exception {
        File f = new File(dir, what);
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
    }

    /**
     * A phone with its Bluetooth on and Wi-Fi on, not connected to any network. The app has run on
     * it before, so its nickname is the phone's name.
     */
    static void phone(String btAddress, String btName) {
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bt).setEnabled(true);
        shadowOf(bt).setAddress(btAddress);
        bt.setName(btName);
        wifi().setWifiEnabled(true);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(Send.PREF_NICKNAME, btName).commit();
        Send.updatePreferences();
    }

    static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /** A Wi-Fi network with this name is in range. */
    static void inRange(String ssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.setWifiSsid(WifiSsid.fromBytes(ssid.getBytes(StandardCharsets.UTF_8)));
        shadowOf(wifi()).setScanResults(Collections.singletonList(result));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    /** A Bluetooth device with this name answers discovery. */
    static void discovered(String name) {
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
        found.putExtra(BluetoothDevice.EXTRA_NAME, name);
        found.putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        RuntimeEnvironment.getApplication().sendBroadcast(found);
    }

    /** True once the app has asked to join the network with this name. */
    static boolean joining(String ssid) {
        for (WifiConfiguration c : wifi().getConfiguredNetworks())
            if (("\"" + ssid + "\"").equals(c.SSID)) return true;
        return false;
    }

    /** The phone is now connected to this network. */
    static void connected(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setInetAddress(java.net.InetAddress.getLoopbackAddress());
        shadowOf(wifi()).setConnectionInfo(info);
        NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, net));
    }
}
