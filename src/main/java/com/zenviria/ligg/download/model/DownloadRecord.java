/*
 * View holder whose constructor looks up every known row view once, after which bindTask records
 * which download id and list position the row shows. The update methods turn a FileDownloader
 * status and byte counts into the bar, the size line, the status text and the action button, so
 * they need a layout that holds statusText, sizeText, progressBar and actionButton. setSpeed
 * overwrites the same status text, so whichever of it and the status updates runs last decides
 * what the row shows.
 */
package com.zenviria.ligg.download.model;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenviria.ligg.download.util.CommonUtil;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.soulhouse.download.hdvideo.R;

import java.io.File;

/**
 * Row of the in-progress list (item_pro_fil) and of the finished list (item_fin_fil). Views the
 * layout does not hold stay null. A row of the in-progress list follows its task through
 * DownloadNotificationListener, which finds it as the task's tag.
 */
public class DownloadRecord extends RecyclerView.ViewHolder {

    public TextView nameText;
    public TextView sizeText;
    public TextView statusText;
    public TextView durationView;
    public ImageView typeIcon;
    public ImageView thumbnailView;
    public CheckBox checkBox;
    public View menuButton;
    public View deleteButton;
    public View websiteButton;
    public TextView actionButton;
    public ProgressBar progressBar;

    /**
     * Set only by bindTask, which must run again whenever the holder is reused for another item.
     */
    public int downloadId;
    public int itemPosition;

    public DownloadRecord(View itemView) {
        super(itemView);
        nameText = itemView.findViewById(R.id.vdr_name_text);
        sizeText = itemView.findViewById(R.id.vdr_size_text);
        statusText = itemView.findViewById(R.id.vdr_status_text);
        durationView = itemView.findViewById(R.id.vdr_duration);
        typeIcon = itemView.findViewById(R.id.vdr_type_icon);
        thumbnailView = itemView.findViewById(R.id.vdr_thumbnail);
        checkBox = itemView.findViewById(R.id.vdr_checkbox);
        menuButton = itemView.findViewById(R.id.vdr_menu_button);
        deleteButton = itemView.findViewById(R.id.vdr_delete_button);
        websiteButton = itemView.findViewById(R.id.vdr_website_button);
        actionButton = itemView.findViewById(R.id.vdr_action_button);
        progressBar = itemView.findViewById(R.id.vdr_progress_bar);
    }

    public void bindTask(int id, int position) {
        downloadId = id;
        itemPosition = position;
    }

    /**
     * Pending, started, connected and progress: the bar and the sizes follow the
     * task, and the action pauses it.
     */
    public void updateDownloading(int status, long sofar, long total) {
        // An unknown total (0 or less) shows a moving bar instead of a share.
        showProgress(total <= 0, sofar, total);
        // progress reads as downloading and pending as waiting; every other running status, such
        // as started or connected, reads as started.
        statusText.setText(status == FileDownloadStatus.progress ? R.string.vdr_downloading
                : status == FileDownloadStatus.pending ? R.string.vdr_waiting : R.string.vdr_started);
        // The tag holds a fixed word next to the translated label.
        setAction("Pause", R.string.vdr_pause);
    }

    /**
     * The task stopped: the status in words, and the action starts it again.
     */
    public void updateNotDownloading(int status, long sofar, long total) {
        // A stopped task always gets a plain bar, frozen at its last share, even when the total is
        // unknown.
        showProgress(false, sofar, total);
        int text;
        switch (status) {
            case FileDownloadStatus.paused:
                text = R.string.vdr_paused;
                break;
            case FileDownloadStatus.completed:
                text = R.string.vdr_download_completed;
                break;
            case FileDownloadStatus.warn:
                text = R.string.vdr_title_warning;
                break;
            case 99:
                text = R.string.vdr_no_space;
                break;
            case 98:
                text = R.string.vdr_network_error;
                break;
            // Any status not named above, FileDownloader's error status included, shows the
            // generic error title.
            default:
                text = R.string.vdr_title_error;
                break;
        }
        statusText.setText(text);
        setAction("Start", R.string.vdr_start);
    }

    /**
     * speed is in KB/s, as FileDownloader reports it.
     */
    public void setSpeed(int speed) {
        // Multiplying by 1000L works in long; 512 KB/s gives 512000 bytes and the text "512.0
        // kB/s".
        statusText.setText(CommonUtil.formatSize(speed * 1000L, true) + "/s");
    }

    private void setAction(String tag, int text) {
        actionButton.setTag(tag);
        actionButton.setText(text);
    }

    private void showProgress(boolean indeterminate, long sofar, long total) {
        progressBar.setIndeterminate(indeterminate);
        progressBar.setMax(100);
        // The product is taken in long before dividing, so large files do not overflow: 250 of
        // 1000 bytes gives 25, and with no total the bar stays at 0.
        progressBar.setProgress(total > 0 ? (int) (sofar * 100 / total) : 0);
        sizeText.setText(CommonUtil.formatSize(sofar, true) + File.separator + CommonUtil.formatSize(total, true));
    }
}
