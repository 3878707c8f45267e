package nz.pelsavik.send.helpers;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import nz.pelsavik.send.Send;

/* Helper class for manipulating wake and wifi locks. Wake Lock is used to make sure the phone won't go to sleep.
* Wifi Lock is used to keep the wifi from going to sleep.
*
*/
public class WakeLockHelper {
	private PowerManager.WakeLock wakeLock;
	private WifiManager.WifiLock wifiLock;
	private static WakeLockHelper instance;

	protected WakeLockHelper(Context context) {
	    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Send! Wake Lock");

	    WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	    // High-performance Wi-Fi lock mode is used only from API 11; older levels fall back to
	    // WIFI_MODE_FULL.
	    wifiLock = wm.createWifiLock(Send.API >= Send.HONEYCOMB ? WifiManager.WIFI_MODE_FULL_HIGH_PERF : WifiManager.WIFI_MODE_FULL, "Send! Wifi Lock");
	}

	/* Static Method to create or return an existing wake lock. */
	public static WakeLockHelper getWakeLock(Context context) {
		if(instance == null) {
			instance = new WakeLockHelper(context);
		}
		return instance;
	}

	/*Method to acquire Wake Lock and Wifi Lock.*/
	public void acquire() {
		// Wake and Wi-Fi locks are reference counted by default, so releasing first keeps repeated
		// acquire() calls at a single hold that one release() undoes.
		release();
		wakeLock.acquire();
		wifiLock.acquire();
	}

	/* Method to release Wake Lock and Wifi Lock.*/
	public void release() {
		// isHeld() checks make release() safe to call when nothing is held.
		if(wakeLock.isHeld()) wakeLock.release();
		if(wifiLock.isHeld()) wifiLock.release();
	}
}
