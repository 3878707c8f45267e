/*
 * Stand-in for the file-chooser library (group.pals.android.lib.ui.filechooser), which no
 * registry serves: only the members that FilePickerFragment calls, written from its calls.
 */
package group.pals.android.lib.ui.filechooser.services;

import group.pals.android.lib.ui.filechooser.io.IFile;

import java.util.List;

/** Lists the folders of a file store with the given settings. */
public interface IFileProvider {

    /** Files only: folders are listed to walk into, never picked. */
    enum FilterMode { FilesOnly }

    enum SortType { SortByName }

    enum SortOrder { Ascending }

    IFile defaultPath();

    IFile fromPath(String pathname);

    void setDisplayHiddenFiles(boolean display);

    void setFilterMode(FilterMode filterMode);

    FilterMode getFilterMode();

    void setMaxFileCount(int max);

    int getMaxFileCount();

    void setRegexFilenameFilter(String regex);

    void setSortType(SortType sortType);

    void setSortOrder(SortOrder sortOrder);

    /**
     * The children of a folder, folders first, then sorted; at most getMaxFileCount() of them,
     * with hasMoreFiles[0] telling whether some were left out. Null if the folder can't be read.
     */
    List<IFile> listAllFiles(IFile dir, boolean[] hasMoreFiles);
}
