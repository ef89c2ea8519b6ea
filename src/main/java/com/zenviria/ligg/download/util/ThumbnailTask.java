/*
 * One run per file: execute takes the file, doInBackground reads its duration with
 * MediaMetadataRetriever, and onPostExecute writes the text into the view given to the
 * constructor.
 */
package com.zenviria.ligg.download.util;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.widget.TextView;

import java.io.File;

/**
 * Reads a media file's duration off the UI thread and shows it as m:ss, or h:mm:ss past an hour.
 * Nothing is shown when the duration is unknown.
 */
public class ThumbnailTask extends AsyncTask<File, Void, Long> {

    private final TextView durationView;

    public ThumbnailTask(TextView durationView) {
        this.durationView = durationView;
    }

    @Override
    protected Long doInBackground(File... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getPath());
            // A missing duration hands null to parseLong, whose NumberFormatException is caught
            // just like an unreadable file.
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Released in finally whatever happened; a failure to release is ignored.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(Long millis) {
        if (millis == null) {
            return;
        }
        // 3725000 ms is 3725 s, which is one hour, so the text is "1:02:05"; 65000 ms gives
        // "1:05".
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        durationView.setText(hours > 0
                ? String.format("%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format("%d:%02d", seconds / 60, seconds % 60));
    }
}
