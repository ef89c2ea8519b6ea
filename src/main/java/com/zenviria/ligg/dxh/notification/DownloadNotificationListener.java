/*
 * Keeps download notifications and the stored download records in step with FileDownloader
 * callbacks. Each status callback first writes its code into one shared status field, then runs
 * the library's own handling. For connected, pending, progress, paused and error, it then updates
 * the task's DownloadRecord when the tag matches, and some callbacks also send messages to
 * FilesAct and BroAct. When the library tears down a task's notification while DownloadManager
 * still lists the task, destroyNotification(task) uses that shared field to pick a standalone
 * NotificationHelper notification and posts it under the task id. Paused, error and completed
 * remove the task from DownloadManager, and completed also saves and completes its entity.
 */
package com.zenviria.ligg.dxh.notification;

import android.app.NotificationManager;

import com.zenviria.ligg.BroApp;
import com.zenviria.ligg.bror.acty.BroAct;
import com.zenviria.ligg.download.FilesAct;
import com.zenviria.ligg.download.model.DownloadEntity;
import com.zenviria.ligg.download.model.DownloadManager;
import com.zenviria.ligg.download.model.DownloadRecord;
import com.zenviria.ligg.download.db.DownloadDatabase;
import com.zenviria.ligg.download.update.DownloadListUpdater;
import com.zenviria.ligg.download.util.CommonUtil;
import com.liulishuo.filedownloader.exception.FileDownloadOutOfSpaceException;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.soulhouse.download.hdvideo.R;

import java.io.File;

import javax.net.ssl.SSLException;

public class DownloadNotificationListener extends com.liulishuo.filedownloader.notification.FileDownloadNotificationListener {

    /**
     * Extra key on the tap intents: true on in-progress notifications, false on the completed one
     * from NotificationHelper.
     */
    public static String intentFlag = "intent_flag_downloading";
    /**
     * Channel id that every builder in this package uses; the channel is created with low
     * importance on Android 8 and later.
     */
    public static String channelId = "notification_downloader";

    /**
     * Static helper typed to DownloadNotification, the item type that create() returns.
     */
    public static final com.liulishuo.filedownloader.notification.FileDownloadNotificationHelper<DownloadNotification> notifications = new com.liulishuo.filedownloader.notification.FileDownloadNotificationHelper<>();
    /**
     * One field serves every task, so it holds the code of the last callback from any task. It
     * starts at -3, which is the completed branch of destroyNotification(task).
     */
    private int status = FileDownloadStatus.completed;

    public DownloadNotificationListener(com.liulishuo.filedownloader.notification.FileDownloadNotificationHelper notifier) {
        super(notifier);
    }

    /**
     * Returns null when the task carries no record or the record's downloadId differs from
     * task.getId(), so callers skip the record update.
     */
    private DownloadRecord getDownloadInfo(com.liulishuo.filedownloader.BaseDownloadTask task) {
        // The cast throws ClassCastException for a non-null tag of any other type, so task tags
        // must be a DownloadRecord or null.
        DownloadRecord downloadInfo = (DownloadRecord) task.getTag();
        if (downloadInfo == null || downloadInfo.downloadId != task.getId()) {
            return null;
        }
        return downloadInfo;
    }

	@Override protected com.liulishuo.filedownloader.notification.BaseNotificationItem create(com.liulishuo.filedownloader.BaseDownloadTask task)
	{
		// The item id is the task id, the same id destroyNotification(task) and NotificationHelper
		// posts use, so those posts replace the item's notification.
		return new DownloadNotification(task, task.getId(), task.getFilename(), "Notification");
	}


    @Override
    public void destroyNotification(com.liulishuo.filedownloader.BaseDownloadTask task) {
        // A task that DownloadManager no longer lists gets the library's default teardown; only
        // listed tasks get a replacement notification from the switch below.
        if (DownloadManager.getInstance().tasks.indexOfValue(task) == -1) {
            super.destroyNotification(task);
            return;
        }
        NotificationManager notificationManager = NotificationHelper.getNotificationManager();
		// Switches on the last code stored by any callback, not on this task's own status; a code
		// with no case posts nothing.
		switch (status) {
			case FileDownloadStatus.warn:
                // These label-only branches pass 0 with indeterminate true, so the bar just
                // animates and the 0 is ignored.
                notificationManager.notify(task.getId(), NotificationHelper.buildProgressNotification(BroApp.getInstance().getString(R.string.vdr_title_warning), task.getFilename(), 0, true));
                break;
            case FileDownloadStatus.pending:
            case FileDownloadStatus.connected:
            case FileDownloadStatus.started:
                notificationManager.notify(task.getId(), NotificationHelper.buildProgressNotification(BroApp.getInstance().getString(R.string.vdr_waiting), task.getFilename(), 0, true));
                break;
            case FileDownloadStatus.error:
                notificationManager.notify(task.getId(), NotificationHelper.buildProgressNotification(BroApp.getInstance().getString(R.string.vdr_title_error), task.getFilename(), 0, true));
                break;
            case FileDownloadStatus.retry:
                notificationManager.notify(task.getId(), NotificationHelper.buildProgressNotification(BroApp.getInstance().getString(R.string.vdr_retry), task.getFilename(), 0, true));
                break;
            // A progress code posts nothing, so whatever notification is showing for this id
            // stays.
            case FileDownloadStatus.progress:
                // Do nothing.
                break;
            case FileDownloadStatus.paused:
            {
                // Float division keeps the fraction: 25 MB of 100 MB gives 0.25, which becomes 25
                // on NotificationHelper's fixed 0 to 100 scale.
                float completed = (float) task.getSmallFileSoFarBytes();
                float percent = completed / ((float) task.getSmallFileTotalBytes());
                final String text = BroApp.getInstance().getString(R.string.vdr_paused) + "  " + CommonUtil.formatSize(task.getSmallFileSoFarBytes(), true) + File.separator + CommonUtil.formatSize(task.getSmallFileTotalBytes(), true);
                notificationManager.notify(task.getId(), NotificationHelper.buildProgressNotification(text, task.getFilename(), (int) (percent * 100), false));
            }
                break;
            case FileDownloadStatus.completed:
                // The completed notification reuses the task id and auto-cancels on tap, so after
                // this cancel it takes the place of the progress one.
                notificationManager.cancel(task.getId());
                NotificationHelper.getNotificationManager().notify(task.getId(), NotificationHelper.buildCompletedNotification(task.getFilename(), BroApp.getInstance().getString(R.string.vdr_download_completed)));
                break;
        }
    }
	
	/**
	 * Delegates unchanged to the library, as disableNotification(task) and showIndeterminate(task)
	 * do below.
	 */
	@Override protected boolean interceptCancel(com.liulishuo.filedownloader.BaseDownloadTask task, com.liulishuo.filedownloader.notification.BaseNotificationItem baseNotificationItem)
	{
		return super.interceptCancel(task, baseNotificationItem);
	}

	@Override protected boolean disableNotification(com.liulishuo.filedownloader.BaseDownloadTask task)
	{
		return super.disableNotification(task);
	}

    @Override
    protected void connected(com.liulishuo.filedownloader.BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
        // Each callback stores its code before anything else, and destroyNotification(task) reads it.
        status = FileDownloadStatus.connected;
        super.connected(task, etag, isContinue, soFarBytes, totalBytes);
        DownloadRecord downloadInfo = getDownloadInfo(task);
        if (downloadInfo == null) {
            return;
        }
        downloadInfo.updateDownloading(FileDownloadStatus.connected, soFarBytes, totalBytes);
        // Only connected, paused, error and completed send these messages; pending and progress
        // update the record without notifying either screen.
        FilesAct.sendMessage(1);
        BroAct.sendMessage(1);
    }

	@Override protected void pending(com.liulishuo.filedownloader.BaseDownloadTask task, int soFarBytes, int totalBytes)
	{
        status = FileDownloadStatus.pending;
        super.pending(task, soFarBytes, totalBytes);
        DownloadRecord downloadInfo = getDownloadInfo(task);
        if (downloadInfo == null) {
            return;
        }
        downloadInfo.updateDownloading(FileDownloadStatus.pending, soFarBytes, totalBytes);
    }

	@Override protected void progress(com.liulishuo.filedownloader.BaseDownloadTask task, int soFarBytes, int totalBytes)
	{
		status = FileDownloadStatus.progress;
        super.progress(task, soFarBytes, totalBytes);
        DownloadRecord downloadInfo = getDownloadInfo(task);
        if (downloadInfo == null) {
            return;
        }
        downloadInfo.updateDownloading(FileDownloadStatus.progress, soFarBytes, totalBytes);
        // Speed is refreshed alongside the byte counts on every progress callback for a matching
        // record.
        downloadInfo.setSpeed(task.getSpeed());
    }

    @Override
    protected void paused(com.liulishuo.filedownloader.BaseDownloadTask task, int soFarBytes, int totalBytes) {
        status = FileDownloadStatus.paused;
        super.paused(task, soFarBytes, totalBytes);
        DownloadRecord downloadInfo = getDownloadInfo(task);
        if (downloadInfo == null) {
            return;
        }
        downloadInfo.updateNotDownloading(FileDownloadStatus.paused, soFarBytes, totalBytes);
        FilesAct.sendMessage(1);
        BroAct.sendMessage(1);

        // Removal comes after super.paused(), so any destroyNotification(task) call made inside it
        // still finds the task listed and posts the paused notification.
        DownloadManager.getInstance().removeTask(task.getId());
    }

    @Override
    protected void error(com.liulishuo.filedownloader.BaseDownloadTask task, Throwable e)
	{
        status = FileDownloadStatus.error;
        super.error(task, e);
        DownloadRecord downloadInfo = getDownloadInfo(task);
        if (downloadInfo == null) {
            return;
        }
        // This local shadows the field. The field stays -1, while the record gets 99 for no space
        // left, 98 for a network policy error or SSLException, and -1 otherwise.
        int status;
        if (e instanceof FileDownloadOutOfSpaceException) {
            status = 99;
        } else if (e instanceof com.liulishuo.filedownloader.exception.FileDownloadNetworkPolicyException || e instanceof SSLException) {
            status = 98;
        } else {
            status = FileDownloadStatus.error;
        }
        // error() receives no byte counts, so they are read from the task itself.
        downloadInfo.updateNotDownloading(status, task.getSmallFileSoFarBytes(), task.getSmallFileTotalBytes());

        DownloadManager.getInstance().removeTask(task.getId());

        FilesAct.sendMessage(1);
        BroAct.sendMessage(1);
    }

    @Override
    protected void retry(com.liulishuo.filedownloader.BaseDownloadTask task, Throwable e, int soFarBytes, int totalBytes) {
        // retry, warn and started only store their code and delegate; they touch no record and
        // send no messages.
        status = FileDownloadStatus.retry;
        super.retry(task, e, soFarBytes, totalBytes);
    }

    @Override
    public void showIndeterminate(com.liulishuo.filedownloader.BaseDownloadTask task) {
        super.showIndeterminate(task);
    }

    @Override protected void warn(com.liulishuo.filedownloader.BaseDownloadTask task)
	{
		status = FileDownloadStatus.warn;
		super.warn(task);
	}

    @Override
    protected void completed(com.liulishuo.filedownloader.BaseDownloadTask task) {
        status = FileDownloadStatus.completed;
        super.completed(task);

		CommonUtil.showToast(BroApp.getInstance(),BroApp.getInstance().getString(R.string.vdr_finished_fix) + " " + task.getFilename(), R.drawable.toast_background);

        // Remove download task at first.
        DownloadManager.getInstance().removeTask(task.getId());
        // When DownloadManager holds an entity for this id, it is saved to DownloadDatabase before
        // completeEntity(entity) runs; with none, both steps are skipped but the counter and
        // messages below still run.
        DownloadEntity entity = DownloadManager.getInstance().getEntity(task.getId());
        if (entity != null) {
            DownloadDatabase.getInstance(BroApp.getInstance()).save(entity);
            DownloadManager.getInstance().completeEntity(entity);
        }

        // A static counter raised once per completed callback, whether or not an entity was found.
        CommonUtil.finishedCount++;
        // FilesAct gets message 0 as well as 1 here; no other callback sends 0.
        FilesAct.sendMessage(0);
        FilesAct.sendMessage(1);
        BroAct.sendMessage(1);
        DownloadListUpdater.update(0);
    }

    @Override protected void started(com.liulishuo.filedownloader.BaseDownloadTask task)
	{
		status = FileDownloadStatus.started;
		super.started(task);
    }
}
