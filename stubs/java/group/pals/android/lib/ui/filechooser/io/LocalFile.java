/*
 * Stand-in for the file-chooser library (group.pals.android.lib.ui.filechooser), which no
 * registry serves: only the members that FilePickerFragment calls, written from its calls.
 */
package group.pals.android.lib.ui.filechooser.io;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/** An IFile on the phone's own storage. */
public class LocalFile extends File implements IFile {

    public LocalFile(String pathname) {
        super(pathname);
    }

    public LocalFile(File file) {
        super(file.getAbsolutePath());
    }

    @Override
    public IFile parentFile() {
        File parent = getParentFile();
        return parent == null ? null : new LocalFile(parent);
    }

    @Override
    public boolean equalsToPath(IFile file) {
        return file != null && getAbsolutePath().equals(file.getAbsolutePath());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getAbsolutePath());
    }

    public static final Parcelable.Creator<LocalFile> CREATOR = new Parcelable.Creator<LocalFile>() {
        public LocalFile createFromParcel(Parcel in) {
            return new LocalFile(in.readString());
        }

        public LocalFile[] newArray(int size) {
            return new LocalFile[size];
        }
    };
}
