/*
 * Stand-in for the file-chooser library (group.pals.android.lib.ui.filechooser), which no
 * registry serves: only the members that FilePickerFragment calls, written from its calls.
 */
package group.pals.android.lib.ui.filechooser.utils.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/** An AsyncTask that shows a progress dialog while it runs. */
public abstract class LoadingDialog extends AsyncTask<Void, Void, Object> {

    private final ProgressDialog mDialog;
    private Throwable mLastException;

    public LoadingDialog(Context context, int msgId, boolean cancelable) {
        mDialog = new ProgressDialog(context);
        mDialog.setMessage(context.getString(msgId));
        mDialog.setIndeterminate(true);
        mDialog.setCancelable(cancelable);
    }

    @Override
    protected void onPreExecute() {
        mDialog.show();
    }

    @Override
    protected void onPostExecute(Object result) {
        mDialog.dismiss();
    }

    @Override
    protected void onCancelled() {
        mDialog.dismiss();
    }

    protected void setLastException(Throwable t) {
        mLastException = t;
    }
}
