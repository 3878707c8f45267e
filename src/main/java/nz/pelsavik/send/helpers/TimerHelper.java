/*
 * Runs a one-shot countdown on its own thread: once started, it sleeps the given seconds, then
 * calls the listener unless stopTimer() was called in the meantime.
 */
package nz.pelsavik.send.helpers;

import android.util.Log;

/* Helper class for creating a timer in a separate thread
*
*/
public class TimerHelper extends Thread {
	private static final String TAG = "TimerHelper";
	private int duration;
	private onTimesUpListener listener;
	private String timerName;
	/**
	 * Volatile so that run() sees a cancel set from another thread.
	 */
	private volatile boolean toCancel;

	public TimerHelper(int durationInSeconds, onTimesUpListener listener, String timerName){
		this.duration = durationInSeconds;
		this.listener = listener;
		this.timerName = timerName;
	}

	@Override
	public void run() {
		Log.i(TAG, "Starting " + timerName + " timer for " + duration + " seconds.");
		try {
			Thread.sleep(duration * 1000L);
		} catch (InterruptedException e) {
			// An interrupt ends the wait early and still falls through to the cancel check.
			e.printStackTrace();
		}

		Log.i(TAG, timerName + " timer reached end.");

		if(!toCancel){
			listener.onTimesup();
		}
	}

	public interface onTimesUpListener {

		public void onTimesup();
	}
	
	public void stopTimer() {
		toCancel = true;
	}

}
