/*
 * Shows a dialog with a grid of photo or video thumbnails from MediaStore and passes the chosen
 * file path to SendActivity. onCreateDialog reads the type from the arguments and sets TYPE and
 * LOADER from it. It then builds the dialog, attaches a ThumbAdapter to the grid, and starts or
 * restarts the cursor loader. onLoadFinished copies the cursor rows once into the thumbItems map
 * and gives it to the adapter. Grid clicks update the adapter's selection and the dialog title.
 * The Send button checks the selection and a size limit before handing off. The instance is
 * retained, so the map and the adapter outlive dialog re-creation.
 */
package nz.pelsavik.send.fragments;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.HashMap;

import nz.pelsavik.send.R;
import nz.pelsavik.send.Send;
import nz.pelsavik.send.activities.SendActivity;
import nz.pelsavik.send.thumb_gridview.ThumbAdapter;
import nz.pelsavik.send.thumb_gridview.ThumbItem;

public class ThumbPickerFragment extends SherlockDialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Values for the "type" argument of newInstance; the chosen one is also passed to
     * ThumbAdapter.
     */
    public static final int TYPE_PHOTO = 0;
    public static final int TYPE_VIDEO = 1;
    
    /**
     * Separate loader ids, so photo and video queries never share one loader in the LoaderManager.
     */
    private static final int PHOTO_PICKER_LOADER = 1;
    private static final int VIDEO_PICKER_LOADER = 2;
    
    private GridView grid;
    private Button positiveButton;

    /**
     * Set in onCreateDialog from the arguments. For a type other than 0 or 1 they keep their
     * earlier values, which on a fresh instance is 0 and so matches TYPE_PHOTO.
     */
    private int TYPE, LOADER;

    /**
     * Keyed by 0-based row position. Stays null until the first cursor has been read, and survives
     * re-creation because the instance is retained.
     */
    private HashMap<Integer, ThumbItem> thumbItems;
    private ThumbAdapter adapter;

    /**
     * The type goes into the arguments bundle, so it is still there when the framework re-creates
     * the fragment and onCreateDialog reads "type" again.
     */
    public static ThumbPickerFragment newInstance(int title, int type) {
        ThumbPickerFragment frag = new ThumbPickerFragment();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("type", type);
        frag.setArguments(args);
        return frag;
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Retaining the instance keeps thumbItems and adapter across configuration changes;
        // onLoadFinished relies on this to reuse the map instead of reading a new cursor.
        setRetainInstance(true);
        
        // Example: type 1 gives TYPE_VIDEO (1) and LOADER VIDEO_PICKER_LOADER (2).
        switch (getArguments().getInt("type")) {
        case TYPE_PHOTO:
            TYPE = TYPE_PHOTO;
            LOADER = PHOTO_PICKER_LOADER;
            break;
        case TYPE_VIDEO:
            TYPE = TYPE_VIDEO;
            LOADER = VIDEO_PICKER_LOADER;
            break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());

        switch (TYPE) {

        case TYPE_PHOTO:
            builder.setTitle("Pick photo to send");
            break;
        case TYPE_VIDEO:
            builder.setTitle("Pick video to send");
            break;
        }

        // The positive button gets its real listener in onShow so that the
        // dialog is not closed when nothing is picked
        builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dismiss();
            }
        });

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        LayoutInflater inflater = (LayoutInflater) getSherlockActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v = inflater.inflate(R.layout.thumb_fragment_layout, null);
        builder.setView(v);

        // Get the GridView from the layout
        grid = (GridView) v.findViewById(R.id.gridView);
        // Construct the adaptor
        adapter = new ThumbAdapter(getSherlockActivity().getApplicationContext(), TYPE, grid);
        // Set the adapter for the GridView
        grid.setAdapter(adapter);
        // Set the onClick listener for the GridView
        grid.setOnItemClickListener(new OnGridItemClickListener());

        // Load asynchronuously the media thumbnails
        Loader<Cursor> loader = getLoaderManager().getLoader(LOADER);
        // A loader that already exists and is not reset, as after re-creation, is restarted so the
        // query runs again. Otherwise initLoader creates one through onCreateLoader.
        if ((loader != null) && (!loader.isReset())) {
            getLoaderManager().restartLoader(LOADER, null, this);
        } else {
            getLoaderManager().initLoader(LOADER, null, this);
        }

        final AlertDialog dialog = builder.create();

        // Prevent the dialog from getting cancelled if it looses focus or
        // taps outside of the dialog
        dialog.setCancelable(false);
        // DialogFragment's own setup applies the fragment's setting to the dialog
        setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // The dialog's buttons only exist once it is shown, so the positive button is
                // looked up here and not in the builder.
                positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // A view click listener set directly on the button replaces AlertDialog's own
                // handling, which would close the dialog. The dialog therefore stays open on the
                // "Nothing was picked" and Get Pro branches.
                positiveButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (!adapter.hasSelectedItems()) {
                            Toast.makeText(getSherlockActivity().getApplicationContext(),
                                    "Nothing was picked", Toast.LENGTH_SHORT).show();
                        } else if (Send.IS_LITE
                                && (adapter.selectedSize > 524288000L)) {
                            // Any existing "Get_Pro" fragment is removed in the same transaction
                            // that shows the new one, so only one of them is ever added.
                            FragmentTransaction ft = getSherlockActivity()
                                    .getSupportFragmentManager().beginTransaction();
                            Fragment prev = getSherlockActivity().getSupportFragmentManager()
                                    .findFragmentByTag("Get_Pro");
                            if (prev != null) {
                                ft.remove(prev);
                            }
                            GetProDialogFragment newFragment = GetProDialogFragment.newInstance(1);
                            newFragment.show(ft, "Get_Pro");
                        } else {
                            // Dismisses first, then reports the path. The host activity must be a
                            // SendActivity, or the cast throws ClassCastException.
                            dismiss();
                            SherlockFragmentActivity activity = getSherlockActivity();
                            ((SendActivity) activity).onFileSelected(adapter.getSelectedFilePath());
                        }
                    }
                });
            }
        });

        return dialog;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setStyle(STYLE_NO_TITLE, R.style.Theme_Sherlock_Light_Dialog);
    }

    @Override
    public void onDetach() {
        // Tears down the loader for the current type before detaching, then lets the adapter
        // release its state. onDismiss also calls onFragmentDismissed, so it can run twice for one
        // close.
        getLoaderManager().destroyLoader(LOADER);
        super.onDetach();
        adapter.onFragmentDismissed();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(getDialog());
        adapter.onFragmentDismissed();
    }

    private final class OnGridItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter records the clicked cell at this position. The dialog title is then
            // replaced with the adapter's selectedDescription.
            adapter.update(view, position);

            getDialog().setTitle(adapter.selectedDescription);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // This is called when a new Loader needs to be created.

        CursorLoader loader = null;

        // Photos are limited to rows whose DATA path contains "DCIM" and sorted newest first by
        // DATE_TAKEN. Videos are unfiltered and sorted by DATE_ADDED descending. Any other TYPE
        // returns a null loader.
        switch (TYPE) {
        case TYPE_PHOTO:
            String[] photoProjection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DATE_TAKEN };
            Uri photoUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String photoSelection = MediaStore.Images.Media.DATA + " LIKE \"%DCIM%\"";
            loader = new CursorLoader(getSherlockActivity(), photoUri, photoProjection, photoSelection, null, 
                    MediaStore.Images.Media.DATE_TAKEN + " DESC");
            break;
        case TYPE_VIDEO:
            String[] videoProjection = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.DATE_ADDED };
            Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            loader = new CursorLoader(getSherlockActivity(), videoUri, videoProjection, null, null, 
                    MediaStore.Video.Media.DATE_ADDED + " DESC");
            break;
        }
        
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The cursor is read only while no map exists. Later loads reuse the retained map and
        // leave the adapter unchanged when the map is empty.
        // The cursor belongs to the loader, which may close it once a newer one comes, so it is
        // read here on the UI thread, where the adapter and the map are used too.
        if ((thumbItems == null) && (cursor != null)) {
            // run() is called directly and start() is not, so the loop runs to completion on this
            // callback's thread before onLoadFinished returns.
            Thread thread = new LoadThumbThread(cursor);
            thread.run();
        } else if ((cursor != null) && (!thumbItems.isEmpty())) {
            adapter.setThumbItems(thumbItems);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
    }
    
    /**
     * The constructor resolves the id and path column indices for TYPE, creates an empty map and
     * moves to the first row. run then copies each row into the map.
     */
    public class LoadThumbThread extends Thread {

        private final Cursor cursor;
        private int id_index;
        private int data_index;

        LoadThumbThread(Cursor ThumbCursor) {

            cursor = ThumbCursor;

            // A TYPE other than photo or video leaves both indices at 0.
            switch (TYPE) {
            case TYPE_PHOTO:
                id_index = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                data_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                break;
            case TYPE_VIDEO:
                id_index = cursor.getColumnIndex(MediaStore.Video.Media._ID);
                data_index = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                break;
            }

            // The map is assigned here, before run(), so a second onLoadFinished sees it as
            // non-null and does not read another cursor.
            thumbItems = new HashMap<Integer, ThumbItem>();

            // On an empty cursor isAfterLast is already true, so run adds nothing and the adapter
            // receives an empty map.
            cursor.moveToFirst();
        }

        public void run() {
            int i = 0;
            while (!cursor.isAfterLast()) {

                int id = cursor.getInt(id_index);
                String data = cursor.getString(data_index);

                // Each key equals the ThumbItem's own index; for example, the third row is stored
                // under key 2 with index 2.
                thumbItems.put(i, new ThumbItem(id, data, i));
                i++;

                cursor.moveToNext();
            }
            adapter.setThumbItems(thumbItems);
        }
    }
}
