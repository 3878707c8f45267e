/*
 * Lists the pairs stored by PairProvider and either connects to one or deletes a selection. A tap
 * in normal mode copies the row's name, Bluetooth address, Wi-Fi MAC and Wi-Fi Direct flag into
 * static fields on Send, forwards the launching intent to SendActivity and finishes this activity.
 * The Delete menu item sets deleteMode and opens an action mode; rows then switch to a checkbox
 * layout, taps toggle cursor positions in the adapter's tick list, and the action's Delete removes
 * each ticked row by its _id. Ending the action mode clears deleteMode and the ticks and rebinds
 * the list.
 */
package nz.pelsavik.send.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;

import nz.pelsavik.send.R;
import nz.pelsavik.send.Send;
import nz.pelsavik.send.activities.SendActivity;
import nz.pelsavik.send.connections.SendFileManager;
import nz.pelsavik.send.databases.PairProvider;

public class PairPickerFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private static final int PAIR_PICKER_LOADER = 1;
	private PairAdapter adapter;
	/**
	 * Latest cursor from the loader, read by the click handler to get a tapped row's columns; null
	 * until the first load finishes.
	 */
	private Cursor mCursor;
	Context context;
	Activity activity;
	/**
	 * Chooses the row layout and what a tap does; set on entering the action mode and cleared when
	 * it ends.
	 */
	private boolean deleteMode = false;
	private ActionMode mMode;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);



		Send.clearStatus();

		activity = getSherlockActivity();
		context = getSherlockActivity().getApplicationContext();

		getLoaderManager().initLoader(PAIR_PICKER_LOADER, null, this);

		setHasOptionsMenu(true);

		adapter = new PairAdapter(getSherlockActivity().getApplicationContext(), null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		setListAdapter(adapter);
		getListView().setOnItemClickListener(new onItemClickListener());

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Only this item's listener starts delete mode.
		menu.add("Delete").setIcon(R.drawable.discard).setOnMenuItemClickListener(new onDeleteAction()).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		return inflater.inflate(R.layout.pair_fragment_layout, null);
	}

	//Connect to the selected device
	private void connect() {

		new SendFileManager();

		// Carries the action, MIME type and extras of the intent that started this activity over
		// to SendActivity, so the content being shared reaches it.
		final Intent sendIntent = new Intent(getActivity(), SendActivity.class);

		Intent intent = getSherlockActivity().getIntent();


		final String action = intent.getAction();

		sendIntent.setAction(action);


		String type = intent.getType();


		sendIntent.setType(type);

		sendIntent.putExtras(intent);

		// Sets the boolean field toSendActivity on the class in Send.PairPickerClass by
		// reflection. The target object is ignored for a static field; any failure is printed and
		// SendActivity still starts.
		try {
			Class<?> cls = Send.PairPickerClass;
			Field field = cls.getDeclaredField("toSendActivity");
			field.setBoolean(cls.getClass(),true);

		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} 

		startActivity(sendIntent);



	}





	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Column names of the PairProvider table; Wifi_Direct is later read as an int.
		String[] projection = { "_id", 
				"Name", 
				"Device_Name", 
				"Device_Type",
				"Bluetooth_MAC", 
				"Wifi_Direct",
				"Wifi_MAC"


		};

		CursorLoader cursorLoader = new CursorLoader(getActivity(), PairProvider.CONTENT_URI, projection, null, null,
				null);
		return cursorLoader;
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		mCursor = data;
		// Watching CONTENT_URI makes the loader query again when rows there change, such as after
		// a delete, so the list refreshes.
		mCursor.setNotificationUri(context.getContentResolver(),PairProvider.CONTENT_URI);
		adapter.swapCursor(data);


	}

	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	public class PairAdapter extends CursorAdapter {


		private final LayoutInflater mInflater;
		/**
		 * Ticked cursor positions, not pair ids; getSelectedPairs turns them into _id values when
		 * deleting.
		 */
		public ArrayList<Integer> tick;

		public PairAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);

			mInflater = LayoutInflater.from(context);

			tick = new ArrayList<Integer>();

		}

		public boolean hasSelectedItems() {
			return	tick.size() > 0;
		}

		public int getSelectedItemsCount() {
			return	tick.size();
		}

		/**
		 * Maps each ticked position to its row's _id in tick order, e.g. ticks [2, 0] give the ids
		 * of rows 2 and 0 in that order.
		 */
		public int[] getSelectedPairs() {

			int[] id = new int[tick.size()];

			Iterator<Integer> itr = tick.iterator();

			int i = 0;

			while (itr.hasNext()) {

				id[i] = getId(itr.next());
				i++;

			}
			

			return id;
		}

		public void clearSelection() {
			tick.clear();
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			final TextView nameView = (TextView)view.findViewById(R.id.Name);

			nameView.setText(cursor.getString(cursor.getColumnIndex("Name")));

			final TextView deviceView = (TextView)view.findViewById(R.id.Device);

			deviceView.setText(cursor.getString(cursor.getColumnIndex("Device_Name")));


			ImageView iconView = (ImageView)view.findViewById(R.id.device_icon);

			// Only type "android" gets an icon; others are cleared so a recycled row keeps no
			// stale icon.
			if (cursor.getString(cursor.getColumnIndex("Device_Type")).equals("android")) {
				Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.android);
				iconView.setImageBitmap(bm);
			} else {
				iconView.setImageDrawable(null);
			}






			// The checkbox exists only in the selectable layout, so ticks are applied only in
			// delete mode.
			if (deleteMode) {
				CheckBox checkbox = (CheckBox) view.findViewById(R.id.pair_checkbox);

				if ((tick.contains(cursor.getPosition()))) {

					checkbox.setChecked(true);

				}else
				{
					if (checkbox != null ) {

						checkbox.setChecked(false);
					}

				}
			}

			



		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {

			View view = null;
			
			// The layout follows deleteMode at inflation time; getView replaces rows inflated
			// under the other mode.
			if (deleteMode) {
				view = mInflater.inflate(R.layout.pair_list_item_selectable, parent, false);

			}else
			{
				view = mInflater.inflate(R.layout.pair_list_item, parent, false);
			}

			

			return view;

		}
		
		/**
		 * Moves the adapter's cursor to position and returns that row's _id.
		 */
		public int getId(int position) {
			final Cursor cursor = getCursor(); 

			int idIndex = cursor.getColumnIndex("_id");
			
			cursor.moveToPosition(position);
			
			int id = cursor.getInt(idIndex);
			
			
			
			return id;
		}

		// Recreates the row when the recycled view does not match the current (delete or normal) layout
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// mDataValid and mCursor here are CursorAdapter's inherited fields, which take
			// precedence over the fragment's mCursor. The presence of pair_checkbox shows which
			// layout a recycled row uses; e.g. after entering delete mode a recycled normal row
			// has none, so a selectable row is inflated instead.
			View v;
			if (!mDataValid) {
				throw new IllegalStateException("this should only be called when the cursor is valid");
			}
			if (!mCursor.moveToPosition(position)) {
				throw new IllegalStateException("couldn't move cursor to position " + position);
			}

			if (convertView == null) {
				v = newView(mContext, mCursor, parent);
			} else {

				if ((deleteMode)) {


					if (convertView.findViewById(R.id.pair_checkbox) == null ) {

						v = newView(mContext, mCursor, parent); 



					}else
					{
						v = convertView;
					}
				}else
				{
					if (convertView.findViewById(R.id.pair_checkbox) != null) {

						v = newView(mContext, mCursor, parent); 

					}else
					{
						v = convertView;
					}
				}




			}
			bindView(v, mContext, mCursor);
			return v;


		}
		
		

	}



	private final class DeleteActionMode implements ActionMode.Callback {

		public boolean onCreateActionMode(ActionMode mode, Menu menu) {

			menu.add("Delete");
			// The count in the title is updated on each tap while the mode is active.
			mode.setTitle("0 selected");

			return true;
		}

		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

			// Keeps the mode for title updates and rebinds the list so rows get checkboxes;
			// returning false reports the menu as unchanged.
			mMode = mode;
			adapter.notifyDataSetChanged();

			return false;
		}

		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

			if (item.getTitle().toString().equals("Delete")) {

				int id[] = adapter.getSelectedPairs();

				if (id.length != 0) {

					ContentResolver cr = activity.getContentResolver();

					Uri uri = PairProvider.CONTENT_URI;

					for (int i = 0; i < id.length; i++) {

						// Deletes one row per selected _id, showing a toast for each.
						cr.delete(uri, "_id = " + id[i],null);
						Toast.makeText(context,"Pair deleted", Toast.LENGTH_SHORT).show();
					}

				}else
				{
					Toast.makeText(context,"Nothing was selected", Toast.LENGTH_SHORT).show();
				}

			}

			// Finishing always runs onDestroyActionMode, which leaves delete mode whether or not
			// anything was deleted.
			mode.finish();
			return false;
		}

		public void onDestroyActionMode(ActionMode mode) {
			// Clearing the ticks and notifying rebuilds the rows in the normal layout.
			deleteMode = false;
			adapter.clearSelection();
			adapter.notifyDataSetChanged();

			mMode = null;

		}

	}


	public class onDeleteAction implements MenuItem.OnMenuItemClickListener {

		public boolean onMenuItemClick(MenuItem item) {


			// Delete mode starts only when at least one pair is listed; invalidate runs
			// onPrepareActionMode, which stores the mode and rebinds the rows.
			if (adapter.getCount() != 0) {


				deleteMode = true;
				mMode = getSherlockActivity().startActionMode(new DeleteActionMode());
				mMode.invalidate();
			}


			return false;

		}


	}

	public class onItemClickListener implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {




			if (deleteMode) {

				if (adapter.tick.contains(position)) {
					// The value must be boxed: remove(int) would delete by index, so with tick [3,
					// 0] a tap on row 0 would drop the 3 instead of the 0.
					adapter.tick.remove(Integer.valueOf(position));

				}else
				{
					adapter.tick.add(Integer.valueOf(position));

				}

				mMode.setTitle(adapter.tick.size() + " selected");
				adapter.notifyDataSetChanged();


			}else
			{


				// Reads the tapped row from the loader's cursor; Wifi_Direct is treated as
				// available only when it is 1.
				mCursor.moveToPosition(position);

				int btIndex = mCursor.getColumnIndex("Bluetooth_MAC");
				int nameIndex = mCursor.getColumnIndex("Name");
				int wifiIndex = mCursor.getColumnIndex("Wifi_MAC");
				int wifiDirectIndex = mCursor.getColumnIndex("Wifi_Direct");

				Send.RECEIVE_NAME = mCursor.getString(nameIndex);



				Send.remote_wifi_direct_available = mCursor.getInt(wifiDirectIndex) == 1;

				Send.BT_REMOTE_ADDRESS = mCursor.getString(btIndex);

				Send.WIFI_REMOTE_MAC_ADDRESS = mCursor.getString(wifiIndex);


				connect();

				// This picker closes once SendActivity has been started.
				getSherlockActivity().finish();

			}

		}


	}
}
