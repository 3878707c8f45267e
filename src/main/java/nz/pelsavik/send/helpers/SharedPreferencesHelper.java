/*
 * Reads and writes app-wide settings in the default shared preferences through static methods;
 * both setters share one editor and commit synchronously, returning whether the write was saved.
 */
package nz.pelsavik.send.helpers;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import nz.pelsavik.send.Send;

public class SharedPreferencesHelper {
    /**
     * Built when the class loads, so Send.getAppContext() must already return a context by then.
     */
    private static SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(Send.getAppContext());
    private static SharedPreferences.Editor editor = defaultPref.edit();

    public static final String BT_MAC = "pref_bluetooth_mac";
    public static final String SHOW_BT_DISCOVERABLE_HINT = "pref_show_bt_discoverable_hint";

    public static boolean setStringPref(String key, String val) {
        editor.putString(key, val);
        return editor.commit();
    }

    public static boolean setBooleanPref(String key, Boolean val) {
        editor.putBoolean(key, val);
        return editor.commit();
    }

    /**
     * Returns the given default when the key has not been stored.
     */
    public static String getStringPref(String key, String def) {
        return defaultPref.getString(key, def);
    }

    public static Boolean getBooleanPref(String key, Boolean def) {
        return defaultPref.getBoolean(key, def);
    }
}
