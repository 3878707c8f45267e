/*
 * Application subclass that keeps app-wide state in static fields: feature and platform flags,
 * per-transfer status flags, and references to the live activities, managers and dialogs that
 * other classes reach through Send. attachBaseContext sets the lite or pro flavour from the
 * package name before onCreate runs. onCreate then records the context and fills in the version,
 * Bluetooth address, nickname, pair picker class, saved preferences and databases in that order,
 * with NFC setup on API 14 and up. Static helpers serve cached values and reset status between
 * transfers.
 */
package nz.pelsavik.send;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.UUID;

import nz.pelsavik.send.activities.BeamReceiveActivity;
import nz.pelsavik.send.activities.CompatPairPickerActivity;
import nz.pelsavik.send.activities.LaunchPad;
import nz.pelsavik.send.activities.ReceiveActivity;
import nz.pelsavik.send.activities.SendActivity;
import nz.pelsavik.send.connections.ReceiveConnectionManager;
import nz.pelsavik.send.connections.ReceiveFileManager;
import nz.pelsavik.send.connections.SendConnectionManager;
import nz.pelsavik.send.connections.SendFileManager;
import nz.pelsavik.send.databases.HistoryDatabase;
import nz.pelsavik.send.databases.PairDatabase;
import nz.pelsavik.send.fragments.HistoryFragment;
import nz.pelsavik.send.helpers.BluetoothHelper;
import nz.pelsavik.send.helpers.SharedPreferencesHelper;

public class Send extends Application {
    /**
     * Compared against the level constants below; for example ICS is 14, so the NFC setup in
     * onCreate runs on level 14 and above.
     */
    public static final int API = Build.VERSION.SDK_INT;
    public static final int FROYO = 8;
    public static final int GINGERBREAD = 9;
    public static final int HONEYCOMB = 11;
    public static final int ICS = 14;
    public static final int JELLYBEAN = 16;
    /**
     * Keys for getAuthority; any other value gives null.
     */
    public static final int HISTORY_AUTHORITY = 0;
    public static final int PAIR_AUTHORITY = 1;
    public static final UUID mUUID = UUID.fromString("1db6e99e-5e38-420c-8c33-1bfb46413f26");
    public static final String SAVE_LOCATION = "Send! Received";
    // Bluetooth Flags
    public static boolean BLUETOOTH_ENABLE = false;
    public static String BT_MY_ADDRESS;
    public static String BT_REMOTE_ADDRESS;
    // Wifi Flags
    public static boolean WIFI_ENABLE = true;
    public static String WIFI_REMOTE_MAC_ADDRESS;
    // Wifi Direct Flag
    public static boolean WIFI_DIRECT_ENABLE = true;
    public static boolean remote_wifi_direct_available;
    public static boolean wifiDirectListening;
    // Wifi Ap Flags
    public static boolean WIFI_AP_ENABLE = false;
    public static boolean wifiApAvailable;
    public static String WIFI_ADDRESS;
    /**
     * InfoPacket sets this to true when it finds a Wi-Fi address; clearStatus does not reset it.
     */
    public static boolean WIFI_READY;
    /**
     * InfoPacket copies this into wifi_port when it is constructed.
     */
    public static int WIFI_PORT = 6978;
    // Nfc Flags
    public static boolean hasNfc;
    public static boolean nfcEnabled;
    public static boolean beamEnabled;
    public static BluetoothSocket mSocket;
    // General Flags
    public static boolean IS_LITE = false;
    public static String RECEIVE_NAME;
    public static String SEND_NAME;
    public static String NICKNAME;
    public static LaunchPad mLaunchPad;
    public static SendConnectionManager mSendConnectionManager = null;
    public static ReceiveConnectionManager mReceiveConnectionManager = null;
    public static ReceiveFileManager mReceiveFileManager;
    public static SendFileManager mSendFileManager;
    public static SendActivity mSendActivity;
    public static ReceiveActivity mReceiveActivity;
    public static BeamReceiveActivity mBeamReceiveActivity;
    public static HistoryFragment mHistoryFragment;
    public static Class PairPickerClass;
    public static boolean mConfigurationChange = false;
    public static boolean WIDGET_LAUNCH = false;
    public static boolean transferring = false;
    public static boolean pendingTransfer = false;
    public static boolean transferFinished = false;
    public static boolean terminated = false;
    public static boolean cancel = false;
    public static boolean enableBt = false;
    public static boolean fileReceived = false;
    public static boolean isShareMode = false;
    public static boolean toHistory = false, toSend = false, toReceive = false, toNfcReceive = false;
    public static int VERSION;
    // SharedPreferences
    public static final String PREF_BLUETOOTH_ENABLE = "bluetooth enable";
    public static final String PREF_WIFI_DIRECT_ENABLE = "wifi direct enable";
    public static final String PREF_WIFI_AP_ENABLE = "wifi ap enable";
    public static final String PREF_NICKNAME = "nickname";
    public static final String PREF_FIRST_TIME = "first time";
    public static ProgressDialog transferDialog;
    /**
     * Set in onCreate; getAppContext returns null before then, so getBtAddress and
     * updatePreferences cannot run earlier.
     */
    private static Context appContext;
    private static NfcAdapter nfcAdapter = null;

    /**
     * Looks in three places in turn: the cached static, then the address saved under
     * SharedPreferencesHelper.BT_MAC, then BluetoothHelper. Whichever answers is cached in
     * BT_MY_ADDRESS, so later calls return at once. A null from BluetoothHelper leaves the cache
     * empty, and the next call repeats the lookup.
     */
    public static String getBtAddress() {
        String result;
        if (BT_MY_ADDRESS != null) {
            result = BT_MY_ADDRESS;
        } else {
            String bt_mac = PreferenceManager.getDefaultSharedPreferences(Send.getAppContext()).getString(SharedPreferencesHelper.BT_MAC, null);
            if (bt_mac != null) {
                BT_MY_ADDRESS = bt_mac;
                result = BT_MY_ADDRESS;
            } else {
                BT_MY_ADDRESS = BluetoothHelper.getBtAddressAndSave();
                result = BT_MY_ADDRESS;
            }
        }
        return result;
    }

    /**
     * The provider name depends on IS_LITE, which attachBaseContext sets; for example
     * PAIR_AUTHORITY in a lite build gives the lite pair provider.
     */
    public static String getAuthority(int type) {
        String result = null;
        switch (type) {
            case HISTORY_AUTHORITY:
                if (Send.IS_LITE) {
                    result = "nz.pelsavik.send.lite.HistoryProvider";
                } else {
                    result = "nz.pelsavik.send.pro.HistoryProvider";
                }
                break;
            case PAIR_AUTHORITY:
                if (Send.IS_LITE) {
                    result = "nz.pelsavik.send.lite.PairProvider";
                } else {
                    result = "nz.pelsavik.send.pro.PairProvider";
                }
                break;
        }
        return result;
    }

    /**
     * Resets per-transfer flags, the sender and receiver names and the Wi-Fi Direct and address
     * data; transferFinished, fileReceived, enableBt and WIFI_READY keep their values.
     */
    public static void clearStatus() {
        transferring = false;
        pendingTransfer = false;
        terminated = false;
        cancel = false;
        RECEIVE_NAME = null;
        SEND_NAME = null;
        wifiDirectListening = false;
        WIFI_ADDRESS = null;
        remote_wifi_direct_available = false;
        isShareMode = false;
    }

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so IS_LITE is already set when anything in
        // onCreate reads it.
        checkLite();
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because getBtAddress and updatePreferences read preferences through
        // getAppContext().
        appContext = getApplicationContext();
        getVersion();
        getBtAddress();
        // Must run before updatePreferences, which keeps this adapter name as the nickname when no
        // saved nickname exists.
        setNickname();
        setCompatClasses();
        updatePreferences();
        createDatabases();
        if (API >= ICS) {
            NfcManager nfcManager = (NfcManager) getSystemService(Context.NFC_SERVICE);
            // Below API 14 nfcAdapter stays null, so checkNfc leaves the NFC flags unchanged
            // there.
            nfcAdapter = nfcManager.getDefaultAdapter();
            checkWifiDirect();
        }
    }

    private void createDatabases() {
        new HistoryDatabase(appContext).getReadableDatabase().close();
        new PairDatabase(appContext).getReadableDatabase().close();
    }

    /**
     * Falls back to version 0 when the package lookup fails.
     */
    private void getVersion() {
        PackageInfo packageInfo;
        int version = 0;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        VERSION = version;
    }

    private void checkLite() {
        // Lower-casing makes the test case-insensitive, so "Lite" or "LITE" in the package name
        // also counts.
        String packageName = Send.this.getPackageName().toLowerCase();
        if (packageName.contains("lite")) {
            IS_LITE = true;
        } else {
            IS_LITE = false;
        }
    }

    private void setNickname() {
        NICKNAME = BluetoothAdapter.getDefaultAdapter().getName();
    }

    /**
     * Starts from the compat picker and swaps in PairPickerActivity by name only on API 14 and up;
     * if loading fails, the compat class stays.
     */
    private void setCompatClasses() {
        PairPickerClass = CompatPairPickerActivity.class;
        if (API >= ICS) {
            try {
                PairPickerClass = Class.forName("nz.pelsavik.send.activities.PairPickerActivity");
            } catch (ClassNotFoundException e) {
                Log.e("Send", "couldn't load PairPickerActivity");
            }
        }
    }

    @SuppressLint("NewApi")
    public static void checkNfc() {
        if (API >= ICS) {
            if (nfcAdapter != null) {
                hasNfc = true;
                nfcEnabled = nfcAdapter.isEnabled();

                if (API >= JELLYBEAN) {
                    if (nfcAdapter.isNdefPushEnabled()) {
                        beamEnabled = true;
                    } else {
                        beamEnabled = false;
                    }
                }
            }
        }
    }

    private void checkWifiDirect() {
        
    }

    /**
     * Saved values win. The AP and Direct switches default to true when unset, so a fresh install
     * enables both even though WIFI_AP_ENABLE starts false. The nickname keeps its current value
     * when none is saved.
     */
    public static void updatePreferences() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getAppContext());
        WIFI_AP_ENABLE = pref.getBoolean(PREF_WIFI_AP_ENABLE, true);
        WIFI_DIRECT_ENABLE = pref.getBoolean(PREF_WIFI_DIRECT_ENABLE, true);
        NICKNAME = pref.getString(PREF_NICKNAME, NICKNAME);
    }
}
