/*
 * Per-entry record for the grid: an immutable media id and file path, its grid position, a
 * selected flag, and mutable links to the cell views currently showing it. It also caches the
 * thumbnail bitmap, which stays null until the loader stores one; once set, later rebinds show it
 * without reloading.
 */
package nz.pelsavik.send.thumb_gridview;

import android.graphics.Bitmap;
import android.widget.CheckBox;
import android.widget.ImageView;

public class ThumbItem {
	private final int id;
	private final String path;
	private int position;
	private boolean selected = false;
	private ImageView imageView;
	private CheckBox checkbox;
	private Bitmap bitmap;

	public ThumbItem(int id, String path, int position) {
		this.id = id;
		this.path = path;
		this.position = position;
	}

	public int getId() {
		return id;
	}

	public String getPath() {
		return path;
	}

	public int getPosition() {
		return position;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}

	public ImageView getImageView() {
		return imageView;
	}

	public void setCheckBox(CheckBox checkbox) {
		this.checkbox = checkbox;
	}

	public CheckBox getCheckBox() {
		return checkbox;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
