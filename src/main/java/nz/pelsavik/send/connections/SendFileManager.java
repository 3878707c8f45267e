/*
 * Sends a list of files over a GenericSocket in two stages. First sendFileList writes a
 * FileListPacket describing the files on a plain thread. Later send streams each file's raw bytes
 * on an AsyncTask that drives a progress dialog and a status notification. Both stages use the
 * shared socket field, which only the list thread's constructor assigns, so sendFileList must run
 * before send. The Send flags pendingTransfer and transferring track which stage is active, and
 * the socket is closed when the byte transfer ends.
 */
package nz.pelsavik.send.connections;

import android.app.Notification;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import nz.pelsavik.send.FileListPacket;
import nz.pelsavik.send.Send;
import nz.pelsavik.send.helpers.FileSizeHelper;

public class SendFileManager implements Parcelable {
    private String TAG = "SendFileManager";

    private List<File> files = new ArrayList<File>();

    /**
     * Sum of the files' lengths in bytes. It is recomputed whenever the list changes and replaced
     * by the packet's total when the list is sent.
     */
    private long totalSize;

    /**
     * Set only by the sendFileList constructor and reused by SendThread, so both stages write to
     * the same connection.
     */
    private GenericSocket socket;

    private SendThread mSendThread;


    /**
     * Registers each new instance as the app-wide Send.mSendFileManager, replacing any earlier
     * one.
     */
    public SendFileManager() {
        Send.mSendFileManager = this;
    }

    public int getSize() {
        return files.size();
    }

    /**
     * Formats totalSize through FileSizeHelper for display instead of returning the raw byte
     * count.
     */
    public String getTotalSize() {
        return FileSizeHelper.readableFileSize(totalSize);
    }

    public void clearFiles() {
        files.clear();
        calculateFileSize();
    }

    /**
     * Appends without removing duplicates, so a file added twice is counted twice in totalSize and
     * sent twice.
     */
    public void addFiles(List<File> Files) {
        files.addAll(Files);
        calculateFileSize();
    }

    /**
     * Marks a transfer as pending before the thread starts; the file bytes follow only when send()
     * is called.
     */
    public void sendFileList(GenericSocket socket) {
        Send.pendingTransfer = true;
        sendFileList sendFileListThread = new sendFileList(socket);
        sendFileListThread.start();
    }

    private class sendFileList extends Thread {

        /**
         * Assigns the outer socket field rather than a field of this thread, which is how
         * SendThread later finds the connection.
         */
        private sendFileList(GenericSocket Socket) {
            socket = Socket;
        }

        @Override
        public void run() {
            // Packet built from the current file list and the connected-peer info; its total_size
            // replaces the locally computed total.
            FileListPacket list = new FileListPacket(files, Send.mSendConnectionManager.connected);
            // Set total size
            totalSize = list.total_size;

            try {
                // The buffered wrapper holds the serialized packet until flush pushes it onto the
                // socket.
                ObjectOutputStream objOs = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                objOs.writeObject(list);
                objOs.flush();
                Log.v(TAG, "Sent file list packet using " + Send.mSendConnectionManager.connected.toString());
            } catch (IOException e) {
                // A failed write cancels the pending state in the activity and reports the
                // transfer as stopped.
                Send.mSendActivity.pendingCancel();
                Send.mSendConnectionManager.TransferStopped();
            }
        }
    }

    /**
     * Moves from the pending stage to transferring and starts the byte transfer on a fresh
     * AsyncTask; it relies on sendFileList having set socket.
     */
    public void send() {
        Send.pendingTransfer = false;
        Send.transferring = true;
        mSendThread = new SendThread();
        mSendThread.execute();
    }

    /**
     * Needs send() to have run first, since mSendThread is only assigned there.
     */
    public void swapTransferDialog(ProgressDialog transferDialog) {
        mSendThread.setTransferDialog(transferDialog);
    }

    /**
     * Clears both flags before cancelling; passing true lets AsyncTask interrupt the running
     * transfer thread. Like swapTransferDialog, it needs send() to have created mSendThread.
     */
    public void cancel() {
        Send.transferring = false;
        Send.pendingTransfer = false;
        mSendThread.cancel(true);
    }

    /**
     * An empty list gives 0, and File.length() reports 0 for a file that does not exist, so
     * missing files add nothing.
     */
    public void calculateFileSize() {
        long size = 0;

        for(int i=0;i<files.size();i++){
            size += files.get(i).length();
        }

        totalSize = size;
    }

    public class SendThread extends AsyncTask<Void, Object, Void> {
        /**
         * Dialog maximum for the current file, in bytes, or in KB when the file is too large for
         * an int.
         */
        private int fileSize;
        private long totalSent = 0;
        /**
         * Last message shown, kept so a replacement dialog is given the current file name instead
         * of starting blank.
         */
        private String transferDialogMessage;
        long startTime;
        long time;
        String filename;

        private ProgressDialog transferDialog;

        public void setTransferDialog(ProgressDialog transferDialog) {
            this.transferDialog = transferDialog;
            if (transferDialog != null) transferDialog.setMessage(transferDialogMessage);
        }

        @Override
        protected void onPreExecute() {
             // Runs on the UI thread before doInBackground: ends the pending state in the activity
             // and opens the progress dialog at zero.
             Send.mSendActivity.pendingCancel();
            transferDialog = Send.mSendActivity.showTransferDialog(0, 0);

        }

        @Override
        protected Void doInBackground(Void... params){
            FileInputStream fis = null;
            try{
                // One buffered stream carries all files back to back over the same socket, with
                // nothing written between them.
                BufferedOutputStream bos = new BufferedOutputStream(socket.getOutputStream());

                byte buffer[] = new byte[65536];

                int bRead = 0;

                for (int i = 0; i < files.size(); i++) {
                    fis = new FileInputStream(files.get(i));

                    BufferedInputStream bis = new BufferedInputStream(fis);

                    Log.i(TAG, "sending " + files.get(i).getName());

                    // Get file name and size
                    filename = files.get(i).getName();
                    long size = files.get(i).length();

                    //to avoid overflow
                    if(size>= Integer.MAX_VALUE ){
                        // Example: a 3 GB file is 3221225472 bytes, above Integer.MAX_VALUE
                        // (2147483647), so the maximum becomes 3145728 KB and progress below is
                        // published in KB too; a 10 MB file keeps its byte count 10485760.
                        fileSize = (int)(size/1024);
                    }else{
                        fileSize = (int)size;
                    }



                    // Counters restart for each file so progress and speed describe only the
                    // current file.
                    totalSent = 0;
                    startTime = System.currentTimeMillis();
                    time = startTime;
                    // Set title
                    publishProgress(1,filename);



                    // Stops at end of file or as soon as the task is cancelled; each chunk is
                    // flushed straight away.
                    while ((bRead = bis.read(buffer)) > 0 && !isCancelled()) {
                        bos.write(buffer, 0, bRead);
                        bos.flush();
                        totalSent += bRead;

                        // Progress is published at most about once a second, and the time recorded
                        // here also feeds the speed figure.
                        if (System.currentTimeMillis() - time > 1000) {
                            time = System.currentTimeMillis();
                            //to avoid overflow
                            if(size>= Integer.MAX_VALUE ) {
                                publishProgress(2, (int)(totalSent / 1024));
                            }else{
                                publishProgress(2, (int)totalSent);
                            }
                        }
                    }

                    fis.close();

                    // Check if transfer completed successfully
                    if (totalSent != size) {
                        // A short count, for example when cancellation ended the read loop early,
                        // cancels the task and skips the remaining files.
                        cancel(true);
                        break;
                    } else if (isCancelled()) {
                        break; // they cancelled
                    }
                }

                // Wait until the receiver closes the connection
                int notification = 0;
                // Blocks until read returns -1, meaning the receiver closed its end, or until it
                // throws; any bytes the receiver sends meanwhile are discarded.
                while (notification != -1) {
                    try {
                        notification = socket.getInputStream().read();
                    } catch (Exception ex) {
                        break;
                    }
                }

            } catch (IOException ex) {
                Log.v(TAG, "Transfer interrupted");
                // Any I/O failure while opening, reading or writing marks the task cancelled, so
                // onCancelled reports the stop.
                this.cancel(true);
            } finally {
                try {
                    if (fis != null) fis.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                try {
                    socket.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                // The socket is closed and transferring cleared on every path, whether the
                // transfer finished, failed or was cancelled.
                Send.transferring = false;
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Object... progress) {
            int progressBarPercent = 0;

            super.onProgressUpdate(progress);
            if (transferDialog != null) {
                // Code 1 starts a new file, with progress[1] as its name; code 2 reports the
                // amount sent, with progress[1] in bytes or KB as chosen in doInBackground.
                switch ((Integer) progress[0]) {
                    case 1:
                        // Set dialog message  progress[1] = filename
                        transferDialog.setMessage((CharSequence) progress[1]);
                        transferDialogMessage = (String) progress[1];
                        transferDialog.setMax(fileSize);
                        break;
                    case 2:
                        transferDialog.setProgress((Integer) progress[1]); // progress[1] = progress
                        // update notification with percent complete
                        int p = (Integer) progress[1];
                        // Example: p = 524288 with fileSize = 1048576 gives 50; p and fileSize
                        // share a unit, so the KB scaling cancels out.
                        int percent = (int)((p*100.0f)/fileSize);
                        if (Send.mSendConnectionManager != null && percent > progressBarPercent) {

                            Notification n = Send.mSendConnectionManager.nBuilder.setContentText(percent + "% - " + filename).getNotification();
                            Send.mSendConnectionManager.nManager.notify(1, n);
                        }
                        // Example: 2097152 bytes sent over diff = 2000 ms is 1048.576 bytes/ms,
                        // then 1.024 KB/ms, then 1024 KB/s after rounding.
                        float diff = time-startTime;
                        if(diff!=0) {
                            float bytesPerMillisecond = (totalSent/diff);
                            float kBPerMillisecond = (bytesPerMillisecond/1024);
                            float kBPerSecond = kBPerMillisecond*1000;
                            int roundedKBPerSecond = Math.round(kBPerSecond);


                            transferDialog.setMessage(filename+"\n"+ roundedKBPerSecond+"KB/s");

                        }
                        break;
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Completion is reported only when neither the Send.cancel flag nor the task's own
            // cancellation is set.
            if (transferDialog != null) transferDialog.dismiss();
            if (!Send.cancel && !isCancelled()) Send.mSendConnectionManager.sendComplete();

            if (isCancelled()) {
                transferStopped();
            }
        }

        @Override
        protected void onCancelled() {
            // AsyncTask calls this instead of onPostExecute once the task is cancelled, including
            // the cancellations raised inside doInBackground.
            transferStopped();

            super.onCancelled();
        }

        private void transferStopped() {
            if (transferDialog != null) transferDialog.dismiss();
            // The connection manager hears of the stop only when Send.cancel is clear and the
            // manager exists.
            if (!Send.cancel && Send.mSendConnectionManager != null)
                Send.mSendConnectionManager.TransferStopped();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {

    }
}
