/*
 * Stand-in for the file-chooser library (group.pals.android.lib.ui.filechooser), which no
 * registry serves: only the members that FilePickerFragment calls, written from its calls.
 */
package group.pals.android.lib.ui.filechooser.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/** A bound service that holds a file provider's settings; subclasses list the files. */
public abstract class FileProviderService extends Service implements IFileProvider {

    protected boolean displayHiddenFiles;
    protected FilterMode filterMode = FilterMode.FilesOnly;
    protected int maxFileCount = 1024;
    protected String regexFilenameFilter;

    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public FileProviderService getService() {
            return FileProviderService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void setDisplayHiddenFiles(boolean display) {
        displayHiddenFiles = display;
    }

    public void setFilterMode(FilterMode filterMode) {
        this.filterMode = filterMode;
    }

    public FilterMode getFilterMode() {
        return filterMode;
    }

    public void setMaxFileCount(int max) {
        maxFileCount = max;
    }

    public int getMaxFileCount() {
        return maxFileCount;
    }

    public void setRegexFilenameFilter(String regex) {
        regexFilenameFilter = regex;
    }

    // by name, ascending: the one sort type and order there is
    public void setSortType(SortType sortType) {
    }

    public void setSortOrder(SortOrder sortOrder) {
    }
}
