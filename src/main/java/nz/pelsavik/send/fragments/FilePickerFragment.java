/*
 * Shows a full-screen dialog for browsing files through a bound file-provider service and hands
 * the picked files to SendActivity. onCreateDialog builds the dialog, finds its views, restores or
 * creates the navigation History, then starts and binds the service. A loading task waits up to
 * about three seconds for the binder, then configures the provider, builds the file list and opens
 * the saved or default location. setLocation lists a directory in the background, refills the
 * adapter and rebuilds the breadcrumb buttons; the breadcrumb container's tag holds the current
 * location, which every navigation listener reads through getLocation. Select gathers the checked
 * entries of the current listing and applies a 500 MB total cap when Send.IS_LITE is true.
 */
package nz.pelsavik.send.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;

import group.pals.android.lib.ui.filechooser.DataModel;
import group.pals.android.lib.ui.filechooser.FileAdapter;
import group.pals.android.lib.ui.filechooser.io.IFile;
import group.pals.android.lib.ui.filechooser.services.FileProviderService;
import group.pals.android.lib.ui.filechooser.services.IFileProvider;
import group.pals.android.lib.ui.filechooser.services.LocalFileProvider;
import group.pals.android.lib.ui.filechooser.utils.history.History;
import group.pals.android.lib.ui.filechooser.utils.history.HistoryListener;
import group.pals.android.lib.ui.filechooser.utils.history.HistoryStore;
import group.pals.android.lib.ui.filechooser.utils.ui.Dlg;
import group.pals.android.lib.ui.filechooser.utils.ui.LoadingDialog;
import group.pals.android.lib.ui.filechooser.utils.ui.TaskListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nz.pelsavik.send.R;
import nz.pelsavik.send.Send;
import nz.pelsavik.send.activities.SendActivity;
import nz.pelsavik.send.helpers.FileSizeHelper;

public class FilePickerFragment extends SherlockDialogFragment {

	/**
	 * Used as the log tag in onDestroy and the service connection.
	 */
	public static final String _ClassName = FilePickerFragment.class
			.getName();

	public static final String _RegexFilenameFilter = "regex_filename_filter";
	public static final String _Rootpath = "rootpath";
	public static final String _DisplayHiddenFiles = "display_hidden_files";
	public static final String _SaveDialog = "save_dialog";
	public static final String _DefaultFilename = "default_filename";
	public static final String _MaxFileCount = "max_file_count";
	public static final String _MultiSelection = "multi_selection";
	public static final String _FileProviderClass = "file_provider_class";

	/**
	 * Each of these keys is the fully qualified name of the enum class it is built from.
	 */
	public static final String _FilterMode = IFileProvider.FilterMode.class
			.getName();
	public static final String _SortType = IFileProvider.SortType.class
			.getName();
	public static final String _SortOrder = IFileProvider.SortOrder.class
			.getName();
	public static final String _ViewType = ViewType.class.getName();

	public static final String _Results = "results";
	/** Key for the saved current location */
	static final String _CurrentLocation = "current_location";
	/** Key for the saved navigation history */
	static final String _History = "history";

	/**
	 * Set in onCreateDialog; used as the context for services, inflation, dialogs and toasts, and
	 * as the receiver of the picked files.
	 */
	private SendActivity sendActivity;
	/** File-provider service class */
	private Class<?> mFileProviderServiceClass = LocalFileProvider.class;
	/** File-provider service */
	private IFileProvider mFileProvider;
	/** Connection to file-provider service */
	private ServiceConnection mServiceConnection;

	/** Root path, the file-chooser starts from here */
	private IFile mRoot;

	/** Whether multiple files can be selected */
	private boolean mIsMultiSelection = true;

	private ImageButton mBtnGoBack;
	private ImageButton mBtnGoForward;
	private ViewGroup mViewLocations;
	private HorizontalScrollView mViewLocationsContainer;
	private TextView mTxtFullDirName;
	private ViewGroup mViewFilesContainer;
	/** Shown at the end of {@link #mViewFiles} when there are too many files
	 * ({@link IFileProvider#getMaxFileCount()}) or the directory is empty */
	private TextView mFooterView;
	private FileAdapter mFileAdapter;
	private AbsListView mViewFiles;
	private EditText mTxtSaveas;
	private Button mBtnOk;


	/**
	 * Restored from saved state or created empty in onCreateDialog; a listener added there
	 * recomputes the Back and Forward buttons whenever it changes.
	 */
	private History<IFile> mHistory;


	/**
	 * Button Back click listener, defines the action corresponding to clicking
	 * the Back button.
	 */
	private final View.OnClickListener mBtnGoBackOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// If the previous entry has the same path as the current one, that duplicate is
			// removed and the lookup repeats; otherwise the loop runs once and either navigates to
			// the previous entry or, when there is none, disables Back.
			final IFile fCurrent = getLocation();
			IFile fPrev;
			do {
				fPrev = mHistory.prevOf(fCurrent);
				if (fCurrent.equalsToPath(fPrev)) {
					mHistory.remove(fPrev);
					continue;
				} else if (fPrev != null) {
					setLocation(fPrev, new TaskListener() {
						@Override
						public void onFinish(boolean success, Object result) {
							if (success) {
								// Back stays enabled only while an entry still exists before the
								// new location; Forward is enabled because the location just left
								// is now ahead.
								mBtnGoBack.setEnabled(mHistory.prevOf(getLocation()) != null);
								mBtnGoForward.setEnabled(true);
							}
						}
					});
				} else mBtnGoBack.setEnabled(false);
				break;
			} while (true);
		}
	};

	/** Listener for locations buttons' click events */
	private final View.OnClickListener mBtnLocationOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each breadcrumb button carries its IFile as its tag, set in createLocationButtons.
			final IFile path = (IFile) v.getTag();
			// Clicking the crumb of the directory already shown does nothing.
			if (getLocation().equals(path) == false) {
				final IFile fLastPath = getLocation();
				setLocation(path, new TaskListener() {
					@Override
					public void onFinish(boolean success, Object result) {
						// History changes only after the listing succeeds, so a folder that cannot
						// be opened leaves no entry.
						if (success)
							mHistory.push(fLastPath, getLocation());
					}
				});
			}
		}
	};

	/**
	 * Button Forward click listener, defines the action corresponding to
	 * clicking the Forward button.
	 */
	private final View.OnClickListener mBtnGoForwardOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Mirror of the Back listener: duplicate entries with the current path are dropped,
			// then the next entry is opened or Forward is disabled.
			final IFile fCurrent = getLocation();
			IFile fNext;
			do {
				fNext = mHistory.nextOf(fCurrent);
				if (fCurrent.equalsToPath(fNext)) {
					mHistory.remove(fNext);
					continue;
				} else if (fNext != null) {
					setLocation(fNext, new TaskListener() {
						@Override
						public void onFinish(boolean success, Object result) {
							if (success) {
								mBtnGoBack.setEnabled(true);
								mBtnGoForward.setEnabled(
										mHistory.nextOf(getLocation()) != null);
							}
						}
					});
				} else mBtnGoForward.setEnabled(false);
				break;
			} while (true);
		}
	};

	/**
	 * Stores the given title resource id in the arguments under the key "title".
	 */
	public static FilePickerFragment newInstance(int title) {
		FilePickerFragment frag = new FilePickerFragment();
		Bundle args = new Bundle();
		args.putInt("title", title);
		frag.setArguments(args);
		return frag;
	}
	
	/**
	 * Obtained in the OnShowListener, because the dialog's buttons exist only once it is shown.
	 */
	private Button positiveButton;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		sendActivity = (SendActivity) getSherlockActivity();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(sendActivity).setTitle("Pick files to send")
			.setPositiveButton("Select", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// replaced in the OnShowListener so the dialog
					// does not dismiss automatically
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
						FilePickerFragment.this.dismiss();	
				}
			});
		
		
        LayoutInflater inflater = (LayoutInflater)getSherlockActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
               
        

		final View v = inflater.inflate(R.layout.afc_file_chooser, null);
		
		builder.setView(v);

		final AlertDialog dialog = builder.create();
		// With cancelling disabled, Back and outside taps do not close the dialog; Back is routed
		// to history navigation by the key listener set in onResume.
		dialog.setCancelable(false);
	    dialog.setCanceledOnTouchOutside(false);
	    
	    DialogInterface.OnShowListener osl = new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // Replacing the button's own click listener skips the dialog's automatic
                // dismissal, so the dialog stays open when nothing is picked or the Get Pro dialog
                // is shown.
                positiveButton.setOnClickListener(new OnSelectClickListener());
            }
        };
        dialog.setOnShowListener(osl);
        
        


		mBtnGoBack = (ImageButton) v.findViewById(R.id.afc_filechooser_activity_button_go_back);
		mBtnGoForward = (ImageButton) v.findViewById(R.id.afc_filechooser_activity_button_go_forward);
		mViewLocations = (ViewGroup) v.findViewById(R.id.afc_filechooser_activity_view_locations);
		mViewLocationsContainer = (HorizontalScrollView) v.findViewById(R.id.afc_filechooser_activity_view_locations_container);
		mTxtFullDirName = (TextView) v.findViewById(R.id.afc_filechooser_activity_textview_full_dir_name);
		mViewFilesContainer = (ViewGroup) v.findViewById(R.id.afc_filechooser_activity_view_files_container);
		mFooterView = (TextView) v.findViewById(R.id.afc_filechooser_activity_view_files_footer_view);
		mTxtSaveas = (EditText) v.findViewById(R.id.afc_filechooser_activity_textview_saveas_filename);
		mBtnOk = (Button) v.findViewById(R.id.afc_filechooser_activity_button_ok);


		// The saved history is used only when the stored value is a HistoryStore; any other value
		// gives a fresh store.
		if (savedInstanceState != null
				&& savedInstanceState.get(_History) instanceof HistoryStore<?>) {
			mHistory = savedInstanceState.getParcelable(_History);
		} else {
			mHistory = new HistoryStore<IFile>(0);
		}
		mHistory.addListener(new HistoryListener<IFile>() {
			@Override
			public void onChanged(History<IFile> history) {
				// Example: with three entries and the current location at index 1, both buttons
				// are enabled; at index 2 only Back; if the location is absent (index -1) both are
				// disabled.
				int idx = history.indexOf(getLocation());
				mBtnGoBack.setEnabled(idx > 0);
				mBtnGoForward.setEnabled(idx >= 0 && idx < history.size() - 1);
			}
		});
		// Both buttons start disabled until the first location has loaded and the history is
		// updated.
		mBtnGoBack.setEnabled(false);
		mBtnGoBack.setOnClickListener(mBtnGoBackOnClickListener);
		mBtnGoForward.setEnabled(false);
		mBtnGoForward.setOnClickListener(mBtnGoForwardOnClickListener);

		
		
		// Binding finishes asynchronously, so the dialog is returned at once and its file list is
		// filled in later by the loading task.
		bindService(savedInstanceState);

        return dialog;
	}
	
	/**
	 * Written by updateSelectedDescription and read by OnSelectClickListener, so the lite size
	 * check uses the total from the most recent title update.
	 */
	private long selectedSize;
	/**
	 * Counts the selected DataModel rows of the current listing and sums their file lengths, then
	 * shows the count and readable size in the dialog title, adding the 500 MB cap in lite mode;
	 * with nothing selected the default title returns.
	 */
	public void updateSelectedDescription(){
		selectedSize = 0;
		int number = 0;
		for(int i =0;i<mViewFiles.getAdapter().getCount();i++){
			Object obj = mViewFiles.getAdapter().getItem(i);
			if(obj instanceof DataModel){
				DataModel dm = (DataModel) obj;
				
				if(dm.isSelected()){
					number++;
					selectedSize += dm.getFile().length();
				}
			}
		}
		String titleDescription;
		String humanReadableSize = FileSizeHelper.readableFileSize(selectedSize);
		
		if(number > 0)
			if(Send.IS_LITE == true)
				titleDescription = number+" | "+humanReadableSize+" / 500 MB";
			else
				titleDescription = number+" Selected | "+humanReadableSize;
		else
			titleDescription = "Pick files to send";
		getDialog().setTitle(titleDescription);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Stretches the dialog window to fill the screen in both directions.
		getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		setStyle(STYLE_NO_TITLE,R.style.Theme_Sherlock_Light_Dialog);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in bindService's loading task to reopen this directory and in onCreateDialog
		// to restore the history.
		outState.putParcelable(_CurrentLocation, getLocation());
		outState.putParcelable(_History, mHistory);
	}

	@Override
	public void onDestroy() {
		// Unbinding and stopping happen once the service was bound, connected or not; unbind errors
		// are logged so onDestroy still completes.
		if (mServiceConnection != null) {
			// unbind file provider service
			try {
				sendActivity.unbindService(mServiceConnection);
			} catch (Throwable t) {
				Log.e(_ClassName, "onDestroy() - unbindService() - exception: " + t);
			}
			try {
				// A SecurityException from stopping the service is ignored so that super.onDestroy
				// still runs.
				sendActivity.stopService(new Intent(sendActivity, mFileProviderServiceClass));
			} catch (SecurityException e) {
			}
		}
		super.onDestroy();
	}

	private void bindService(final Bundle fSavedInstanceState) {
		// startService returns null when the service cannot be found; the method then shows the
		// error and returns before a connection is created, so onDestroy skips unbinding.
		if (sendActivity.startService(new Intent(sendActivity, mFileProviderServiceClass)) == null) {
			doShowCannotConnectToServiceAndFinish();
			return;
		}

		mServiceConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder service) {
				try {
					// The binder is cast to FileProviderService.LocalBinder, which requires the
					// service to run in this process; a failed cast is only logged and leaves
					// mFileProvider null.
					mFileProvider = ((FileProviderService.LocalBinder) service).getService();
				} catch (Throwable t) {
					Log.e(_ClassName, "mServiceConnection.onServiceConnected() -> " + t);
				}
			}
			public void onServiceDisconnected(ComponentName className) {
				mFileProvider = null;
			}
		};

		sendActivity.bindService(new Intent(sendActivity, mFileProviderServiceClass), mServiceConnection, Context.BIND_AUTO_CREATE);

		// wait for the service (max to ~3 seconds)
		// (put it in a dialog, so that user knows not to wait for too long!)
		new LoadingDialog(sendActivity, R.string.afc_msg_loading, false) {
			private static final int MaxWaitTime = 3000; // 3 seconds
			private static final int WaitTime = 200; // 0.2s
			@Override
			protected Object doInBackground(Void... params) {
				// Polls every 200 ms; the loop stops once the provider is set, after 3000 ms (15
				// sleeps), or when the thread is interrupted.
				for (int waitTime = 0; mFileProvider == null;) {
					// wait for service
					waitTime += WaitTime;
					try {
						Thread.sleep(WaitTime);
					} catch (InterruptedException e) {
						break;
					}
					if (waitTime >= MaxWaitTime) {
						break;
					}
				}
				return null;
			}
			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);

				// A provider still missing after the wait is treated as a connection failure and
				// the fragment is dismissed through the error dialog.
				if (mFileProvider == null) {
					doShowCannotConnectToServiceAndFinish();
				} else {
					// setupService must run first: the adapter reads the provider's filter mode,
					// and mRoot is needed as the default start location.
					setupService();
					setupViewFiles();

					// A saved location is reused only if it is an IFile; otherwise browsing starts
					// at the provider's default path.
					final Object fPath = fSavedInstanceState != null ? fSavedInstanceState.get(_CurrentLocation) : null;
					setLocation(fPath instanceof IFile ? (IFile) fPath : mRoot, new TaskListener() {
						final Object savedPath = fPath;
						@Override
						public void onFinish(boolean success, Object result) {
							if (savedPath == null) // no saved location, start a new history entry
								mHistory.push(getLocation(), getLocation());
							else mHistory.notifyHistoryChanged();
						}
					});
				}

			}
		}.execute();
	}

	/** Setup file-provider service */
	private void setupService() {
		// The provider's default path becomes the root used for the first load and for doGoHome.
		mRoot = mFileProvider.defaultPath();

		// Fixed settings: hidden files off, FilesOnly filter mode, at most 1024 entries per
		// listing, no name filter, sorted by name ascending.
		mFileProvider.setDisplayHiddenFiles(false);
		mFileProvider.setFilterMode(IFileProvider.FilterMode.FilesOnly);
		mFileProvider.setMaxFileCount(1024);
		mFileProvider.setRegexFilenameFilter(null);
		mFileProvider.setSortOrder(IFileProvider.SortOrder.Ascending);
		mFileProvider.setSortType(IFileProvider.SortType.SortByName);
	}

	/**
	 * Setup the list view holding files. Should be called after
	 * {@link #setupService()} so that {@link #mFileProvider} is set up.
	 */
	private void setupViewFiles() {
		final int fViewLayoutRes = R.layout.afc_listview_files;
		// The inflated list replaces anything in the container; the cast to ListView below
		// requires that layout's root to be a ListView.
		mViewFiles = (AbsListView) sendActivity.getLayoutInflater().inflate(fViewLayoutRes, null);
		mViewFilesContainer.removeAllViews();
		mViewFilesContainer.addView(mViewFiles, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));

		mViewFiles.setOnItemClickListener(new OnListItemClickListener());

		// The adapter is created once and reused if this method runs again; multi-selection is on
		// because mIsMultiSelection is true.
		if (mFileAdapter == null) {
			mFileAdapter = new FileAdapter(sendActivity, new ArrayList<>(), mFileProvider.getFilterMode(), mIsMultiSelection);
		}
		((ListView) mViewFiles).setAdapter(mFileAdapter);
	}

	private void doReloadCurrentLocation() {
		// Passing no listener reloads the listing without touching the history.
		setLocation(getLocation(), null);
	}

	private void doShowCannotConnectToServiceAndFinish() {
		Dlg.showError(sendActivity, R.string.afc_msg_cannot_connect_to_file_provider_service, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Closing the error dialog also dismisses the picker.
				FilePickerFragment.this.dismiss();
			}
		});
	}

	private void doGoHome() {
		// Does nothing when already at the root; otherwise it opens a fresh IFile for the root
		// path and records it in the history.
		if (mRoot.equalsToPath(getLocation()) == false) {
			setLocation(mFileProvider.fromPath(mRoot.getAbsolutePath()), new TaskListener() {
				@Override
				public void onFinish(boolean success, Object result) {
					mHistory.push(getLocation(), getLocation());
				}
			});
		}
	}

	private IFile getLocation() {
		// The current location lives as the tag of the breadcrumb container, set by
		// createLocationButtons, so it is null until the first listing succeeds.
		return (IFile) mViewLocations.getTag();
	}

	private void setLocation(final IFile fPath, final TaskListener fListener) {
		new LoadingDialog(sendActivity, R.string.afc_msg_loading, false) {
			List<IFile> files; // all children of this fPath
			boolean[] hasMoreFiles = new boolean[1];
			// Captured when the task object is built, before the new listing replaces the tag, so
			// it holds the directory being left.
			final String fLastPath = getLocation() != null ? getLocation().getAbsolutePath() : null;
			int shouldBeSelectedIdx = -1;

			@Override
			protected Object doInBackground(Void... params) {
				try {
					files = mFileProvider.listAllFiles(fPath, hasMoreFiles);
					if (files != null) {
						// When moving up, the child directory whose path prefixes the old location
						// is remembered for selection; for example, going from /a/b/c to /a marks
						// /a/b.
						if (fLastPath != null && fLastPath.length() >= fPath.getAbsolutePath().length()) {
							for (int i = 0; i < files.size(); ++i) {
								final IFile f = files.get(i);
								if (f.isDirectory() && fLastPath.startsWith(f.getAbsolutePath())) {
									shouldBeSelectedIdx = i;
									break;
								}
							}
						}
					}
				} catch (Throwable t) {
					// Any failure while listing is kept on the loading dialog and the task is
					// cancelled.
					setLastException(t);
					cancel(false);
				}
				return null;
			}
			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);

				if (files != null) {

					// The adapter is refilled with one DataModel per child of the new directory.
					mFileAdapter.clear();
					for (IFile f : files) {
						mFileAdapter.add(new DataModel(f));
					}
					mFileAdapter.notifyDataSetChanged();

					// The footer shows when the listing was cut at the provider's maximum count or
					// when the directory is empty, with the matching message.
					mFooterView.setVisibility(!hasMoreFiles[0] && mFileAdapter.isEmpty() == false ? View.GONE : View.VISIBLE);
					if (hasMoreFiles[0]) {
						mFooterView.setText(getString(R.string.afc_pmsg_max_file_count_allowed, mFileProvider.getMaxFileCount()));
					} else if (mFileAdapter.isEmpty()) {
						mFooterView.setText(R.string.afc_msg_empty);
					}
					// Selects the remembered child directory if found, otherwise the first row of
					// a non-empty list.
					if (shouldBeSelectedIdx >= 0 && shouldBeSelectedIdx < mFileAdapter.getCount()) {
						mViewFiles.setSelection(shouldBeSelectedIdx);
					} else if (mFileAdapter.isEmpty() == false) {
						mViewFiles.setSelection(0);
					}

					// Rebuilding the buttons also stores fPath as the current location, so the
					// listener below already sees the new location through getLocation.
					createLocationButtons(fPath);
					if (fListener != null)
						fListener.onFinish(true, null);

				} else { // cannot access directory
					// On failure the location, list and history stay unchanged and the listener
					// gets false.
					Dlg.toast(sendActivity, getString(R.string.afc_pmsg_cannot_access_dir, fPath.getName()), Toast.LENGTH_SHORT);
					if (fListener != null)
						fListener.onFinish(false, null);
				}
			}
		}.execute();
	}

	/** Create location buttons given the path */
	private void createLocationButtons(IFile path) {
		// Walks from path up through parentFile, inserting each button at index 0, so crumbs read
		// root first and the current directory last; for example /sdcard/Download gives root |
		// sdcard | Download.
		ViewGroup view = mViewLocations;
		view.setTag(path);
		view.removeAllViews();

		// create Layout-Params for the buttons
		LinearLayout.LayoutParams lpBtnLoc = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lpBtnLoc.gravity = Gravity.CENTER;
		LinearLayout.LayoutParams lpDivider = null;

		LayoutInflater inflater = sendActivity.getLayoutInflater();
		int fDim, fDim2;
		fDim = getResources().getDimensionPixelSize(R.dimen.afc_dim_5dp);
		fDim2 = getResources().getDimensionPixelSize(R.dimen.afc_dim_10dp);

		for (int i = 0; path != null; ++i) {
			// create a button
			Button btnLoc = (Button) inflater.inflate(R.layout.afc_button_location, null);
			// The topmost entry, which has no parent, is labelled with the root string instead of
			// its name.
			btnLoc.setText(path.parentFile() != null ? path.getName() : getString(R.string.afc_root));
			btnLoc.setTag(path);
			btnLoc.setOnClickListener(mBtnLocationOnClickListener);
			view.addView(btnLoc, 0, lpBtnLoc);

			// for the current directory, show its full name separately
			// if it is too wide for the button
			if (i == 0) {
				Rect r = new Rect();
				btnLoc.getPaint().getTextBounds(path.getName(), 0, path.getName().length(), r);
				// The full name is shown in a separate text view only when its measured width
				// reaches the maximum button width minus the button's horizontal padding.
				if (r.width() >= (getResources().getDimensionPixelSize(R.dimen.afc_button_location_max_width) - btnLoc.getPaddingLeft() - btnLoc.getPaddingRight())) {
					mTxtFullDirName.setText(path.getName());
					mTxtFullDirName.setVisibility(View.VISIBLE);
				} else {
					mTxtFullDirName.setVisibility(View.GONE);
				}
			}

			// go to the parent path
			path = path.parentFile();

			if (path != null) {
				// create a divider (note that we reuse the params!)
				View fDivider = inflater.inflate(R.layout.afc_view_locations_divider, null);
				if (lpDivider == null) {
					// One set of divider params, 2 px wide with 5 dp and 10 dp margins, is shared
					// by every divider.
					lpDivider = new LinearLayout.LayoutParams(2, ViewGroup.LayoutParams.MATCH_PARENT);
					lpDivider.gravity = Gravity.CENTER;
					lpDivider.setMargins(fDim, fDim2, fDim, fDim2);
				}
				view.addView(fDivider, 0, lpDivider);
			}
		}

		// scroll to the end
		mViewLocationsContainer.postDelayed(new Runnable() {
			@Override
			public void run() {
				mViewLocationsContainer.fullScroll(View.FOCUS_RIGHT);
			}
		}, 100);
	}

	
	@Override
	public void onResume() {
		
		// Back is consumed on both press and release so it never closes the dialog; only the
		// release performs a history step. The search key is consumed as well.
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean handled = false;
		        switch (keyCode) {
		        case KeyEvent.KEYCODE_BACK:
		            if (event.getAction() == KeyEvent.ACTION_UP)
		                mBtnGoBack.performClick();
		            handled = true;
		            break;
		        
		        // consume the search key
		        case KeyEvent.KEYCODE_SEARCH:
		            handled = true;
		            break;
		        }

		        return handled;
			}
			
		});
		
		super.onResume();
	}

	/** Files listview's OnItemClick listener */
	private final class OnListItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
			// Tapping any row sets its checkbox to the opposite of the model's current selection;
			// a directory row also opens that directory.
			Object o = mViewFiles.getItemAtPosition(position);
			DataModel data = (DataModel)o;
			boolean checkUpdate = !data.isSelected();
			CheckBox ch = ((CheckBox)view.findViewById(R.id.afc_checkbox_selection));
			ch.setChecked(checkUpdate);
			if (data.getFile().isDirectory()) {
				final IFile fLastPath = getLocation();
				setLocation(data.getFile(), new TaskListener() {
					@Override
					public void onFinish(boolean success, Object result) {
						if (success) {
							// The history entry is added only once the directory has loaded.
							mHistory.push(fLastPath, getLocation());
						}
					}
				});
			}
			// Runs right after the tap, while any directory load is still in the background, so it
			// counts the listing that is still shown.
			updateSelectedDescription();
		}
	}
	
	
	/**
	 * Collects the selected files of the current listing; with none it only shows a toast and the
	 * dialog stays open.
	 */
	public class OnSelectClickListener implements View.OnClickListener
	{
	    @Override
	    public void onClick(View v) {
	    	
			ArrayList<IFile> list = new ArrayList<IFile>();
			for(int i =0;i<mViewFiles.getAdapter().getCount();i++){
				Object obj = mViewFiles.getAdapter().getItem(i);
				if(obj instanceof DataModel){
					DataModel dm = (DataModel) obj;
					
					if(dm.isSelected()){
						list.add(dm.getFile());
					}
				}
			}
			if(list.isEmpty())
				Toast.makeText(getSherlockActivity().getApplicationContext(),
						"Nothing was picked", 
						Toast.LENGTH_SHORT
				).show();
			else
				if(Send.IS_LITE == false || selectedSize <= 500 * 1024 * 1024){
					ArrayList<File> toSend = new ArrayList<File>();
					for(IFile iFile: list){
						// Each IFile is cast to java.io.File, so every provider item must also be
						// a File, as with LocalFileProvider.
						toSend.add((File) iFile);
					}
					sendActivity.onFileSelected(toSend);
					FilePickerFragment.this.dismiss();
				} else {
					// Any existing "Get_Pro" fragment is removed in the same transaction that
					// shows the new one, so only one is present.
					FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager()
						    .beginTransaction();
					Fragment prev = getSherlockActivity().getSupportFragmentManager()
					        .findFragmentByTag("Get_Pro");
					if (prev != null) {
					    ft.remove(prev);
					}
					
					DialogFragment newFragment = GetProDialogFragment.newInstance(
							1
					);
					newFragment.show(ft, "Get_Pro");
						
					
				}
	    }
	}
	/** The supported list of view types of this dialog */
	public static enum ViewType {
		List, Grid
	}
}
