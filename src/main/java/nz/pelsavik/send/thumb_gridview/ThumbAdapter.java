/*
 * Backs a photo or video grid: it holds a position-keyed map of ThumbItem, records the ticked
 * positions in tick, and keeps a selection summary (count and combined file size) in public fields
 * for the screen to read. getView binds each cell's ImageView and CheckBox into the ThumbItem
 * shown there and passes the item to a ThumbLoader, which fills in thumbnails asynchronously.
 * setThumbItems swaps the map and posts the data-change notice to the main looper, so it can be
 * called from a background thread. onFragmentDismissed stops the loader.
 */
package nz.pelsavik.send.thumb_gridview;

import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import nz.pelsavik.send.R;
import nz.pelsavik.send.Send;
import nz.pelsavik.send.helpers.FileSizeHelper;

public class ThumbAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;
	private ViewHolder holder;
	private Handler mHandler;
	private ThumbLoader thumbLoader;
	private final int type;

	public HashMap<Integer, ThumbItem> thumbItems;
	public ArrayList<Integer> tick;
	public long selectedSize;
	public String selectedDescription;
	public static final int TYPE_PHOTO = 0;
	public static final int TYPE_VIDEO = 1;

	public ThumbAdapter(Context context, int TYPE, GridView grid) {
		inflater = LayoutInflater.from(context);
		tick = new ArrayList<Integer>();
		mHandler = new Handler(Looper.getMainLooper());
		holder = new ViewHolder();
		thumbLoader = new ThumbLoader(context, grid, this, TYPE);
		type = TYPE;
	}

	/**
	 * Toggles the position in tick and the cell's checkbox, then rebuilds the summary. The removal
	 * looks up the index first because remove(int) on a list of Integer removes by index, not by
	 * value.
	 */
	public void update(View v, int position) {
		CheckBox checkbox = (CheckBox) v.findViewById(R.id.imageTick);
		if (tick.contains(position)) {
			tick.remove(tick.indexOf(position));
			checkbox.setChecked(false);
		} else {
			tick.add(position);
			checkbox.setChecked(true);
		}
		updateSelectedDescription();
	}

	// updates the Description for the top tick total items & total size
	public void updateSelectedDescription() {
		int number = getSelectedItemsCount();
		File file;
		// Reset before summing so repeated calls do not accumulate. The size is read from disk for
		// each ticked item, and a missing file adds 0. This needs thumbItems to be set already.
		selectedSize = 0;
		for (ThumbItem item : thumbItems.values()) {
			if (tick.contains(item.getPosition())) {
				file = new File(item.getPath());
				selectedSize += file.length();
			}
		}
		String readableSize = FileSizeHelper.readableFileSize(selectedSize);
		if (hasSelectedItems()) {
			if (Send.IS_LITE) {
				selectedDescription = number + " | " + readableSize + " / 500 MB";
			} else {
				selectedDescription = number + " Selected | " + readableSize;
			}
		} else {
			// A type other than photo or video leaves the previous description in place.
			switch (type) {
			case TYPE_PHOTO:
				selectedDescription = "Pick photos to send";
				break;
			case TYPE_VIDEO:
				selectedDescription = "Pick videos to send";
				break;
			}
		}
	}

	public void setThumbItems(HashMap<Integer, ThumbItem> thumbItems) {
		this.thumbItems = thumbItems;
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				ThumbAdapter.this.notifyDataSetChanged();
			}
		});
	}

	public void onFragmentDismissed() {
		thumbLoader.stop();
	}

	public boolean hasSelectedItems() {
		return tick.size() > 0;
	}
	
	public int getSelectedItemsCount() {
		return tick.size();
	}
	
	/**
	 * Files come back in tick order, which is the order the user ticked them.
	 */
	public ArrayList<File> getSelectedFilePath() {
		ArrayList<File> photos = new ArrayList<File>();
		Iterator<Integer> iterator = tick.iterator();
		while (iterator.hasNext()) {
			photos.add(getItem(iterator.next()));
		}
		return photos;
	}

	@Override
	public File getItem(int position) {
		File file = new File(thumbItems.get(position).getPath());
		return file;
	}

	@Override
	public int getCount() {
		// A null map yields an empty grid until setThumbItems is called.
		return thumbItems != null ? thumbItems.size() : 0;
	}

	@Override
	public long getItemId(int position) {
		return thumbItems.get(position).getId();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ThumbItem ti = thumbItems.get(position);

		if (v == null && thumbItems != null) {
			holder = new ViewHolder();
			v = inflater.inflate(R.layout.photo_grid_item, null);
			holder.imageView = (ImageView) v.findViewById(R.id.imageViewThumb);
			holder.checkbox = (CheckBox) v.findViewById(R.id.imageTick);
			v.setTag(holder);

			// On API 11 and later, the fade-out animation is removed when children of the cell's
			// container disappear.
			if (Send.API >= Send.HONEYCOMB) {
				RelativeLayout containerLayout = (RelativeLayout) v.findViewById(R.id.imageContainer);
				LayoutTransition transition = containerLayout.getLayoutTransition();
				transition.setAnimator(LayoutTransition.DISAPPEARING, null);

			}

		} else {
			// A recycled cell keeps its views in the tag, so no lookups are needed.
			holder = (ViewHolder) v.getTag();
		}

		// Rebinding is needed because recycled cells move between items. The loader writes into
		// whatever views the item currently holds.
		ti.setImageView(holder.imageView);
		ti.setCheckBox(holder.checkbox);

		// The check state is always set from tick, because a recycled cell may still show another
		// position's state.
		if (tick.contains(position)) {
			holder.checkbox.setChecked(true);
		} else {
			holder.checkbox.setChecked(false);
		}

		thumbLoader.loadThumb(ti);

		return v;
	}

	public class ViewHolder {
		public ImageView imageView;
		public CheckBox checkbox;
	}

}
