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
            if (f.isFile() && regexFilenameFilter != null && !f.getName().matches(regexFilenameFilter)) continue;
            files.add(new LocalFile(f));
        }

        // folders first, then by name (the only sort type and order there is)
        Collections.sort(files, new Comparator<IFile>() {
            public int compare(IFile a, IFile b) {
                if (a.isDirectory() != b.isDirectory())
                    return a.isDirectory() ? -1 : 1;
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });

        hasMoreFiles[0] = files.size() > maxFileCount;
        return hasMoreFiles[0] ? new ArrayList<IFile>(files.subList(0, maxFileCount)) : files;
    }
}
