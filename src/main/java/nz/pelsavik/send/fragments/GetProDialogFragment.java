/*
 * Offers the Pro version in a dialog with two buttons. "Later" only dismisses the dialog. "Go
 * Pro!" opens the Play Store page of the Pro package through a market: Uri, then dismisses.
 */
package nz.pelsavik.send.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

import nz.pelsavik.send.R;

/**
 * The "Go Pro!" offer that the pickers show when a lite pick is over 500 MB.
 */
public class GetProDialogFragment extends SherlockDialogFragment {

	public static GetProDialogFragment newInstance(int title) {
		GetProDialogFragment frag = new GetProDialogFragment();
		Bundle args = new Bundle();
		args.putInt("title", title);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The title, icon and message are fixed here, and the dialog is built for the hosting
		// Sherlock activity.
		return new AlertDialog.Builder(getSherlockActivity())
				.setTitle("Go Pro!")
				.setIcon(R.drawable.icon_play_store)
				.setMessage("Send any files you like with Pro! \n\nGet Send! Pro from Play Store?")
				.setNegativeButton("Later", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				})
				.setPositiveButton("Go Pro!", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Send user to Play Store to buy Pro!
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// The market: scheme is handled by the Play Store app, and the id names
						// the Pro package.
						intent.setData(Uri.parse("market://details?id=nz.pelsavik.send.pro"));
						// The activity is started through the fragment, so the fragment must still
						// be attached when the button is clicked.
						startActivity(intent);
						dialog.dismiss();
					}
				}).create();
	}
}
