/*
 * Shows the transfer history as a list loaded by a CursorLoader from HistoryProvider, newest
 * first, and lets the user open or delete the listed files. onActivityCreated wires the loader,
 * adapter and click listeners; onLoadFinished hands each new cursor to both the adapter and
 * mCursor, which item clicks read. The deleteMode flag is shared state: a long click sets it and
 * starts a DeleteActionMode, the adapter then inflates checkbox rows and clicks toggle selections,
 * and ending the action mode clears it.
 */
package nz.pelsavik.send.fragments;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import nz.pelsavik.send.R;
import nz.pelsavik.send.Send;
import nz.pelsavik.send.activities.LaunchPad;
import nz.pelsavik.send.databases.HistoryDatabase;
import nz.pelsavik.send.databases.HistoryProvider;

public class HistoryFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	
	private final String TAG = "History Fragment";
	private LaunchPad activity;
	private Context context;
	private HistoryDatabase historyDatabase;
	private static final int HISTORY_LOADER = 1;
	private HistoryAdapter adapter;
	/**
	 * Drives both click handling and which row layout the adapter inflates; true only while the
	 * delete action mode is open.
	 */
	private boolean deleteMode = false;
	private ActionMode mMode;
	private ArrayList<File> history;
	/**
	 * Latest cursor from the loader and the same object the adapter holds, so moving it also moves
	 * the adapter's cursor position.
	 */
	private Cursor mCursor;
	
	public static HistoryFragment newInstance() {
		HistoryFragment history = new HistoryFragment();
		return history;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Send.mHistoryFragment = this;
		super.onCreate(savedInstanceState);
	}

	/**
	 * Does nothing unless an action mode is open; finishing it triggers onDestroyActionMode, which
	 * also resets the selection.
	 */
	public void exitActionMode() {
		if(mMode != null){
			deleteMode = false;
			mMode.finish();
			adapter.notifyDataSetChanged();
		}
	}
	
	public void onDeleteAction(){
		if(adapter.getCount() == 0)//Nothing to delete
			return;
		
		// The flag is set before the action mode starts so that the refresh in onPrepareActionMode
		// inflates the checkbox layout.
		deleteMode = true;
		mMode = activity.startActionMode(new DeleteActionMode());
		mMode.invalidate();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		context = getSherlockActivity().getApplicationContext();
		activity = (LaunchPad) getSherlockActivity();
		getLoaderManager().initLoader(HISTORY_LOADER, null, this);
		setHasOptionsMenu(true);
		
		// The adapter starts with a null cursor and only receives data in onLoadFinished.
		adapter = new HistoryAdapter(getSherlockActivity().getApplicationContext(), null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		
		setListAdapter(adapter);
		
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if(!deleteMode)
					onDeleteAction();
				return false;
			}
		});
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				Log.v("","Item Click:"+position);
				if(deleteMode){
					
					// Selections are keyed by list position and map to the file at that position;
					// a second click on the same row removes it.
					if(adapter.tick.containsKey(position))
						adapter.tick.remove(position);
					else
						adapter.tick.put(position, adapter.getItem(position));
					mMode.setTitle(adapter.tick.size() + " selected");
					adapter.notifyDataSetChanged();
				}else{
					// Outside delete mode the click opens the file whose path is stored at this
					// cursor position.
					mCursor.moveToPosition(position);
					
					int column = mCursor.getColumnIndex(HistoryDatabase.COLUMN_PATH);
					File file = new File (mCursor.getString(column));
								
					// A missing file is treated as stale history: both pressing OK and cancelling
					// the dialog delete its row.
					if(!file.exists()){//Error: Trying to open a file that does not exists

						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle("File Not Found")
						.setMessage("The file cannot be found, it will be deleted from the history list.")
						.setNeutralButton("OK", new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								databaseDelete(position);
							}
						}).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener(){
							@Override
							public void onCancel(DialogInterface dialog) {
								databaseDelete(position);
								
							}
						});
						AlertDialog dialog = builder.create();
						dialog.show();
					}
					
					else{
						try {
					        String url = file.toString();
					        // The extension is everything after the last dot, so
					        // "/sdcard/report.pdf" gives "pdf"; a path with no dot yields the
					        // whole path, since lastIndexOf returns -1.
					        int pos = url.lastIndexOf('.');
					        String ext = url.substring(pos+1);
					        MimeTypeMap map = MimeTypeMap.getSingleton();

					        Intent intent = new Intent();
					        intent.setAction(Intent.ACTION_VIEW);
					        intent.setDataAndType(Uri.fromFile(file), map.getMimeTypeFromExtension(ext));
					        // When no app handles the intent, startActivity throws and the catch
					        // shows a toast instead.
					        startActivity(intent);
					    }
					    catch (Exception e) {
					        // document reader not found! 
					    	Toast.makeText(context, "You don't have any App to open this file", Toast.LENGTH_SHORT).show();
					    }
					}
				}
				
			}
		});
	}

	
	/**
	 * Looks up the row id at the clicked position in the adapter's cursor and deletes that one row
	 * through the provider; id 7 gives the selection "_id = 7".
	 */
	private void databaseDelete(int position) {
		ContentResolver cr = activity.getContentResolver();
		int id = adapter.getId(position);
		
		Uri uri = HistoryProvider.CONTENT_URI;
		cr.delete(uri, HistoryDatabase.COLUMN_ID + " = " + id, null);
		
		adapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
    	View mHistoryView = inflater.inflate(R.layout.history_fragment_layout, null);
		return mHistoryView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Refreshes the list on resume when the hosting activity's intent carries filesTransferred
		// set to true.
		boolean fileTransferred = getSherlockActivity().getIntent().getBooleanExtra("filesTransferred", false);
		if (fileTransferred) {
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Renders history rows and keeps the delete-mode selection; it shares its cursor with the
	 * fragment's mCursor once onLoadFinished swaps it in.
	 */
	public class HistoryAdapter extends CursorAdapter {
		private final LayoutInflater mInflater;
		/**
		 * Selected rows, mapping list position to file path; emptied by clearSelection when the
		 * action mode ends.
		 */
		public HashMap<Integer, File> tick;
		private  int dataIndex;
		
		public HistoryAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
			mInflater = LayoutInflater.from(context);
			tick = new HashMap<Integer, File>();
		}
		
		public boolean hasSelectedItems(){
			return tick.size() > 0;
		}
		
		public int getSelectedItemsCount(){
			return tick.size();
		}
		
		public ArrayList<File> getSelectedFilePath(){
			ArrayList<File> history = new ArrayList<File>();
			Iterator<File> iterator = tick.values().iterator();
			
			while(iterator.hasNext())
				history.add(iterator.next());
			
			return history;
		}
		
		public void clearSelection(){
			tick.clear();
		}
		
		/**
		 * Maps each selected position to its row id by moving the cursor, so the result covers the
		 * same rows as getSelectedFilePath.
		 */
		public int[] getSelectedFileId(){
			int [] id = new int[tick.size()];
			int i = 0; 
			Iterator<Integer> itr = tick.keySet().iterator();
			while(itr.hasNext())
				id[i++] = getId(itr.next());

			return id;
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			
			TextView fileName = (TextView) view.findViewById(R.id.file_name);
			File file = new File(cursor.getString(cursor.getColumnIndex(HistoryDatabase.COLUMN_PATH)));
			fileName.setText(file.getName().toString());
			TextView sender = (TextView) view.findViewById(R.id.sender);
			sender.setText("From " + cursor.getString(cursor.getColumnIndex(HistoryDatabase.COLUMN_SENDER)));

			// Checkboxes are only touched in delete mode, where the selectable layout carries one;
			// each bound view shows whether its cursor position is in tick.
			if(deleteMode){
				CheckBox checkbox = (CheckBox) view.findViewById(R.id.history_checkbox);
				if(tick.containsKey(cursor.getPosition()))
					checkbox.setChecked(true);
				else{
					if(checkbox != null)
						checkbox.setChecked(false);
				}
			}
		}
		
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
        	// mDataValid and mCursor here are CursorAdapter's inherited fields, which take
        	// precedence over the fragment's own mCursor.
        	if(!mDataValid)
                throw new IllegalStateException("this should only be called when the cursor is valid");

        	if(!mCursor.moveToPosition(position))
                throw new IllegalStateException("couldn't move cursor to position " + position);
        	
            // A recycled view is reused only when its layout matches the current mode, with a
            // checkbox in delete mode and without one otherwise; any mismatch inflates a new row,
            // so switching modes changes every visible row.
            View v;
            if (convertView == null) {
                v = newView(mContext, mCursor, parent);
            } else if(deleteMode) {
            	if( convertView.findViewById(R.id.history_checkbox) == null )
           		 v = newView(mContext, mCursor, parent);
            	else
            		v = convertView;
            }
            else {
            	if(convertView.findViewById(R.id.history_checkbox) != null )
            		v = newView(mContext, mCursor, parent);
            	else
            		v = convertView;
            }
            
            bindView(v, mContext, mCursor);
            
            return v;
        }
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			
			View view;
			if(deleteMode)
				view = mInflater.inflate(R.layout.history_list_item_selectable, parent, false);
			else
				view = mInflater.inflate(R.layout.history_list_item, parent, false);
	    	
			return view;
			
		}
	
		/**
		 * Moves the shared cursor to the position as a side effect; later reads of that cursor see
		 * it there.
		 */
		public int getId(int position){
			Cursor cursor = getCursor();
			int idIndex = cursor.getColumnIndex(HistoryDatabase.COLUMN_ID);
			cursor.moveToPosition(position);
			
			int id = cursor.getInt(idIndex);
			
			return id;
		}
		
		/**
		 * Returns the file at a position rather than a cursor row, and also moves the shared
		 * cursor.
		 */
		@Override
		public File getItem(int position) {
			Cursor cursor = getCursor();
			dataIndex = cursor.getColumnIndex(HistoryDatabase.COLUMN_PATH);
			cursor.moveToPosition(position);
			
			File file = new File(cursor.getString(dataIndex));
			return file;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		// Only id, path and sender are loaded; sorting by _id descending puts the most recently
		// inserted rows first.
		String[] projection = new String[] {HistoryDatabase.COLUMN_ID, HistoryDatabase.COLUMN_PATH, HistoryDatabase.COLUMN_SENDER};
		
		CursorLoader cursorLoader = new CursorLoader(getActivity(),
				HistoryProvider.CONTENT_URI,
		        projection,			// Which columns to return
		        null,				// Column for the "where" clause
		        null,				// Values for the "where" clause
		        HistoryDatabase.COLUMN_ID + " DESC");	// Sort order

		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    	mCursor = cursor;
		// Watching HistoryProvider.CONTENT_URI lets the loader reload when a change is notified on
		// that URI.
		mCursor.setNotificationUri(context.getContentResolver(), HistoryProvider.CONTENT_URI);
		
		adapter.swapCursor(cursor);
	}
	
	

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}
	
	/**
	 * Callbacks for the selection action mode; its title shows the selection count, which the item
	 * click handler keeps current.
	 */
	private final class DeleteActionMode implements ActionMode.Callback{

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        	
            menu.add("Delete");
            mode.setTitle("0 selected");
			return true;
        }

        /**
         * Stores the mode and refreshes the list so rows are rebuilt with checkboxes; returning
         * false reports that the menu was not changed.
         */
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        	mMode = mode;
        	adapter.notifyDataSetChanged();
            return false;
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        	
        	if(item.getTitle().toString().equals("Delete")){
		    	history = adapter.getSelectedFilePath();
		        
		    	if(!history.isEmpty()){
		    		Iterator<File> itr = history.iterator();
		        	while(itr.hasNext()){
		        		File file = itr.next();
		    			file.delete();
		    		}
		    	
			        // Ids for all selections are collected before any row is deleted, and one
			        // delete call is made per id.
			        int[] id = adapter.getSelectedFileId();
				    
			    	ContentResolver cr = activity.getContentResolver();
					Uri uri = HistoryProvider.CONTENT_URI;
					for(int i = 0; i < id.length; i++)
						cr.delete(uri, HistoryDatabase.COLUMN_ID + " = " + id[i], null);
		            
		            Toast.makeText(context, "File deleted", Toast.LENGTH_SHORT).show();
		    	}else
		    		Toast.makeText(context, "Nothing was selected", Toast.LENGTH_SHORT).show();
	
		    }
        	
        	mode.finish();
            return false;
        }

        /**
         * Runs whenever the mode ends: it leaves delete mode, clears tick and rebuilds rows
         * without checkboxes.
         */
        public void onDestroyActionMode(ActionMode mode) {
        	deleteMode = false;
        	adapter.clearSelection();
        	adapter.notifyDataSetChanged();
        	mMode = null;
        }
	}
}
