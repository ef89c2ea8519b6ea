/*
 * Shows a download task's progress as a notification built on a custom layout. The constructor
 * prepares one builder, one RemoteViews and a tap intent that opens MainAct with the downloading
 * flag set to true. On Android 8 and later it also makes sure the low-importance channel exists.
 * Each show() call rewrites the title, status text and progress bar in that same RemoteViews and
 * reposts it under the item's id, so each post replaces the one before it.
 */
package com.zenviria.ligg.dxh.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.zenviria.ligg.BroApp;
import com.zenviria.ligg.MainAct;
import com.zenviria.ligg.download.util.CommonUtil;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.soulhouse.download.hdvideo.R;

import java.io.File;

/**
 * One notification per download task. It reuses a single builder and RemoteViews, so each call to
 * show() edits and reposts the same layout.
 */
public class DownloadNotification extends com.liulishuo.filedownloader.notification.BaseNotificationItem
{

	private PendingIntent contentIntent;
    private NotificationCompat.Builder notificationBuilder;
    private RemoteViews remoteViews;

    /**
     * Kept only to read the live download speed in the progress case of show().
     */
    private com.liulishuo.filedownloader.BaseDownloadTask task;

	public DownloadNotification(final com.liulishuo.filedownloader.BaseDownloadTask task, final int id, final String filename, final String tag)
	{
		super(id, filename, tag);
		this.task = task;

        Intent intent = new Intent(BroApp.getInstance(), MainAct.class);
        intent.putExtra(DownloadNotificationListener.intentFlag, true);
        // The request code is the clock's low 32 bits, so items created in different milliseconds
        // get their own PendingIntent; with FLAG_UPDATE_CURRENT, a matching one takes this
        // intent's extras.
        contentIntent = PendingIntent.getActivity(BroApp.getInstance(), (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder = new NotificationCompat.Builder(BroApp.getInstance(), DownloadNotificationListener.channelId);
        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(BroApp.getInstance().getResources(), R.mipmap.ic_launcher));
        remoteViews = new RemoteViews(BroApp.getInstance().getPackageName(), R.layout.not_downing);
        notificationBuilder.setContent(remoteViews);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            // Runs for every new item; when the channel id already exists, the platform keeps that
            // channel's importance and only updates its name, so repeats leave it as it was.
            NotificationChannel notificationChannel = new NotificationChannel(DownloadNotificationListener.channelId,
                    BroApp.getInstance().getString(R.string.vdr_app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager)BroApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
        }
    }

	@Override public void show(boolean isUpdateStatusText, int status, boolean showProgress)
	{
        String notificationTitle = getTitle();
        String notificationText = "";

        // getSofar() is the bytes downloaded so far, getTotal() the total bytes
        switch (status)
        {
            case FileDownloadStatus.warn:
                notificationText = BroApp.getInstance().getString(R.string.vdr_title_warning);
                break;
            case FileDownloadStatus.error:
                notificationText = BroApp.getInstance().getString(R.string.vdr_title_error);
                break;
            case FileDownloadStatus.paused:
                notificationText = BroApp.getInstance().getString(R.string.vdr_paused) + "  " + CommonUtil.formatSize(getSofar(), true) + File.separator + CommonUtil.formatSize(getTotal(), true);
                break;
            case FileDownloadStatus.started:
                notificationText = BroApp.getInstance().getString(R.string.vdr_started);
                break;
            case FileDownloadStatus.progress:
                // getSpeed() times 1000 goes to formatSize as the amount per second, so a speed of
                // 250 passes 250000; toUpperCase() turns the suffix into "/S  ", and
                // File.separator, which is "/" on Android, divides so-far from total.
                notificationText = CommonUtil.formatSize(task.getSpeed() * 1000, true) + "/s  ".toUpperCase() + CommonUtil.formatSize(getSofar(), true) + File.separator + CommonUtil.formatSize(getTotal(), true);
                break;
            case FileDownloadStatus.pending:
                notificationText = BroApp.getInstance().getString(R.string.vdr_waiting);
                break;
            case FileDownloadStatus.retry:
                notificationText = BroApp.getInstance().getString(R.string.vdr_retry);
                break;
        }

        if(!TextUtils.isEmpty(notificationTitle))
        {
            remoteViews.setTextViewText(R.id.vdr_content_title, notificationTitle);
        }
        // Statuses with no case above, such as connected or completed, leave the text empty, so
        // this check skips it and the layout keeps the text from the previous show() call.
        if(!TextUtils.isEmpty(notificationText))
        {
            remoteViews.setTextViewText(R.id.vdr_content_text, notificationText);
        }

        // The bar's maximum is the total and its position is so-far, with a negative so-far drawn
        // as 0; when showProgress is false the bar is indeterminate and both numbers are ignored.
        remoteViews.setProgressBar(R.id.vdr_progress_bar, getTotal(), getSofar() < 0 ? 0 : getSofar(), !showProgress);

        // The ticker changes only on request, so it can keep an earlier status's text; for a
        // status with no case it becomes the empty string.
        if(isUpdateStatusText)
        {
            notificationBuilder.setTicker(notificationText);
        }
		getManager().notify(getId(), notificationBuilder.build());
	}
}
