/*
 * Stand-in for the file-chooser library (group.pals.android.lib.ui.filechooser), which no
 * registry serves: only the members that FilePickerFragment calls, written from its calls.
 */
package group.pals.android.lib.ui.filechooser;

import group.pals.android.lib.ui.filechooser.io.IFile;

/** A row of the file list: a file and whether it is ticked. */
public class DataModel {

    private final IFile mFile;
    private boolean mSelected;

    public DataModel(IFile file) {
        mFile = file;
    }

    public IFile getFile() {
        return mFile;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }
}
