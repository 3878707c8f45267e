/*
 * Receives the files a FileListPacket announces, one after another over a single socket, and saves
 * them under external storage in the Send.SAVE_LOCATION folder. The constructor registers the
 * manager in Send, and receive() starts an AsyncTask that reads in the background, reports
 * progress to a dialog and a notification, and finally tells Send.mReceiveConnectionManager which
 * files arrived whole. Files are read back to back from one stream, so each read is capped at the
 * bytes still owed to the current file. A file cut short is deleted and ends the whole transfer.
 */
package nz.pelsavik.send.connections;

import android.app.Notification;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import nz.pelsavik.send.FileListPacket;
import nz.pelsavik.send.Send;

/**
 * Receiving twin of SendFileManager: reads the files of a FileListPacket from the receive socket
 * into the "Send! Received" folder.
 */
public class ReceiveFileManager {
    private String TAG = "ReceiveFileManager";

    private final FileListPacket fileList;

    private final boolean beamMode;

    private ReceiveThread mReceiveThread;

    /**
     * Registering in Send.mReceiveFileManager lets other screens reach this manager, for example
     * to hand it a new dialog through swapTransferDialog.
     */
    public ReceiveFileManager(FileListPacket fileList, boolean beamMode) {
        this.fileList = fileList;
        this.beamMode = beamMode;
        Send.mReceiveFileManager = this;
    }

    public void receive() {
        mReceiveThread = new ReceiveThread();
        mReceiveThread.execute();
    }

    /**
     * If receive() has not run yet there is no task, and the dialog is dropped. Otherwise the task
     * takes the dialog and shows it the current file's name.
     */
    public void swapTransferDialog(ProgressDialog transferDialog) {
        if (mReceiveThread != null) mReceiveThread.setTransferDialog(transferDialog);
    }

    public class ReceiveThread extends AsyncTask<Void, Object, Boolean> {
        private int fileSize;
        private String transferDialogMessage;
        private String filename;
        private final ArrayList<File> received = new ArrayList<File>();

        private ProgressDialog transferDialog;

        public void setTransferDialog(ProgressDialog transferDialog) {
            this.transferDialog = transferDialog;
            if (transferDialog != null) transferDialog.setMessage(transferDialogMessage);
        }

        @Override
        protected void onPreExecute() {
            // The dialog comes from whichever activity started the receive: the beam screen when
            // beamMode is set, otherwise the receive screen.
            if (beamMode) transferDialog = Send.mBeamReceiveActivity.showTransferDialog(0, 0);
            else transferDialog = Send.mReceiveActivity.showTransferDialog(0, 0);
        }

        // Returns true once every byte of every file is in
        @Override
        protected Boolean doInBackground(Void... params) {
            // The socket is already connected by the connection manager, and the folder is created
            // if it is missing. The 64 KiB buffer is reused for every file.
            GenericSocket socket = Send.mReceiveConnectionManager.ReceiveSocket();
            File folder = new File(Environment.getExternalStorageDirectory(), Send.SAVE_LOCATION);
            folder.mkdirs();
            byte buffer[] = new byte[65536];

            try {
                InputStream in = socket.getInputStream();

                for (int i = 0; i < fileList.number; i++) {
                    // getName keeps only the last path part, so every file lands directly in the
                    // folder. A file already there with that name is overwritten, because
                    // FileOutputStream truncates it.
                    filename = new File(fileList.names.get(i)).getName();
                    // The dialog's max is an int, so sizes of Integer.MAX_VALUE or more are
                    // counted in KiB. For example, 3,000,000,000 bytes gives a max of 2,929,687,
                    // while 5,000 bytes stays 5,000.
                    long size = fileList.size.get(i);
                    // to avoid overflow, as in SendFileManager
                    fileSize = size >= Integer.MAX_VALUE ? (int) (size / 1024) : (int) size;
                    publishProgress(1, filename);

                    File file = new File(folder, filename);
                    BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
                    long remaining = size;
                    long time = System.currentTimeMillis();
                    try {
                        while (remaining > 0) {
                            // The read is capped at the bytes this file still needs, so it never
                            // takes the start of the next file from the shared stream.
                            int bRead = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                            // The stream ended before the announced size, so the loop stops with
                            // remaining above zero.
                            if (bRead < 0) break;
                            out.write(buffer, 0, bRead);
                            remaining -= bRead;

                            // Progress is published at most about once a second, which keeps the
                            // UI thread from being flooded.
                            if (System.currentTimeMillis() - time > 1000) {
                                time = System.currentTimeMillis();
                                long got = size - remaining;
                                // The progress is scaled the same way as fileSize so that it stays
                                // in the units of the dialog's max.
                                publishProgress(2, (int) (size >= Integer.MAX_VALUE ? got / 1024 : got));
                            }
                        }
                    } finally {
                        out.close();
                        // a file that did not come whole is not kept
                        if (remaining > 0) file.delete();
                    }

                    // The first incomplete file ends the whole transfer, and later files in the
                    // list are never read. Only files that came whole reach the received list.
                    if (remaining > 0) return false;
                    received.add(file);
                }

                // The sender waits for this close before it finishes
                socket.close();
            } catch (IOException ex) {
                // After an IOException the finally block has already deleted the partial file.
                // Files completed earlier stay on disk and in the received list, which
                // onPostExecute passes on.
                Log.v(TAG, "Transfer interrupted");
                return false;
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Object... progress) {
            // The dialog may be null after swapTransferDialog(null), and in that case updates are
            // skipped.
            if (transferDialog == null) return;
            // Code 1 starts a new file and carries its name. Code 2 carries the bytes, or KiB,
            // received so far.
            switch ((Integer) progress[0]) {
                case 1:
                    transferDialogMessage = (String) progress[1];
                    transferDialog.setMessage(transferDialogMessage);
                    // fileSize was set for this file just before it published code 1, and the bar
                    // restarts from zero.
                    transferDialog.setMax(fileSize);
                    transferDialog.setProgress(0);
                    break;
                case 2:
                    int p = (Integer) progress[1];
                    transferDialog.setProgress(p);
                    ReceiveConnectionManager manager = Send.mReceiveConnectionManager;
                    // The fileSize check avoids a division by zero for an empty file. The
                    // notification is only updated while a manager and its builder exist.
                    if (manager != null && manager.nBuilder != null && fileSize > 0) {
                        // For example, 500 out of a fileSize of 2,000 gives 25, shown as "25% -
                        // name".
                        int percent = (int) ((p * 100.0f) / fileSize);
                        Notification n = manager.nBuilder.setContentText(percent + "% - " + filename).getNotification();
                        manager.nManager.notify(1, n);
                    }
                    break;
            }
        }

        @Override
        protected void onPostExecute(Boolean complete) {
            if (transferDialog != null) transferDialog.dismiss();
            // If the connection manager is already gone, the result is not reported anywhere.
            if (Send.mReceiveConnectionManager == null) return;
            if (complete) Send.mReceiveConnectionManager.receiveComplete(received);
            else Send.mReceiveConnectionManager.TransferStopped(received);
        }
    }
}
