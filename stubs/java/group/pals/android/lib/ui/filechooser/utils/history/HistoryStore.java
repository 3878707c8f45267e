/*
 * Stand-in for the file-chooser library (group.pals.android.lib.ui.filechooser), which no
 * registry serves: only the members that FilePickerFragment calls, written from its calls.
 */
package group.pals.android.lib.ui.filechooser.utils.history;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/** A History kept in a list, at most maxSize long (0 for no limit), that tells its listeners. */
public class HistoryStore<A extends Parcelable> implements History<A> {

    private final List<A> mList = new ArrayList<A>();
    private final List<HistoryListener<A>> mListeners = new ArrayList<HistoryListener<A>>();
    private final int mMaxSize;

    public HistoryStore(int maxSize) {
        mMaxSize = maxSize;
    }

    @Override
    public void push(A currentItem, A newItem) {
        int idx = mList.indexOf(currentItem);
        if (idx >= 0)
            mList.subList(idx + 1, mList.size()).clear();
        if (newItem != null && (mList.isEmpty() || !mList.get(mList.size() - 1).equals(newItem)))
            mList.add(newItem);
        if (mMaxSize > 0 && mList.size() > mMaxSize)
            mList.remove(0);
        notifyHistoryChanged();
    }

    @Override
    public void remove(A item) {
        if (mList.remove(item))
            notifyHistoryChanged();
    }

    @Override
    public A prevOf(A item) {
        int idx = mList.indexOf(item);
        return idx > 0 ? mList.get(idx - 1) : null;
    }

    @Override
    public A nextOf(A item) {
        int idx = mList.indexOf(item);
        return idx >= 0 && idx < mList.size() - 1 ? mList.get(idx + 1) : null;
    }

    @Override
    public int indexOf(A item) {
        return mList.indexOf(item);
    }

    @Override
    public int size() {
        return mList.size();
    }

    @Override
    public void addListener(HistoryListener<A> listener) {
        mListeners.add(listener);
    }

    @Override
    public void notifyHistoryChanged() {
        for (HistoryListener<A> listener : mListeners)
            listener.onChanged(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mMaxSize);
        dest.writeList(mList);
    }

    @SuppressWarnings("rawtypes")
    public static final Parcelable.Creator<HistoryStore> CREATOR = new Parcelable.Creator<HistoryStore>() {
        @SuppressWarnings("unchecked")
        public HistoryStore createFromParcel(Parcel in) {
            HistoryStore store = new HistoryStore(in.readInt());
            in.readList(store.mList, HistoryStore.class.getClassLoader());
            return store;
        }

        public HistoryStore[] newArray(int size) {
            return new HistoryStore[size];
        }
    };
}
