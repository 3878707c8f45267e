/*
 * Shows a non-cancelable dialog that lists device audio marked as music, lets the user tick
 * several tracks and passes the ticked files to the hosting SendActivity. onCreateDialog starts or
 * restarts the MediaStore loader, builds the adapter and list, and replaces the Select button's
 * handler in onShow so the dialog stays open when validation fails. The loader callbacks swap
 * cursors into the adapter, and each row tap toggles the adapter's position-to-File map,
 * recomputes the total size and sets the dialog title from it. The loader is destroyed in
 * onDetach.
 */
package nz.pelsavik.send.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import nz.pelsavik.send.R;
import nz.pelsavik.send.Send;
import nz.pelsavik.send.activities.SendActivity;
import nz.pelsavik.send.helpers.FileSizeHelper;

public class MusicPickerFragment extends SherlockDialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Loader id used for init, restart and destroy of the music query.
	 */
	private static final int MUSIC_PICKER_LOADER = 3;
	private MusicAdapter adapter;
	private ListView list;

	/**
	 * Creates a new instance, passing the given title as an argument.
	 */
	public static MusicPickerFragment newInstance(int title) {
		MusicPickerFragment frag = new MusicPickerFragment();
		Bundle args = new Bundle();
		args.putInt("title", title);
		frag.setArguments(args);
		return frag;
	}	

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final ContextThemeWrapper themedContext = new ContextThemeWrapper(getSherlockActivity(),R.style.Theme_Sherlock_Light_Dialog);
		final AlertDialog.Builder builder = new AlertDialog.Builder(themedContext)
		.setTitle("Pick music to send")
		.setPositiveButton("Select", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Handled by the listener installed in onShow
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				dismiss();

			}
		});

		LayoutInflater inflater = (LayoutInflater) getSherlockActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Loader<Cursor> loader =getLoaderManager().getLoader(MUSIC_PICKER_LOADER);
		// A loader kept from an earlier dialog that is not reset is restarted so it queries again;
		// otherwise a new one is created with this fragment as callbacks.
		if (loader != null && !loader.isReset()) {
			getLoaderManager().restartLoader(MUSIC_PICKER_LOADER, null, this);
		}else
		{
			getLoaderManager().initLoader(MUSIC_PICKER_LOADER, null, this);
		}


		// Starts with no cursor; rows appear once onLoadFinished swaps the loaded cursor in.
		adapter = new MusicAdapter(getSherlockActivity().getApplicationContext(),null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

		View dialogView = inflater.inflate(R.layout.music_fragment_layout,null);
		builder.setView(dialogView);
		final AlertDialog alertDialog =  builder.create();
		list = (ListView) dialogView.findViewById(R.id.music_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new OnListItemClickListener());
		// Back presses and outside touches do not close the dialog, so only Cancel or a successful
		// Select ends it.
		alertDialog.setCancelable(false);
		// DialogFragment's own setup applies the fragment's setting to the dialog
		setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);



		// A click handler passed to the builder always dismisses the dialog, so the real Select
		// logic is attached to the button directly; getButton only returns it once the dialog is
		// shown.
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialog) {

				Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {

						if (!adapter.hasSelectedItems()) {
							Toast.makeText(getSherlockActivity().getApplicationContext(), "Nothing was picked",Toast.LENGTH_SHORT).show();
						}else
						{
							// 524288000 bytes is 500 × 1024 × 1024, the 500 MB shown in the title;
							// in the lite build a total above it opens the upgrade dialog and
							// keeps the picker open, while exactly 500 MB passes.
							if (Send.IS_LITE && adapter.selectedSize > 524288000) {
								// Any upgrade dialog already showing is removed in the same
								// transaction, so only one is on screen.
								final FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
								final Fragment prev = getSherlockActivity().getSupportFragmentManager().findFragmentByTag("Get_Pro");
								if (prev != null) {
									ft.remove(prev);
								}
								GetProDialogFragment.newInstance(1).show(ft, "Get_Pro");	
							}else
							{
								
								dismiss();

								// The host activity must be a SendActivity, or the cast throws
								// ClassCastException.
								SherlockFragmentActivity cont = getSherlockActivity();
								((SendActivity)cont).onFileSelected(adapter.getSelectedFilePath());
							}
						}
					}
				});
			}
		});

		return alertDialog;


	}




	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setStyle(STYLE_NO_TITLE, R.style.Theme_Sherlock_Light_Dialog);
	}

	@Override 
	public void onDetach() {
		// Dropping the loader here means the next dialog starts a fresh query through initLoader.
		getLoaderManager().destroyLoader(MUSIC_PICKER_LOADER);
		super.onDetach();
	}



	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// DATA supplies the file path read by getItem; the IS_MUSIC selection leaves out audio not
		// flagged as music. No sort order is given, so the provider's default order applies.
		String[] projection = { MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.DISPLAY_NAME,
				MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.IS_MUSIC,
				MediaStore.Audio.Media.DATA

		};

		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

		String selection = MediaStore.Audio.Media.IS_MUSIC + " = 1";

		CursorLoader cursorLoader = new CursorLoader(getSherlockActivity(), uri, projection, selection, null,
				null);
		return cursorLoader;
	}


	public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
		// swapCursor does not close the old cursor; the loader owns and closes it.
		adapter.swapCursor(cursor);
	}


	public void onLoaderReset(Loader<Cursor> arg0) {
		adapter.swapCursor(null);

	}

	public class MusicAdapter extends CursorAdapter {

		/**
		 * Ticked rows keyed by cursor position, each holding the File built from that row's DATA
		 * path.
		 */
		public HashMap<Integer, File> tick;

		private String selectedDescription;
		/**
		 * Total bytes of the ticked files, read by the Select handler to apply the lite limit.
		 */
		private long selectedSize;

		private int dataIndex;


		private LayoutInflater inflater = null;

		public MusicAdapter(Context context, Cursor c, int autoRequery) {
			super(context, c, autoRequery);

			inflater = LayoutInflater.from(context);

			tick =new HashMap<Integer, File>();
		}


		/**
		 * Recomputes the total from every ticked file on each call, so an untick subtracts nothing
		 * by hand. With two files ticked the lite title becomes "2 | " followed by the readable
		 * total and " / 500 MB", the full build uses "2 Selected | " and the total, and with none
		 * ticked it goes back to the prompt.
		 */
		public void updateSelectedDescription() {

			selectedSize = 0;
			final int number = getSelectedItemsCount();
			final Iterator<File> iterator = tick.values().iterator();
			while (iterator.hasNext()) {
				selectedSize += ((File)iterator.next()).length();
			}

			final String humanReadableSize = FileSizeHelper.readableFileSize(selectedSize);

			if (hasSelectedItems()) {

				if (Send.IS_LITE) {
					selectedDescription = number+" | "+humanReadableSize+" / 500 MB";
				}else
				{
					selectedDescription =  number+" Selected | "+humanReadableSize;
				}



			}else
			{
				selectedDescription = "Pick music to send";
			}

		}


		/**
		 * Toggles the row at position and sets the clicked row's checkbox at once, without waiting
		 * for a rebind.
		 */
		public void update(View view, int position) {


			final CheckBox checkBox = (CheckBox) view.findViewById(R.id.song_checkbox);

			if (tick.containsKey(position)) {

				tick.remove(position);

				checkBox.setChecked(false);

			}else
			{
				// getItem moves the adapter's cursor to this row to read its path.
				tick.put(position, getItem(position));
				checkBox.setChecked(true);


			}


			updateSelectedDescription();

		}

		public boolean hasSelectedItems() {

			return tick.size() > 0;
		}

		public int getSelectedItemsCount() {
			return tick.size();
		}


		@Override

		public void bindView(View view, Context context, Cursor cursor) {


			final TextView songName = (TextView)view.findViewById(R.id.song_name);

			final int nameIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);

			songName.setText(cursor.getString(nameIndex));

			final TextView artistName = (TextView)view.findViewById(R.id.artist);

			final int artistIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);

			artistName.setText(cursor.getString(artistIndex));

			
			
			
			final CheckBox checkbox = (CheckBox) view.findViewById(R.id.song_checkbox);
			// Recycled row views may have shown another song, so the tick is set from the map on
			// every bind.
			int position = cursor.getPosition();
			if (tick.containsKey(position)) {
				checkbox.setChecked(true);

			}else
			{
				checkbox.setChecked(false);
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {

			View view = null;

			view = inflater.inflate(R.layout.music_list_item, parent, false);

			return view;
		}

		public ArrayList<File> getSelectedFilePath() {
			
			final ArrayList<File> music = new ArrayList<File>();
			
			final Iterator<File> iterator = tick.values().iterator();
			
			while (iterator.hasNext()) {
				music.add(iterator.next());
			}
			
			return music;
			
		}


		/**
		 * Narrows CursorAdapter's getItem to return the row's File, moving the shared cursor as a
		 * side effect.
		 */
		public File getItem(int position) {
			final Cursor cursor = getCursor(); 

			dataIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);

			cursor.moveToPosition(position);

			File file = new File(cursor.getString(dataIndex));




			return file;



		}

	}





	private final class OnListItemClickListener implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			adapter.update(view, position);
			// The description is only current after update has run, hence this order.
			getDialog().setTitle(adapter.selectedDescription);
		}




	}




}
