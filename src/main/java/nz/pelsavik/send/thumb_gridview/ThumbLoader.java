/*
 * Loads grid thumbnails from the MediaStore thumbnail store one task at a time. loadThumb shows a
 * cached bitmap at once or queues a ThumbLoadTask, starting a task only when none is running. Each
 * finished task then polls the queue, discards tasks whose positions have scrolled out of view,
 * and starts the next visible one. isRunning is cleared only when the queue runs dry. stop marks
 * the loader stopped and empties the queue, so only the task already running still completes.
 */
package nz.pelsavik.send.thumb_gridview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.LinkedList;

public class ThumbLoader {
    private Context context;
    private GridView grid;
    private LinkedList<ThumbLoadTask> taskQueue;
    private boolean stop;
    private boolean isRunning = false;
    private final int TYPE;
    public static final int TYPE_PHOTO = 0;
    public static final int TYPE_VIDEO = 1;

    public ThumbLoader(Context context, GridView grid, BaseAdapter adapter, int TYPE) {
        this.context = context;
        this.grid = grid;
        this.TYPE = TYPE;
        taskQueue = new LinkedList<ThumbLoadTask>();
        stop = false;
    }

    public void loadThumb(ThumbItem thumbItem) {
        /**
         * check if loader is stopped
         */
        if (!stop) {
            /**
             * hide the image until its thumbnail is set
             */
            ImageView image = thumbItem.getImageView();
            image.setVisibility(View.INVISIBLE);

            boolean image_done = false;

            /**
             * load bitmap if already exists
             */
            if (thumbItem.getBitmap() != null) {
                image.setImageBitmap(thumbItem.getBitmap());
                image.setVisibility(View.VISIBLE);
            } else {
                /**
                 * create a task and add it to the task queue
                 */
                taskQueue.add(new ThumbLoadTask(thumbItem, image_done));
            }
        }
        /**
         * check if queue is running
         */
        if ((isRunning == false) && (!taskQueue.isEmpty())) {
            // The flag is set before starting, so later calls only queue work and do not begin a
            // second chain.
            isRunning = true;
            /**
             * run the task added to queue
             */
            taskQueue.poll().execute();
        }
    }

    /**
     * After this call loadThumb neither hides nor queues anything. A running task skips its fetch
     * because doInBackground checks the same flag.
     */
    public void stop() {
        /**
         * mark loader as stopped
         */
        stop = true;
        taskQueue.clear();
    }

    public class ThumbLoadTask extends AsyncTask<Void, Void, Bitmap> {
        private ThumbItem thumbItem;
        private ImageView imageView;
        private volatile int position;
        private boolean image_done;

        public ThumbLoadTask(ThumbItem thumbItem, boolean image_done) {
            this.thumbItem = thumbItem;
            // The position is captured here so onPostExecute can compare it with the grid's
            // visible range.
            this.position = thumbItem.getPosition();
            this.image_done = image_done;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            ThumbItem ti = thumbItem;
            imageView = ti.getImageView();
            position = ti.getPosition();

            // The fetch is skipped when the loader is stopped, a bitmap is already cached, or the
            // id is 0. In those cases the cached bitmap, possibly null, is returned.
            if (!stop && !image_done && (ti.getBitmap() == null) && (ti.getId() != 0)) {
                if (TYPE == TYPE_PHOTO) {
                    ti.setBitmap(MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(),
                                    ti.getId(), MediaStore.Images.Thumbnails.MICRO_KIND, null));
                } else if (TYPE == TYPE_VIDEO) {
                    ti.setBitmap(MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(),
                                    ti.getId(), MediaStore.Video.Thumbnails.MICRO_KIND, null));
                }
            }
            return ti.getBitmap();
        }

        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);

            // The result is only shown if its position is still on screen. For example, with
            // positions 10 to 21 visible, position 15 is drawn and position 3 is not, since its
            // cell now shows another item.
            if ((grid.getFirstVisiblePosition() <= position)
                && (grid.getLastVisiblePosition() >= position) && !image_done) {

                imageView.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(result);
            }

            // skip queued tasks whose items have scrolled out of view
            ThumbLoadTask task = null;
            while ((task = taskQueue.poll()) != null) {
                if ((grid.getFirstVisiblePosition() <= task.getPosition())
                    && (grid.getLastVisiblePosition() >= task.getPosition())) {

                    // On API 11 and later the thread pool executor is named explicitly. Otherwise
                    // plain execute is used.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            (Void) null);
                    else
                        task.execute();
                    break;
                }
            }

            // The poll only returns null when the queue was drained without starting a task. When
            // a task was started, isRunning stays true and that task continues the chain.
            if (task == null)
                isRunning = false;
        }

        public int getPosition() {
            return position;
        }
    }

}
