/*
 * Tests three helpers against Robolectric's shadows. ProfileHelper reads the user's name from a
 * fake contacts provider. WifiApHelper reports a hotspot error from a state broadcast. WifiHelper
 * reports a reconnect only once the network has an address. Broadcasts are delivered by idling the
 * main looper, and private WifiHelper fields are set and read through reflection.
 */
package nz.pelsavik.send;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import nz.pelsavik.send.helpers.ProfileHelper;
import nz.pelsavik.send.helpers.WifiApHelper;
import nz.pelsavik.send.helpers.WifiHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The phone's own contact card, in the rows the contacts provider keeps for it. */
    public static class FakeProfile extends FakeMediaStore {
        /**
         * The inherited insert uses the Uri's second path segment as the table. For the profile
         * data Uri that segment is "data", so this table gets the rows.
         */
        @Override
        public boolean onCreate() {
            super.onCreate();
            db.execSQL("CREATE TABLE data (mimetype TEXT, data2 TEXT)");
            return true;
        }
    }

    @Test
    public void profileNameComesFromTheNameRow() {
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        // The provider is registered under the contacts authority, so the profile Uri reaches it.
        Robolectric.buildContentProvider(FakeProfile.class).create(info);
        Uri data = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
        ContentValues phone = new ContentValues();
        // The phone row is inserted first with DATA2 set to a type code. The name must therefore
        // be found by its mimetype, not by row order.
        phone.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        phone.put(ContactsContract.Data.DATA2, CommonDataKinds.Phone.TYPE_MOBILE);
        app.getContentResolver().insert(data, phone);
        ContentValues name = new ContentValues();
        name.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        name.put(ContactsContract.Data.DATA2, "Ann");
        app.getContentResolver().insert(data, name);

        assertEquals("Ann", ProfileHelper.GetUserDisplayName(Robolectric.buildActivity(Activity.class).create().get()));
    }

    @Test
    public void openHotspotWhoseSettingsCannotBeReadReportsAnError() {
        List<String> heard = new ArrayList<String>();
        WifiApHelper ap = new WifiApHelper();
        // Each callback records one word, so the test can check exactly which callbacks fired.
        ap.startAp(new WifiApHelper.ApListener() {
            public void onCreateError() { heard.add("error"); }
            public void onApCreated() { heard.add("created"); }
            public void onApCreating() { heard.add("creating"); }
            public void onConnected() { heard.add("connected"); }
        }, "Send:Zed", "");
        // The test clears whatever startAp reported by itself, so only the broadcast's effect is
        // checked.
        heard.clear();
        // The broadcast carries state 13, and only the error callback is expected to follow.
        app.sendBroadcast(new Intent(WifiApHelper.WIFI_AP_STATE_CHANGED_ACTION).putExtra(WifiApHelper.EXTRA_WIFI_AP_STATE, 13));
        // Broadcasts are delivered on the main looper, so it must be idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[error]", heard.toString());
        ap.stopAp();
    }

    /**
     * A null address leaves the WifiInfo at its default. The helper then sees a connected network
     * with no usable address.
     */
    private static void networkConnected(WifiManager wifi, InetAddress address) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (address != null) shadowOf(info).setInetAddress(address);
        shadowOf(wifi).setConnectionInfo(info);
        NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, net));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rejoinedNetworkIsReportedOnceItGivesAnAddress() throws Exception {
        WifiHelper helper = WifiHelper.getInstance();
        // wifiManager is read with get(null), so it is a static field of WifiHelper.
        Field manager = WifiHelper.class.getDeclaredField("wifiManager");
        manager.setAccessible(true);
        WifiManager wifi = (WifiManager) manager.get(null);
        // a new reconnect, as reconnectWifiAndGetIp starts one
        Field reported = WifiHelper.class.getDeclaredField("_isNetworkReconnected");
        reported.setAccessible(true);
        // Clearing _isNetworkReconnected sets the helper up as at the start of a new reconnect, so
        // it can report once more.
        reported.set(helper, false);
        String[] ip = new String[1];
        helper.enableNetworkWithListener(new WifiHelper.ReconnectAndGetIpListener() {
            public void onConnected(String address) { ip[0] = address; }
            public void onError(String error) { }
        });
        // Without an address the listener is not called, so ip[0] stays null.
        networkConnected(wifi, null);
        assertNull(ip[0]);
        networkConnected(wifi, InetAddress.getLoopbackAddress());
        assertEquals("127.0.0.1", ip[0]);
    }
}
