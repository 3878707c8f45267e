/*
 * Stand-in for the file-chooser library (group.pals.android.lib.ui.filechooser), which no
 * registry serves: only the members that FilePickerFragment calls, written from its calls.
 */
package group.pals.android.lib.ui.filechooser.io;

import android.os.Parcelable;

/** A file or folder of a file provider; the local provider's are java.io.File objects. */
public interface IFile extends Parcelable {
    String getAbsolutePath();

    String getName();

    boolean isDirectory();

    long length();

    /** The parent folder, or null at the root. */
    IFile parentFile();

    boolean equalsToPath(IFile file);
}
