package com.zenviria.ligg.dxh.notification;

import android.app.NotificationManager;

import com.zenviria.ligg.BroApp;
import com.zenviria.ligg.bror.acty.BroAct;
import com.zenviria.ligg.download.FilesAct;
import com.zenviria.ligg.download.data.DownloadEntity;
import com.zenviria.ligg.download.data.DownloadManager;
import com.zenviria.ligg.download.data.DownloadRecord;
import com.zenviria.ligg.download.db.DownloadDatabase;
import com.zenviria.ligg.download.update.DownloadListUpdater;
import com.zenviria.ligg.download.util.CommonUtil;
import com.liulishuo.filedownloader.e.d_2;
import com.soulhouse.download.hdvideo.R;

import java.io.File;

import javax.net.ssl.SSLException;

/**
 * Maps download callbacks to notifications and to the stored DownloadRecord, and tells FilesAct
 * and BroAct to refresh.
 */
public class DownloadNotificationListener extends com.liulishuo.filedownloader.g.c_2 {

    public static String intentFlag = "intent_flag_downloading";
    public static String channelId = "notification_downloader";

    public static final com.liulishuo.filedownloader.g.b_2<DownloadNotification> notifications = new com.liulishuo.filedownloader.g.b_2<>();
    /**
     * One field serves every task, so it holds the code of the last callback from any task. It
     * starts at -3, which is the completed branch of c(task).
     */
    private int status = -3;

    public DownloadNotificationListener(com.liulishuo.filedownloader.g.b_2 notifier) {
        super(notifier);
    }

    /**
     * Returns null when the task carries no record or the record's downloadId differs from
     * task.e(), so callers skip the record update.
     */
    private DownloadRecord getDownloadInfo(com.liulishuo.filedownloader.a_2 task) {
        DownloadRecord downloadInfo = (DownloadRecord) task.x();
        if (downloadInfo == null || downloadInfo.downloadId != task.e()) {
            return null;
        }
        return downloadInfo;
    }

	@Override protected com.liulishuo.filedownloader.g.a_2 a(com.liulishuo.filedownloader.a_2 task)
	{
		return new DownloadNotification(task, task.e(), task.k(), "Notification");
	}


    @Override
    public void c(com.liulishuo.filedownloader.a_2 task) {
        // Tasks not held in DownloadManager's tasks get the default handling.
        if (DownloadManager.getImpl().tasks.indexOfValue(task) == -1) {
            super.c(task);
            return;
        }
        NotificationManager notificationManager = NotificationHelper.getNotificationManager();
		switch (status) {
			case -4:
                notificationManager.notify(task.e(), NotificationHelper.buildProgressNotification(BroApp.getInstance().getString(R.string.vdr_title_warning), task.k(), 0, true));
                break;
            case 1:
            case 2:
            case 6:
                notificationManager.notify(task.e(), NotificationHelper.buildProgressNotification(BroApp.getInstance().getString(R.string.vdr_waiting), task.k(), 0, true));
                break;
            case -1:
                notificationManager.notify(task.e(), NotificationHelper.buildProgressNotification(BroApp.getInstance().getString(R.string.vdr_title_error), task.k(), 0, true));
                break;
            case 5:
                notificationManager.notify(task.e(), NotificationHelper.buildProgressNotification(BroApp.getInstance().getString(R.string.vdr_retry), task.k(), 0, true));
                break;
            case 3:
                // Do nothing.
                break;
            // Example: 512 of 2048 gives 0.25, shown as 25. Float division does not throw on a
            // zero total.
            case -2:
            {
                float completed = (float) task.n();
                float percent = completed / ((float) task.q());
                final String text = BroApp.getInstance().getString(R.string.vdr_paused) + "  " + CommonUtil.formatSize(task.n(), true) + File.separator + CommonUtil.formatSize(task.q(), true);
                notificationManager.notify(task.e(), NotificationHelper.buildProgressNotification(text, task.k(), (int) (percent * 100), false));
            }
                break;
            case -3:
                // Cancel first so that the completed notification replaces the progress one under
                // the same id.
                notificationManager.cancel(task.e());
                NotificationHelper.getNotificationManager().notify(task.e(), NotificationHelper.buildCompletedNotification(task.k(), BroApp.getInstance().getString(R.string.vdr_download_completed)));
                break;
        }
    }
	
	@Override protected boolean a(com.liulishuo.filedownloader.a_2 task, com.liulishuo.filedownloader.g.a_2 baseNotificationItem)
	{
		return super.a(task, baseNotificationItem);
	}

	@Override protected boolean d(com.liulishuo.filedownloader.a_2 task)
	{
		return super.d(task);
	}

    @Override
    protected void a(com.liulishuo.filedownloader.a_2 task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
        // Each callback stores its code before anything else, and c(task) reads it.
        status = 2;
        super.a(task, etag, isContinue, soFarBytes, totalBytes);
        DownloadRecord downloadInfo = getDownloadInfo(task);
        if (downloadInfo == null) {
            return;
        }
        downloadInfo.onProgress(2, soFarBytes, totalBytes);
        FilesAct.sendMessage(1);
        BroAct.sendMessage(1);
    }

	@Override protected void a(com.liulishuo.filedownloader.a_2 task, int soFarBytes, int totalBytes)
	{
        status = 1;
        super.a(task, soFarBytes, totalBytes);
        DownloadRecord downloadInfo = getDownloadInfo(task);
        if (downloadInfo == null) {
            return;
        }
        downloadInfo.onProgress(1, soFarBytes, totalBytes);
    }

	@Override protected void c(com.liulishuo.filedownloader.a_2 task, int soFarBytes, int totalBytes)
	{
		status = 3;
        super.c(task, soFarBytes, totalBytes);
        DownloadRecord downloadInfo = getDownloadInfo(task);
        if (downloadInfo == null) {
            return;
        }
        downloadInfo.onProgress(3, soFarBytes, totalBytes);
        downloadInfo.setSpeed(task.t());
    }

    @Override
    protected void b(com.liulishuo.filedownloader.a_2 task, int soFarBytes, int totalBytes) {
        status = -2;
        super.b(task, soFarBytes, totalBytes);
        DownloadRecord downloadInfo = getDownloadInfo(task);
        if (downloadInfo == null) {
            return;
        }
        downloadInfo.onStop(-2, soFarBytes, totalBytes);
        FilesAct.sendMessage(1);
        BroAct.sendMessage(1);

        DownloadManager.getImpl().removeTask(task.e());
    }

    @Override
    protected void a(com.liulishuo.filedownloader.a_2 task, Throwable e)
	{
        status = -1;
        super.a(task, e);
        DownloadRecord downloadInfo = getDownloadInfo(task);
        if (downloadInfo == null) {
            return;
        }
        // This local shadows the field. The field stays -1, while the record gets 99 for d_2, 98
        // for c_2 or SSLException, and -1 otherwise.
        int status;
        if (e instanceof d_2) {
            status = 99;
        } else if (e instanceof com.liulishuo.filedownloader.e.c_2 || e instanceof SSLException) {
            status = 98;
        } else {
            status = -1;
        }
        // The sizes come from the task here, since this callback receives none.
        downloadInfo.onStop(status, task.p(), task.s());

        DownloadManager.getImpl().removeTask(task.e());

        FilesAct.sendMessage(1);
        BroAct.sendMessage(1);
    }

    @Override
    protected void a(com.liulishuo.filedownloader.a_2 task, Throwable e, int soFarBytes, int totalBytes) {
        // Retry only records status 5 and leaves the record as it is.
        status = 5;
        super.a(task, e, soFarBytes, totalBytes);
    }

    @Override
    public void b(com.liulishuo.filedownloader.a_2 task) {
        super.b(task);
    }

    @Override protected void f(com.liulishuo.filedownloader.a_2 task)
	{
		status = -4;
		super.f(task);
	}

    @Override
    protected void g(com.liulishuo.filedownloader.a_2 task) {
        status = -3;
        super.g(task);

		CommonUtil.showToast(BroApp.getInstance(),BroApp.getInstance().getString(R.string.vdr_finished_fix) + " " + task.k(), R.drawable.toast_background);

        // Remove download task at first.
        DownloadManager.getImpl().removeTask(task.e());
        // The entity lookup runs after removeTask. When it returns null, nothing is saved or
        // completed, but the count and refresh below still run.
        DownloadEntity entity = DownloadManager.getImpl().getEntity(task.e());
        if (entity != null) {
            DownloadDatabase.getInstance(BroApp.getInstance()).save(entity);
            DownloadManager.getImpl().completeEntity(entity);
        }

        CommonUtil.finishedCount++;
        FilesAct.sendMessage(0);
        FilesAct.sendMessage(1);
        BroAct.sendMessage(1);
        DownloadListUpdater.update(0);
    }

    @Override protected void e(com.liulishuo.filedownloader.a_2 task)
	{
		status = 6;
		super.e(task);
    }
}
