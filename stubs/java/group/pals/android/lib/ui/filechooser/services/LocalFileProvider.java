/*
 * Stand-in for the file-chooser library (group.pals.android.lib.ui.filechooser), which no
 * registry serves: only the members that FilePickerFragment calls, written from its calls.
 */
package group.pals.android.lib.ui.filechooser.services;

import android.os.Environment;

import group.pals.android.lib.ui.filechooser.io.IFile;
import group.pals.android.lib.ui.filechooser.io.LocalFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** File provider over the phone's own storage, starting at external storage. */
public class LocalFileProvider extends FileProviderService {

    @Override
    public IFile defaultPath() {
        return new LocalFile(Environment.getExternalStorageDirectory());
    }

    @Override
    public IFile fromPath(String pathname) {
        return new LocalFile(pathname);
    }

    @Override
    public List<IFile> listAllFiles(IFile dir, boolean[] hasMoreFiles) {
        File[] children = new File(dir.getAbsolutePath()).listFiles();
        if (children == null)
            return null;

        List<IFile> files = new ArrayList<IFile>();
        for (File f : children) {
            // folders are always listed, so that the user can walk into them
            if (!displayHiddenFiles && f.isHidden()) continue;
            if (f.isFile() && filterMode == FilterMode.DirectoriesOnly) continue;
            if (f.isFile() && regexFilenameFilter != null && !f.getName().matches(regexFilenameFilter)) continue;
            files.add(new LocalFile(f));
        }

        Collections.sort(files, new Comparator<IFile>() {
            public int compare(IFile a, IFile b) {
                if (a.isDirectory() != b.isDirectory())
                    return a.isDirectory() ? -1 : 1;
                int r;
                if (sortType == SortType.SortBySize) r = Long.compare(a.length(), b.length());
                else if (sortType == SortType.SortByDate)
                    r = Long.compare(((File) a).lastModified(), ((File) b).lastModified());
                else r = a.getName().compareToIgnoreCase(b.getName());
                return sortOrder == SortOrder.Ascending ? r : -r;
            }
        });

        hasMoreFiles[0] = files.size() > maxFileCount;
        return hasMoreFiles[0] ? new ArrayList<IFile>(files.subList(0, maxFileCount)) : files;
    }
}
