/*
 * Shows a pair-picker screen with an up button back to LaunchPad. Its add action forwards the
 * intent that started it to QRActivity, after clearing the shared transfer flags on Send. The
 * static toSendActivity flag is reset to false each time the activity is created and set to true
 * just before that forward, so other code can see whether the add path was taken.
 */
package nz.pelsavik.send.activities;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import nz.pelsavik.send.R;
import nz.pelsavik.send.Send;
import nz.pelsavik.send.helpers.ScreenOrientationHelper;

public class CompatPairPickerActivity extends SherlockFragmentActivity {
	BroadcastReceiver mReceiver;

	private String TAG = "CompatPairPickerActivity";

	/**
	 * Static, so it is shared by all instances and outlives any one activity; onCreate clears it
	 * and onClickAdd sets it.
	 */
	public static boolean toSendActivity = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScreenOrientationHelper.setScreenOrientation(this);
		toSendActivity = false;

		setContentView(R.layout.pair_picker);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("Pick Pair");
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // The back key is mapped to onBackPressed by hand only below ECLAIR; the repeat-count
	    // check keeps a held key from firing it more than once.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK
	            && event.getRepeatCount() == 0) {
	        // Take care of calling this method on earlier versions of
	        // the platform where it doesn't exist.
	        onBackPressed();
	    }

	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, LaunchPad.class);
			// CLEAR_TOP finishes any activities stacked above an existing LaunchPad rather than
			// placing a new copy on top.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void onClickAdd(View v) {
		// The transfer flags are cleared before launching, so the next screen starts with no
		// transfer running, pending or cancelled.
		Send.transferring = false;
		Send.pendingTransfer = false;
		Send.cancel = false;
		toSendActivity = true;
		Intent add_intent = new Intent(this, QRActivity.class);
		Intent intent = getIntent();
		// Copying the action, type and extras passes the original request on to QRActivity
		// unchanged.
		add_intent.setAction(intent.getAction());
		add_intent.setType(intent.getType());
		add_intent.putExtras(intent);
		
		startActivity(add_intent);
	}
}
