/*
 * Activity started by an intent carrying NDEF messages with the sender's connection details; it
 * runs a beam-mode receive and shows its progress. onCreate first ends any non-beam receive
 * session, takes the Send.mBeamReceiveActivity slot and decodes a serialized String[] from the
 * first record. After checking the Bluetooth address, initiate() starts ReceiveConnectionManager
 * with those details and shows a waiting spinner. receiveInitiate, given the sender's file list,
 * creates a ReceiveFileManager and starts receiving without asking. The transfer dialog's max and
 * progress survive recreation through the saved-state bundle, and Send.transferring and
 * Send.cancel decide when the dialog is rebuilt or shown.
 */
package nz.pelsavik.send.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;

import nz.pelsavik.send.FileListPacket;
import nz.pelsavik.send.R;
import nz.pelsavik.send.Send;
import nz.pelsavik.send.connections.ReceiveConnectionManager;
import nz.pelsavik.send.connections.ReceiveFileManager;
import nz.pelsavik.send.helpers.BluetoothHelper;
import nz.pelsavik.send.helpers.FileSizeHelper;
import nz.pelsavik.send.helpers.ScreenOrientationHelper;

//pure beam mode
public class BeamReceiveActivity extends SherlockActivity {
    private final String TAG = "BeamReceiveActivity";
    public boolean foreground = false;
    private String btMAC;
    private String wifiMAC;
    private String wifiIP;
    private int wifiPort;
    private boolean wifi_direct;
    /**
     * Set by onConfigurationChanged and cleared at the end of each onPause, so only the pause that
     * follows a configuration change skips notifying the manager.
     */
    private boolean orientationChange;
    /**
     * Ids for the dialogs managed through showDialog, dismissDialog and onCreateDialog.
     */
    private final int DIALOG_ACCEPT_FILE = 3;
    private final int DIALOG_TRANSFER_PROGRESS = 4;
    private final int DIALOG_WAITING = 5;
    /**
     * Static, so the last file list outlives this activity instance.
     */
    private static FileListPacket mFileList;
    private AlertDialog shownDialog;
    public ProgressDialog transferDialog;
    private TextView dialogTitle;
    private ImageView dialogIconBackground, dialogIconType;

    @SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.empty_layout);

        ScreenOrientationHelper.setScreenOrientation(this);

        // A receive screen's session gives way to the beam; the terminate that ends it finishes
        // Send.mBeamReceiveActivity, so this screen takes that place only afterwards
        if (Send.mReceiveConnectionManager != null) {
            if (!Send.mReceiveConnectionManager.BEAM_MODE) {
            	Send.mReceiveConnectionManager.terminate();
            }
        }
		Send.mBeamReceiveActivity = this;
        // If a manager is still registered here, for example one already in beam mode, the NFC
        // payload is not read and no new session starts; this instance only takes the
        // Send.mBeamReceiveActivity slot.
        if (Send.mReceiveConnectionManager == null) {
        	Parcelable[] rawMsgs = getIntent().getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            // Only the first record of the first NDEF message is read.
            NdefMessage msg = (NdefMessage) rawMsgs[0];

            byte[] payload = msg.getRecords()[0].getPayload();

            String data[] = null;
			try {
				ByteArrayInputStream b = new ByteArrayInputStream(payload);
				// resolveClass admits only String[] and String. Any other class throws
				// InvalidClassException, which is an IOException, so data stays null and the
				// activity finishes below.
				ObjectInputStream o = new ObjectInputStream(b) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						String name = desc.getName();
						if (!String[].class.getName().equals(name) && !String.class.getName().equals(name)) {
							throw new InvalidClassException(name, "Unexpected class in beam payload");
						}
						return super.resolveClass(desc);
					}
				};
				data = (String[]) o.readObject();
			} catch (StreamCorruptedException exception) {
				exception.printStackTrace();
			} catch (IOException exception) {
				exception.printStackTrace();
			} catch (ClassNotFoundException exception) {
				exception.printStackTrace();
			}

            if (data == null) {
            	finish();
            	return;
            }
            // Payload layout is [0] Bluetooth MAC, [1] Wi-Fi MAC, [2] Wi-Fi Direct flag as text,
            // [3] Wi-Fi IP and [4] port as decimal text. The Bluetooth address is the only field
            // checked before use.
            btMAC = data[0];
            if (btMAC == null || !BluetoothHelper.checkAddress(btMAC)) {
            	finish();
            	return;
            }
            wifiMAC = data[1];
            // Boolean.parseBoolean gives false for anything but a case-insensitive "true",
            // including null.
            wifi_direct = Boolean.parseBoolean(data[2]);
            wifiIP = data[3];
            // The port arrives as text; for example "6978" becomes 6978.
            wifiPort = Integer.valueOf(data[4]);
            
            initiate();
        }
    }
    
    /**
     * Both Send.mReceiveConnectionManager and Send.mReceiveFileManager must be set before this
     * runs; receiveInitiate creates a ReceiveFileManager just before calling it.
     */
    public void receive() {
    	Send.mReceiveConnectionManager.receive();
    	Send.mReceiveFileManager.receive();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        orientationChange = true;
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        // Shows the dialog again when the activity comes back, for example after Hide moved the
        // task to the back, unless the user cancelled.
        if (Send.transferring && !Send.cancel && transferDialog != null) {
            transferDialog.show();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (!orientationChange) {
            // Tells the manager about a real pause, not a rotation, unless the transfer was
            // cancelled.
            if (Send.mReceiveConnectionManager != null && !Send.cancel) {
                Send.mReceiveConnectionManager.receiveActivityPaused();
            }
        }
        orientationChange = false;
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        // Saves the dialog's max and progress so onRestoreInstanceState can rebuild it, then
        // dismisses it because it belongs to this instance.
        if (transferDialog != null) {
            bundle.putInt("max", transferDialog.getMax());
            bundle.putInt("progress", transferDialog.getProgress());
            transferDialog.dismiss();
        }
        super.onSaveInstanceState(bundle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        // Rebuilds the dialog only for a running, uncancelled transfer; for example a saved max of
        // 100 and progress of 40 come back as a dialog at 40 of 100. The new dialog is handed to
        // the file manager in place of the old one.
        if (Send.transferring && !Send.cancel) {
            transferDialog = showTransferDialog(bundle.getInt("max"), bundle.getInt("progress"));
            Send.mReceiveFileManager.swapTransferDialog(transferDialog);
        }
        super.onRestoreInstanceState(bundle);
    }
 
    @Override
    protected void onDestroy() {
        // During a transfer the file manager is given null instead of this instance's dialog;
        // onRestoreInstanceState gives it the replacement.
        if (Send.transferring) {
            transferDialog = null;
            Send.mReceiveFileManager.swapTransferDialog(null);
        }
        Send.mBeamReceiveActivity = null;
        super.onDestroy();
    }

	/**
	 * Starts ReceiveConnectionManager as a beam-mode service with the payload's details only when
	 * none is registered. It then shows the waiting spinner in either case, and receiveInitiate
	 * dismisses that spinner.
	 */
	public void initiate() {
        if (Send.mReceiveConnectionManager == null) {
            Intent intent = new Intent(BeamReceiveActivity.this, ReceiveConnectionManager.class);
            intent.putExtra("Beam Mode", true);
            intent.putExtra("btMAC", btMAC);
            intent.putExtra("wifiMAC", wifiMAC);
            intent.putExtra("wifi_direct", wifi_direct);
            intent.putExtra("wifiIP", wifiIP);
            intent.putExtra("wifiPort", wifiPort);
            startService(intent);
        }
		showDialog(DIALOG_WAITING);
	}
	
	/**
	 * Keeps the file list, creates a ReceiveFileManager for it and begins receiving straight away.
	 * Send.transferring goes true before receive(), so onResume and onRestoreInstanceState treat
	 * the transfer as running. dismissDialog expects DIALOG_WAITING to have been shown through
	 * initiate on this instance.
	 */
	public void receiveInitiate(FileListPacket fileList) {
    	mFileList = fileList;
    	new ReceiveFileManager(mFileList, true);

    	int files = mFileList.number;
        long size = mFileList.total_size;
        String fileSize = FileSizeHelper.readableFileSize(size);

        String s = null;
        // Picks the wording by count: 1 gives "file" and 2 gives "files".
        if (files > 1) {
            s = "Do you want to receive " + files + " files (" + fileSize + ") from " + Send.mReceiveConnectionManager.SEND_NAME + "?";
        } else {
            s = "Do you want to receive " + files + " file (" + fileSize + ") from " + Send.mReceiveConnectionManager.SEND_NAME + "?";
        }

        Bundle b = new Bundle();
        b.putString("message", s);
        dismissDialog(DIALOG_WAITING);
        Send.transferring = true;
        receive();
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle bundle) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_ACCEPT_FILE:
                AlertDialog.Builder builder2 = new AlertDialog.Builder(BeamReceiveActivity.this);
                builder2.setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Send.transferring = true;
                        receive();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // No answers through cancelResponse, while the waiting spinner's Cancel
                        // calls cancel instead.
                        Send.mReceiveConnectionManager.cancelResponse();
                    }
                }).setMessage(bundle.getString("message"));
                dialog = builder2.create();
                break;
            case DIALOG_TRANSFER_PROGRESS: {
            	break;
            }
            case DIALOG_WAITING:
                ProgressDialog progressDialog1 = new ProgressDialog(BeamReceiveActivity.this);
                progressDialog1.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog1.setButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Send.mReceiveConnectionManager.cancel();
                    }
                });
                progressDialog1.setMessage("Waiting for sender");
                // Back does not close the spinner; leaving goes through the Cancel button and the
                // manager.
                progressDialog1.setCancelable(false);
                dialog = progressDialog1;
                break;
        }
        return dialog;
    }

    /**
     * Creates and shows a horizontal progress dialog with the given max and progress, stores it in
     * transferDialog and also returns it. onShow fills its title and icon from
     * Send.mReceiveConnectionManager.mode, so the manager must still be set whenever the dialog is
     * shown.
     */
    public ProgressDialog showTransferDialog(int max, int progress) {
        LayoutInflater inflater = (LayoutInflater) BeamReceiveActivity.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.send_dialog_title, null);
        
        transferDialog = new ProgressDialog(BeamReceiveActivity.this);
        transferDialog.setCustomTitle(view);
        transferDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        transferDialog.setCancelable(false);
        transferDialog.setMessage("Receiving...");
        transferDialog.setMax(max);
        transferDialog.setProgress(progress);
        transferDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Send.cancel goes true first, so onResume, onPause and onRestoreInstanceState
                // stop treating the transfer as running.
                Send.cancel = true;
                transferDialog.dismiss();
                Send.mReceiveConnectionManager.cancel();
            }
        });
        transferDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, "Hide", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		// Hide only sends the task to the back; the transfer goes on, and onResume shows
        		// the dialog again.
        		moveTaskToBack(true);
            }
        });
        transferDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                shownDialog = (AlertDialog) dialog;
                dialogTitle = (TextView) shownDialog.findViewById(R.id.title);
                dialogTitle.setText("Receiving with " + Send.mReceiveConnectionManager.mode.toString());
                dialogIconBackground = (ImageView) shownDialog.findViewById(R.id.loading_background);
                dialogIconType = (ImageView) shownDialog.findViewById(R.id.connect_type);
                int type_id = -1;
                // WIFI_AP falls through into WIFI and gets the same Wi-Fi icon.
                switch (Send.mReceiveConnectionManager.mode) {
                    case WIFI_AP:
                        int wifi_on = R.drawable.wifi_on;
                    case WIFI:
                        type_id = R.drawable.wifi_on;
                        break;
                    case WIFI_DIRECT:
                        type_id = R.drawable.wifi_direct_on;
                        break;
                    case BLUETOOTH:
                        type_id = R.drawable.bluetooth_on;
                        break;
                }
                dialogIconType.setImageResource(type_id);
                dialogIconBackground.setBackgroundResource(R.drawable.connection_loading);
                
                // The rotate animation starts on the icon background each time the dialog is
                // shown.
                Animation animate = AnimationUtils.loadAnimation(BeamReceiveActivity.this, R.anim.rotate_animation);
                dialogIconBackground.startAnimation(animate);
            }
        });
        transferDialog.show();
        return transferDialog;
    }
}
