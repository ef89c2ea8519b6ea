/*
 * Turns a file path into a thumbnail on an image view without blocking the UI thread. start copies
 * the request's settings and decodes on the shared AsyncTask pool. The bitmap then goes back
 * through one handler bound to the main looper, since views may only be changed there. Any number
 * of requests can run at once, and each one is independent of the others.
 */
package com.zenviria.ligg;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

/**
 * Shows video thumbnails: {@code with(context).load(path).into(view).kind("micro").start()} makes
 * the thumbnail off the UI thread and sets it on the view on the UI thread.
 */
public class ImageLoader {
    /**
     * Created once per loader and bound to the main looper, so a post from any pool thread runs on
     * the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public Request with(Context context) {
        return new Request();
    }

    public class Request {
        private String path;
        private ImageView view;
        /**
         * When kind is never called, the request asks for the larger mini thumbnail.
         */
        private int kind = MediaStore.Images.Thumbnails.MINI_KIND;

        public Request load(String path) {
            this.path = path;
            return this;
        }

        public Request into(ImageView view) {
            this.view = view;
            return this;
        }

        /**
         * "micro" for the small square thumbnail, anything else for the larger "mini" one.
         */
        public Request kind(String kind) {
            this.kind = "micro".equals(kind)
                    ? MediaStore.Images.Thumbnails.MICRO_KIND
                    : MediaStore.Images.Thumbnails.MINI_KIND;
            return this;
        }

        /**
         * A file with no thumbnail (not a video, or not readable yet) leaves the view as it is.
         */
        public void start() {
            // The fields are copied into finals at start time. Setters called on the same Request
            // afterwards do not change a job that is already running.
            final ImageView target = view;
            final String file = path;
            final int thumbKind = kind;
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    // Decoding happens here on a pool thread, because reading a frame of the video
                    // can take a while.
                    final Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(file, thumbKind);
                    if (bitmap == null) {
                        return;
                    }
                    // Only a non-null bitmap is posted, so a failed decode costs nothing on the UI
                    // thread.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            target.setImageBitmap(bitmap);
                        }
                    });
                }
            });
        }
    }
}
