/*
 * Lets the user choose files to send, either by tapping a quadrant of a ring-shaped selector that
 * opens a photo, music, video or file picker, or by receiving text or files shared from another
 * app, and then starts the send through the connection manager. Selected files go into the file
 * manager held on the Send class, and onFileSelected passes control to send(). send() asks the
 * connection manager to initialise, and its callbacks open the send dialog, whose onShow starts
 * the actual connection and then leads to the waiting or timeout dialogs. State shared with other
 * components lives in static fields on Send: the activity reference, the managers, share mode and
 * the transferring, cancel, terminated and finished flags. The transfer progress dialog survives
 * recreation through saved max and progress values and swapTransferDialog.
 */
package nz.pelsavik.send.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import nz.pelsavik.send.R;
import nz.pelsavik.send.Send;
import nz.pelsavik.send.connections.SendConnectionManager;
import nz.pelsavik.send.connections.SendFileManager;
import nz.pelsavik.send.fragments.FilePickerFragment;
import nz.pelsavik.send.fragments.MusicPickerFragment;
import nz.pelsavik.send.fragments.ThumbPickerFragment;
import nz.pelsavik.send.helpers.BluetoothHelper;
import nz.pelsavik.send.helpers.EmailHelper;
import nz.pelsavik.send.helpers.Enums;
import nz.pelsavik.send.helpers.ScreenOrientationHelper;
import nz.pelsavik.send.helpers.SharedPreferencesHelper;
import nz.pelsavik.send.helpers.TimerHelper;

/**
 * Stores itself in Send.mSendActivity in onCreate and clears it in onDestroy, so other components
 * can reach this instance only between those two calls.
 */
public class SendActivity extends SherlockFragmentActivity {
	// Log tag
	private final String TAG = "SendActivity";
	/**
	 * Kept for Toasts shown from inner listener classes, where this would be the listener.
	 */
	private Context context;

	// ActionBarSherlock is used to support the action bar on older devices
	private ActionBar actionBar;
	/**
	 * mItem shows the file count or the pick prompt; mDelete is created only when files were
	 * already selected at menu creation, so it stays null otherwise.
	 */
	private MenuItem mItem, mDelete;

	// Variables for the Send feature
	private int btStatus, wifiStatus;
	private SendFileManager fileManager;
	/**
	 * Shared by every custom-title dialog: each onShow listener reassigns these to the dialog that
	 * was just shown.
	 */
	private AlertDialog shownDialog;
	private TextView dialogTitle;
	private ImageView dialogIconType, dialogIconBackground;
	/**
	 * Created by bluetoothDiscoverableRequested and stopped in onActivityResult once the
	 * discoverable prompt is answered.
	 */
	private TimerHelper bluetoothDiscoverableRequestTimer;

	// Constants for available dialogs
	private final int DIALOG_INITIALISING=2, DIALOG_WAITING=3,
			DIALOG_TRANSFER_PROGRESS=4,  DIALOG_GET_PRO=5, 
			DIALOG_SEND_ACTION=6, DIALOG_SEND=7,
			DIALOG_TIMEOUT=8, DIALOG_ENABLE_DISCOVERY=9;

	// Initial Dialogs
	public ProgressDialog initialisingDialog, transferDialog;

	/**
	 * Set only in standard mode; share mode never inflates it, which is why onDestroy checks
	 * isShareMode before touching it.
	 */
	private ImageView flowFrame;

	// Variables for the Flow Select screen
	private final float SEND_BUTTON_RATIO  = 0.4f;
	/**
	 * Segment codes switched on by buttonListener to pick the highlight drawable.
	 */
	private final int PHOTO=0, MUSIC=1, VIDEO=2, BROWSE=3; 

	// Variable to determine if the activity is on screen
	public boolean foreground=true;

	@Override
	public void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);
		ScreenOrientationHelper.setScreenOrientation(this);
		// Window features must be requested before setContentView, and both content-view branches
		// below come after this call.
		requestWindowFeature( Window.FEATURE_INDETERMINATE_PROGRESS); 

		// Published before anything else so the connection service and file manager can call back
		// into this instance.
		Send.mSendActivity = this;
		context = this;
		// Get Send's file manager
		fileManager = Send.mSendFileManager;

		// Create a connection manager if one does not already exist
		Intent newIntent = getIntent();
		
		if (Send.mSendConnectionManager==null) {
			// setClass changes only the target component of the launch intent; its action, type
			// and extras stay, so the share checks below still read the original values.
			newIntent.setClass(this, SendConnectionManager.class);
			startService(newIntent);
		}

		// Check if Send was launched from a share intent
		String action = newIntent.getAction();
		String type = newIntent.getType();
		// && binds tighter than ||, so ACTION_SEND needs a non-null type while
		// ACTION_SEND_MULTIPLE enters share mode whatever the type.
		if (type != null && Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
			Send.isShareMode = true;
			// If no files are selected yet, direct mode is started
			if ( fileManager.getSize() == 0) {
				// Shared content is read only when nothing is selected yet; with files already in
				// the manager the intent's text or streams are not added.
				onDirectModeStarted(newIntent, action, type);
			}
		} else {
			// Standard mode
			Send.isShareMode = false;
		}

		if (!Send.isShareMode) {
			// Set the content view for standard mode
			setContentView(R.layout.send_screen);

			flowFrame = (ImageView)findViewById(R.id.flow_frame); 
			// Starts on the neutral ring image; flowListener swaps in a highlighted one while a
			// segment is touched.
			flowFrame.setBackgroundResource(R.drawable.flow_background);

			// Method of manual flow select
			flowFrame.setOnTouchListener(new flowListener()); 

			// Set up the actionBar
			actionBar = getSupportActionBar();
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			// RECEIVE_NAME is null until a receiver is known, and then the default title is kept.
			if (Send.RECEIVE_NAME!=null) {
				actionBar.setTitle("Connecting to "+ Send.RECEIVE_NAME);	
			}
		} 
		else {
			// Share mode uses a transparent, empty view
			setTheme(R.style.Theme_Transparent);
			// setTheme is called before setContentView so the transparent theme applies to the
			// empty layout.
			setContentView(R.layout.empty_layout);
		}
	}

	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		// The title-bar spinner is turned on whenever focus changes, whether focus was gained or
		// lost.
		setProgressBarIndeterminateVisibility(Boolean.TRUE);
		super.onWindowFocusChanged(hasFocus);
	}

	// Actionbar menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		boolean returnValue = true;
		// The item is created with an empty title that is filled in here or in
		// onPrepareOptionsMenu.
		mItem = menu.add("");
		mItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
		if (fileManager.getSize() == 0) {
			mItem.setTitle("Pick files to send");
		}
		else {
			// Clear button and file counter
			mDelete = menu.add("Clear files").setIcon(R.drawable.discard);	
			mDelete.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			mDelete.setOnMenuItemClickListener(new onCounterClick());
		} 
		// Returning false from onCreateOptionsMenu keeps the menu from being shown, so share mode
		// has no action items.
		if (Send.isShareMode) {
			// Disable action bar
			returnValue = false;
		}
		return returnValue;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {	//change only the item content
		// Only the counts 1 and more change the title; for example 3 files give "3 files selected
		// (" plus getTotalSize() plus ")". With 0 files the title set at creation is kept.
		if (fileManager.getSize() == 1) {
			mItem.setTitle(fileManager.getSize() + " file selected (" + fileManager.getTotalSize() + ")");
			mDelete.setVisible(true);
		}
		else if ( fileManager.getSize() > 0) {
			mItem.setTitle( fileManager.getSize() + " files selected (" + fileManager.getTotalSize() + ")");
			mDelete.setVisible(true);
		}
		return true;
	}

	// Actions for when the user presses on an item
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success=false;

		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon in action bar clicked; go home
			Send.mSendConnectionManager.cancel();
			Intent intent = new Intent(this, LaunchPad.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);			
			startActivity(intent);
			success=true;
			break;
		default:
			success=super.onOptionsItemSelected(item);
		}

		return success;
	}

	/**
	 * Does nothing when the manager is empty, so picking no files never starts a connection.
	 */
	public void send()  {
		// Check the send manager to make sure a file has been selected before attempting to connect
		if (fileManager.getSize() != 0) {
			Send.mSendConnectionManager.sendInitialise(new SendConnectionManager.InitialiseListener() {

				@Override
				public void enableBluetoothDiscoverable() {
					// The preference defaults to true, so the explanation dialog appears until the
					// user ticks its skip box; after that discoverability is requested directly.
					if (SharedPreferencesHelper.getBooleanPref("pref_show_bt_discoverable_hint", true)) {
						showDialog(DIALOG_ENABLE_DISCOVERY);
					} else {
						BluetoothHelper.enableDiscoverable(BluetoothHelper.DISCOVERABLE_DURATION);
					}
				}
				@Override
				public void initialising() { showDialog(DIALOG_INITIALISING); }

				@Override
				public void initialised(Enums.ConnectModes mode) {
					// removeDialog rather than dismissDialog, so the next showDialog for this id
					// builds a fresh dialog.
					removeDialog(DIALOG_INITIALISING);
					showSendDialog();
				}});
		}
	}

	private void showSendDialog() {
		showDialog(DIALOG_SEND);
	}

	private void enableBluetoothDiscoverable() {
		BluetoothHelper.enableDiscoverable(BluetoothHelper.DISCOVERABLE_DURATION);
	}

	// If sending from a different activity, display dialog and ensure that transfer is correctly set up
	public void onDirectModeStarted(Intent intent, String action, String type)	{
		// Collected files are handed to the file manager in one addFiles call, followed by the
		// send dialog.
		List<File> files = new ArrayList<File>();
		// Text is treated differently to files as there is not a URI
		if ("text/plain".equals(type) && intent.getStringExtra(Intent.EXTRA_TEXT)!= null) {
			// Get the text and write it to a temporary text file
			String text = intent.getStringExtra(Intent.EXTRA_TEXT);

			if (text != null) {
				FileOutputStream fOut = null;
				OutputStreamWriter osw = null;
				try {
					// Text has no file behind it, so it is written to a fixed file name in the
					// app's private files directory, replacing the text from any earlier share.
					fOut = openFileOutput("Shared_Text.txt", Context.MODE_PRIVATE);
					osw = new OutputStreamWriter(fOut);
					osw.write(text);
					osw.flush();
					osw.close();
					// Built from getFilesDir so it names the same file that openFileOutput just
					// wrote; it is added directly, without the isAppPrivateFile check.
					File file = new File(getFilesDir().toString()+File.separator+"Shared_Text.txt");
					files.add(file);
					fileManager.addFiles(files);
					showDialog(DIALOG_SEND);
				} catch (final IOException e) {
					Toast.makeText(context, "Cannot share the text", Toast.LENGTH_SHORT).show();
				} finally {
					try {
						// Also runs when write throws before the close in the try block; on
						// success the writer is closed a second time here.
						if (osw != null) osw.close();
					} catch (IOException e) { }
				}
			} 
		} else {	// All other passed file types
			Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			ArrayList<Uri> uriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

			if (Intent.ACTION_SEND.equals(action) && uri != null) {
				File file=null;
				// content URIs are resolved to a path through the MediaStore DATA column; anything
				// else is parsed as a URI, and new File(URI) throws IllegalArgumentException for
				// non-file schemes, leaving file null.
				if (uri.toString().contains("content://")) {
					String path = getRealPathFromURI(uri);
					if (path != null) file = new File(path);
				} else {
					try {
						file = new File(new URI(uri.toString()));
					} catch (URISyntaxException e) {
					} catch (IllegalArgumentException e) {	}
				}
				// Files inside the app's data directory are dropped. The send dialog still opens
				// even if nothing was added.
				if (file != null && !isAppPrivateFile(file)) {
					files.add(file);
				}
				fileManager.addFiles(files);
				showDialog(DIALOG_SEND);

			} else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && uriList != null) {
				File file=null;		
				for (Uri mUri : uriList) {
					// Reset on each pass so a URI that fails to resolve does not re-add the
					// previous item's file.
					file = null;
					if (mUri.toString().contains("content://")) {
						String path = getRealPathFromURI(mUri);
						if (path != null) file = new File(path);
					} else {
						try {
							file = new File(new URI(mUri.toString()));
						} catch (URISyntaxException e) {
						}
					}
					if (file != null && !isAppPrivateFile(file)) {
						files.add(file);
					}
				}
				fileManager.addFiles(files);
				showDialog(DIALOG_SEND);
			}
		}
	}

	// Files shared by other apps must not point into this app's own data directory
	private boolean isAppPrivateFile(File file) {
		// A null file is reported as not private, and callers check for null separately.
		if (file == null) {
			return false;
		}
		try {
			// Canonical paths resolve symbolic links and ".." parts. With dataDir "/d/app",
			// "/d/app/files/x" matches, while "/d/app2/x" does not, because the separator is added
			// before startsWith.
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			// A path that cannot be resolved is treated as private, so the file is rejected.
			return true;
		}
	}

	// null when the provider has no such item or no file path for it
	public String getRealPathFromURI(Uri contentUri) {
		Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
		if (cursor == null) {
			return null;
		}
		// getColumnIndex returns -1 when the provider has no DATA column, and moveToFirst is false
		// for an empty result; both give null.
		int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		String path = (column_index != -1 && cursor.moveToFirst()) ? cursor.getString(column_index) : null;
		cursor.close();
		return path;
	}

	// Pick files button
	public void onClickFiles(View v) { 
		FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
		// Any picker already showing under this tag is removed in the same transaction before the
		// new one is shown, so only one exists at a time.
		Fragment prev=getSupportFragmentManager().findFragmentByTag("Pick_Files");

		if (prev != null) {
			ft.remove(prev);
		}

		FilePickerFragment.newInstance(1).show(ft, "Pick_Files");		
	}

	// Pick Photos button
	public void onClickPhoto(View view) {
		FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
		Fragment prev=getSupportFragmentManager().findFragmentByTag("Pick_Photo");

		if (prev != null) {
			ft.remove(prev);
		}

		// Photo and video share ThumbPickerFragment and differ only in the type constant and first
		// argument.
		ThumbPickerFragment.newInstance(1, ThumbPickerFragment.TYPE_PHOTO).show(ft, "Pick_Photo");	
	}

	// Pick Videos button
	public void onClickVideo(View view) {
		FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
		Fragment prev=getSupportFragmentManager().findFragmentByTag("Pick_Video");

		if (prev != null) {
			ft.remove(prev);
		}

		ThumbPickerFragment.newInstance(2, ThumbPickerFragment.TYPE_VIDEO).show(ft, "Pick_Video");	
	} 

	// Pick Music button
	public void onClickMusic(View view) {
		FragmentTransaction ft=getSupportFragmentManager().beginTransaction();

		Fragment prev=getSupportFragmentManager().findFragmentByTag("Pick_Music");
		if (prev != null) {
			ft.remove(prev);
		}
		MusicPickerFragment.newInstance(1).show(ft, "Pick_Music");	 	
	}

	// Called by the file picker fragment
	public void onFileSelected(List<File> files) {
		// Files are added before send() checks the count, so selecting the first file starts the
		// connection immediately.
		fileManager.addFiles(files);
		send();
	}

	protected void onSaveInstanceState(Bundle outstate) {
		outstate.putInt("btStatus", btStatus);
		outstate.putInt("wifiStatus", wifiStatus);

		// Progress is saved only if a transfer dialog exists; otherwise getInt reads 0 for both
		// keys during restore.
		if ( transferDialog!=null) {
			outstate.putInt("max", transferDialog.getMax());
			outstate.putInt("progress", transferDialog.getProgress());
		}
		super.onSaveInstanceState(outstate);   
	};

	protected void onRestoreInstanceState (Bundle savedInstanceState)  {
		// The menu is rebuilt so the file counter matches the restored selection.
		supportInvalidateOptionsMenu();

		// If a file transfer is already in progress, re-display the connecting dialog
		if (Send.transferring && !Send.cancel) {
			transferDialog=showTransferDialog(savedInstanceState.getInt("max"), savedInstanceState.getInt("progress"));
			// The new dialog is given to the file manager in place of the one that belonged to the
			// destroyed instance.
			Send.mSendFileManager.swapTransferDialog(transferDialog);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onPause() {
		// Public flag for other components to see whether this activity is on screen.
		foreground=false;
		super.onPause();
	}

	@Override
	public void onResume() {
		foreground=true; 

		if (transferDialog != null) {
			// A transfer dialog hidden while paused, for example by Hide, is shown again on
			// return.
			transferDialog.show();
		}
		super.onResume();
	} 

	@Override 
	public void onUserLeaveHint(){
		// Called when the user leaves by choice, such as pressing Home, and not when another
		// activity is started over this one.
		Send.mSendConnectionManager.sendActivityPaused();

		super.onUserLeaveHint();
	} 

	// For older devices/non touch-screen devices to cancel
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// onBackPressed is dispatched by the platform only from Eclair on, so older devices route
		// the Back key here manually.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			onBackPressed();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// Back cancels any connection in progress before the activity finishes.
		Send.mSendConnectionManager.cancel();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		
		// During a transfer the file manager must drop this instance's dialog, since the window it
		// belongs to is going away.
		if (Send.transferring) {
			transferDialog=null;
			Send.mSendFileManager.swapTransferDialog(null);
		}

		Send.mSendActivity=null;
		// Share mode has no flow frame to unbind
		if (!Send.isShareMode) {
			// Only standard mode inflated the flow frame and SendView, so share mode skips the
			// cleanup.
			flowFrame.setBackgroundResource(0);

			// Unbind drawable to prevent memory leaks and call for garbage collection
			unbindDrawables(findViewById(R.id.SendView));
			// Requests garbage collection after the view tree has been released.
			System.gc();
		}

		super.onDestroy();
	} 

	// Terminate the activity
	private void terminate() {
		// Only tells the connection manager the activity is paused; the activity itself is not
		// finished here.
		Send.mSendConnectionManager.sendActivityPaused();
	}

	public void bluetoothDiscoverableRequested() {
		// If the timer expires before the discoverable prompt is answered and no transfer is
		// running, finished or terminated, the send is given up via terminate.
		bluetoothDiscoverableRequestTimer = new TimerHelper(20, new TimerHelper.onTimesUpListener() {

			@Override
			public void onTimesup() {
				if(!Send.transferring && !Send.transferFinished && !Send.terminated ) {
					terminate();
				}
			}
		}, "Bluetooth discoverable request");
		bluetoothDiscoverableRequestTimer.start();
	}


	@Override 
	public void onActivityResult(final int requestCode, int resultCode, final Intent data)  {
		// Results arriving after a transfer started, finished or was terminated are ignored.
		if(!Send.transferring && !Send.terminated && !Send.transferFinished){
			switch (requestCode) {
			case BluetoothHelper.ENABLE_DISCOVERABLE_RESULT_CODE: 
				BluetoothHelper.DiscoveryInterrupt=false;
				// For a discoverable request the result code is RESULT_CANCELED on refusal, and
				// otherwise the number of seconds the device will be discoverable, which is logged
				// below.
				if (resultCode == RESULT_CANCELED ) {
					// User rejected allowing device to be used for P2P communication
					Log.i(TAG, "User cancalled bluetooth enable discoverable request");
					Send.mSendConnectionManager.cancel();
				} else {
					Log.i(TAG, "Bluetooth discoverable for "+ resultCode + " seconds");
					showSendDialog();
				}
				// An answer of either kind stops the timer so it cannot terminate the send
				// afterwards.
				bluetoothDiscoverableRequestTimer.stopTimer();
				break;
			}
		} 
	}

	public void pendingCancel() {
		dismissDialog(DIALOG_WAITING);		
	}

	// Used to prevent memory leaks by unbinding background resources
	private void unbindDrawables(View view) {
		// Clearing the drawable callback removes the drawable's reference back to the view;
		// children are handled before removeAllViews detaches them.
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(final int id, Bundle args){
		// Managed dialogs are built once per id and reused by later showDialog calls until
		// removeDialog; their onShow listeners run on every show.
		Dialog dialog = null;

		switch (id) {

		case DIALOG_TRANSFER_PROGRESS:
			// Returns null; the transfer dialog is built by showTransferDialog instead.
			break;

		case DIALOG_INITIALISING:
			ProgressDialog preDialog = new ProgressDialog(this);
			preDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			preDialog.setMessage("Initialising...");
			preDialog.setCancelable(false);
			dialog=preDialog;
			break;

		case DIALOG_WAITING:
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View dialog_view = inflater.inflate(R.layout.send_dialog_title,null);

			AlertDialog.Builder waitDialogBuilder = new AlertDialog.Builder(this);
			// The receiver name is read when the dialog is built, so a reused dialog keeps the
			// first name.
			waitDialogBuilder.setCustomTitle(dialog_view)
			.setMessage("Waiting for " + Send.mSendConnectionManager.RECEIVE_NAME + " to accept")
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					Send.mSendConnectionManager.cancel();
				}
			})
			.setCancelable(false);

			AlertDialog alertDialog = waitDialogBuilder.create();
			alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

				@Override
				public void onShow(DialogInterface dialog) {
					// Runs on each show, pointing the shared dialog fields at this dialog's views.
					shownDialog = (AlertDialog)dialog;
					dialogTitle = (TextView)shownDialog.findViewById(R.id.title);
					dialogTitle.setText("Waiting for receiver");
					dialogIconType = (ImageView)shownDialog.findViewById(R.id.connect_type);

					final int type_id;
					// Set the connection type image
					switch (Send.mSendConnectionManager.connected) {
					case WIFI:
						type_id = R.drawable.wifi_on;
						break;
					case WIFI_DIRECT:
						type_id = R.drawable.wifi_direct_on;
						break;
					case WIFI_AP:
						type_id = R.drawable.wifi_on;
						break;
					case BLUETOOTH:
						type_id = R.drawable.bluetooth_on;
						break;
					default:
						type_id = -1;
					}
					dialogIconType.setImageResource(type_id);
					dialogIconBackground = (ImageView)shownDialog.findViewById(R.id.loading_background);
					dialogIconBackground.setBackgroundResource(R.drawable.connection_loading);
					Animation animate = AnimationUtils.loadAnimation(SendActivity.this, R.anim.rotate_animation);
					dialogIconBackground.startAnimation(animate); 
				}

			});
			dialog=alertDialog;
			break;

		case DIALOG_GET_PRO:
			AlertDialog.Builder goProBuilder = new AlertDialog.Builder(this);
			// Backing out cancels the connection, while Later only dismisses and does not cancel.
			goProBuilder.setTitle("Go Pro!")
			.setIcon(R.drawable.icon_play_store)
			.setMessage("Send any files you like with Pro! \n\nGet Send! Pro from Play Store?")
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					Send.mSendConnectionManager.cancel();
				}})
				.setNegativeButton("Later", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				})
				.setPositiveButton("Go Pro!", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						//Send user to Play Store to buy Pro!
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// The market scheme opens the store's details page for the given package.
						intent.setData(Uri.parse("market://details?id=nz.pelsavik.send.pro"));
						startActivity(intent);
						dialog.dismiss();	
					}
				});
			AlertDialog goProDialog = goProBuilder.create();
			dialog=goProDialog;

			break;

		case DIALOG_SEND_ACTION:
			ProgressDialog connectingDialog = new ProgressDialog(this);
			connectingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			connectingDialog.setMessage("Connecting...");
			connectingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Set before cancel() so onRestoreInstanceState will not rebuild a transfer
					// dialog for a cancelled send.
					Send.cancel = true;
					connectingDialog.dismiss();
					Send.mSendConnectionManager.cancel();
				}
			});
			connectingDialog.setCancelable(false);

			dialog=connectingDialog;
			break;

		case DIALOG_SEND:
			LayoutInflater sendInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View sendDialogView = sendInflater.inflate(R.layout.send_dialog_title,null);

			AlertDialog.Builder sendDialogBuilder = new AlertDialog.Builder(this);
			// An empty message is set here and replaced in onShow with the HTML tip.
			sendDialogBuilder.setCustomTitle(sendDialogView)
			.setMessage("")
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					Send.mSendConnectionManager.cancel();
				}
			})
			.setCancelable(false);

			final AlertDialog sendDialog = sendDialogBuilder.create();
			sendDialog.setOnShowListener(new DialogInterface.OnShowListener() {

				@Override
				public void onShow(DialogInterface dialog) {
					shownDialog = (AlertDialog)dialog;
					dialogTitle = (TextView)shownDialog.findViewById(R.id.title);
					dialogIconBackground = (ImageView)shownDialog.findViewById(R.id.loading_background);
					dialogIconType = (ImageView)shownDialog.findViewById(R.id.connect_type);
					// Set the WiFi Connect Loading Image
					dialogIconBackground.setBackgroundResource(R.drawable.connection_loading);
					Animation animate = AnimationUtils.loadAnimation(SendActivity.this, R.anim.rotate_animation);
					dialogIconBackground.startAnimation(animate);
					// Html.fromHtml renders the tags, so the tip shows in italics.
					String message = "<p><i>Tip: Please make sure the receiver is listening on the Receive Screen.</i></p>";
					TextView tipText = (TextView) sendDialog.findViewById(android.R.id.message);
					tipText.setText(Html.fromHtml(message));

					final String titleText;
					if (Send.RECEIVE_NAME != null) {
						titleText = "Connecting to "+ Send.RECEIVE_NAME;	
					} else {
						titleText = "Connecting...";
					}
					dialogTitle.setText(titleText);

					// This dialog always shows the WiFi Direct icon, whatever mode is later used.
					dialogIconType.setImageResource(R.drawable.wifi_direct_on);

					// Listen for when a connection change has been established and act appropriately
					Send.mSendConnectionManager.send(new SendConnectionManager.SendListener() {
						@Override
						public void onConnecting(Enums.ConnectModes type){ }

						@Override
						public void onReady() {
							// dismiss keeps the dialog cached for the next showDialog instead of
							// removing it.
							sendDialog.dismiss();
							showDialog(DIALOG_WAITING);
						}

						@Override
						public void onTimeout(){
							sendDialog.dismiss();
							showDialog(DIALOG_TIMEOUT);
						}

						@Override
						public void onDisconnected() { }});
				}

			});
			dialog=sendDialog;
			break;

		case DIALOG_ENABLE_DISCOVERY:
			LayoutInflater bluetoothDialogInflater = LayoutInflater.from(this);
			final View discoverableLayout = bluetoothDialogInflater.inflate(R.layout.bluetooth_discoverable_dialog, null);

			final CheckBox checkBox = (CheckBox) discoverableLayout.findViewById(R.id.skip);

			AlertDialog.Builder enableBtDiscoveryDialogBuilder = new AlertDialog.Builder(this);
			enableBtDiscoveryDialogBuilder.setTitle("Make Device Discoverable") 
			.setView(discoverableLayout)
			.setMessage("Connection information needs to be shared with the receiver.\n\nPlease click 'allow' when the prompt appears asking for permission to make this device discoverable.")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Ticking the box turns the preference off, so later send() calls request
					// discoverability without this dialog.
					if (checkBox.isChecked()) {
						SharedPreferencesHelper.setBooleanPref("pref_show_bt_discoverable_hint", false);
					}
					enableBluetoothDiscoverable();
				}
			});
			dialog=enableBtDiscoveryDialogBuilder.create();
			dialog.setCancelable(false);

			break;
		case DIALOG_TIMEOUT:
			AlertDialog.Builder timoutDialogBuilder = new AlertDialog.Builder(this);
			timoutDialogBuilder.setIcon(R.drawable.error)
			.setTitle("Oops! It's taking a while to connect")
			.setMessage("It would be great if you can help me know what went wrong!\n\nAn Email will be generated and you will have a chance to edit the message before sending. Thank you!")
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					Send.mSendConnectionManager.cancel();
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			})
			.setPositiveButton("Send Email", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					EmailHelper.sendEmail(SendActivity.this, "Send! Feedback: Cannot send file", "Please put any additional comments below");
					dialog.cancel();
				}
			});
			AlertDialog timoutDialog = timoutDialogBuilder.create();
			dialog=timoutDialog;
			break;
		}

		// Unknown ids return null.
		return dialog;
	}

	/**
	 * Built and shown directly each call, outside the managed dialog ids, so it is not restored
	 * after recreation.
	 */
	public void showNoP2PDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.no_peer_to_peer_message)
		.setTitle("Peer-To-Peer Network Not Available")
		.setIcon(android.R.drawable.ic_delete)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Send.mSendConnectionManager.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@SuppressWarnings("deprecation")
	public ProgressDialog showTransferDialog(final int maxSize, int progressIn) {
		LayoutInflater inflater = (LayoutInflater) SendActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialog_view = inflater.inflate(R.layout.send_dialog_title,null);

		transferDialog = new ProgressDialog(SendActivity.this);
		transferDialog.setCustomTitle(dialog_view);
		transferDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		transferDialog.setCancelable(false);
		transferDialog.setMessage ("Sending ...");
		transferDialog.setMax(maxSize);
		transferDialog.setProgress(progressIn);
		transferDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Send.cancel = true;
				transferDialog.dismiss();
				Send.mSendConnectionManager.cancel();
			}
		});
		transferDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Hide",  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				moveTaskToBack(true);
			}
		});
		transferDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(final DialogInterface dialog) {
				// ProgressDialog extends AlertDialog, so this cast holds; the title uses the
				// enum's toString, for example "Sending with BLUETOOTH".
				shownDialog = (AlertDialog)dialog;
				dialogTitle = (TextView)shownDialog.findViewById(R.id.title);
				dialogTitle.setText("Sending with " + Send.mSendConnectionManager.connected.toString());
				dialogIconBackground = (ImageView)shownDialog.findViewById(R.id.loading_background);
				dialogIconType = (ImageView)shownDialog.findViewById(R.id.connect_type);
				final int type_id;
				// Set the connection type image
				switch (Send.mSendConnectionManager.connected) {
				case WIFI:
					type_id = R.drawable.wifi_on;
					break;
				case WIFI_DIRECT:
					type_id = R.drawable.wifi_direct_on;
					break;
				case WIFI_AP:
					type_id = R.drawable.wifi_on;
					break;
				case BLUETOOTH:
					type_id = R.drawable.bluetooth_on;
					break;
				default:
					type_id = -1;
				}
				dialogIconType.setImageResource(type_id);
				dialogIconBackground.setBackgroundResource(R.drawable.connection_loading);
				Animation animate = AnimationUtils.loadAnimation(SendActivity.this, R.anim.rotate_animation);
				dialogIconBackground.startAnimation(animate);
			}
		});
		transferDialog.show();
		return transferDialog;
	}

	/**
	 * Highlights the segment for TYPE on press and restores the neutral ring on release; returning
	 * false leaves the event to the view's own handling.
	 */
	public class buttonListener implements View.OnTouchListener {
		private final int TYPE;
		/**
		 * True after a press and false after any later move event.
		 */
		public boolean inside;

		public buttonListener(int type) { TYPE=type; }

		public boolean onTouch(View v, MotionEvent event) {

			if (event.getAction() == MotionEvent.ACTION_DOWN) { // On press down

				inside=true;

				switch (TYPE) {

				case PHOTO:
					flowFrame.setBackgroundResource(R.drawable.flow_photo_left);	
					break;
				case MUSIC:
					flowFrame.setBackgroundResource(R.drawable.flow_music_top);
					break;
				case VIDEO:
					flowFrame.setBackgroundResource(R.drawable.flow_video_right);
					break;
				case BROWSE:
					flowFrame.setBackgroundResource(R.drawable.flow_browse_bottom);
					break;
				}	

			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				inside=false;

			} else if (event.getAction() == MotionEvent.ACTION_UP) {

				flowFrame.setBackgroundResource(R.drawable.flow_background);

			} 
			return false;
		}
	}

	public class flowListener implements View.OnTouchListener {

		/**
		 * 1/√2 ≈ 0.707 is the sine of 45°, so testing sin and cos against it splits the ring into
		 * four 90° sectors centred on up, down, right and left.
		 */
		final double N = 1/Math.sqrt(2);	// Factor used when calculating sections

		public boolean onTouch(View v, MotionEvent event) {

			// Offset of the touch from the centre of the view
			float x = event.getX() - v.getWidth()/2;
			// Screen y grows downward, so it is flipped here to make up positive for atan2.
			float y = v.getHeight()/2 - event.getY();

			double radius = Math.sqrt(x*x + y*y);
			double angle = Math.atan2(y, x);

			double sin = Math.sin(angle);
			double cos = Math.cos(angle);

			// Touch within the send ring
			if ( radius<=v.getWidth()/2 && radius> v.getWidth()/2*SEND_BUTTON_RATIO) {
				if (sin>=N) {
					flowFrame.setBackgroundResource(R.drawable.flow_music_top);

					if (event.getAction() == MotionEvent.ACTION_UP) {
						onClickMusic(v);
					}
				} else if (sin<=-N) {
					flowFrame.setBackgroundResource(R.drawable.flow_browse_bottom);

					if (event.getAction() == MotionEvent.ACTION_UP) {
						onClickFiles(v);
					}	
				} else if (cos>N) {
					flowFrame.setBackgroundResource(R.drawable.flow_video_right);

					if (event.getAction() == MotionEvent.ACTION_UP) {
						onClickVideo(v);
					}
				} else if (cos<-N) {
					flowFrame.setBackgroundResource(R.drawable.flow_photo_left);
					if (event.getAction() == MotionEvent.ACTION_UP) {
						onClickPhoto(v);
					}
				}
			} else {
				flowFrame.setBackgroundResource(R.drawable.flow_background);
			}

			// After the release has been handled, including any picker opened above, the ring
			// always returns to the neutral image.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				flowFrame.setBackgroundResource(R.drawable.flow_background);
			}
			// Returning true keeps move and up events coming to this listener after the initial
			// down.
			return true;
		} 
	}

	// Clears the selected files from the fileSelector
	public class onCounterClick implements MenuItem.OnMenuItemClickListener {
		public boolean onMenuItemClick(MenuItem item) {
			// Selection is emptied and the delete item hidden, then the menu is rebuilt;
			// onPrepareOptionsMenu changes nothing at zero files, so the counter title stays until
			// the menu is recreated.
			fileManager.clearFiles();
			Toast.makeText(context, "Files cleared", Toast.LENGTH_SHORT).show();
			mDelete.setVisible(false);
			supportInvalidateOptionsMenu();

			return false;
		}
	}
}
