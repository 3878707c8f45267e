/*
 * Stand-in for the file-chooser library (group.pals.android.lib.ui.filechooser), which no
 * registry serves: only the members that FilePickerFragment calls, written from its calls.
 */
package group.pals.android.lib.ui.filechooser.utils.history;

import android.os.Parcelable;

/** A back/forward list of places. */
public interface History<A> extends Parcelable {

    /** Drops what comes after currentItem and adds newItem at the end. */
    void push(A currentItem, A newItem);

    void remove(A item);

    /** The item before item, or null. */
    A prevOf(A item);

    /** The item after item, or null. */
    A nextOf(A item);

    int indexOf(A item);

    int size();

    void addListener(HistoryListener<A> listener);

    void notifyHistoryChanged();
}
