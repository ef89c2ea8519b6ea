/*
 * Builds standalone download notifications: a completed one and a labeled progress one. Each is
 * made on a fresh builder and custom layout, and tapping either opens MainAct. They differ in the
 * intentFlag extra, true for progress and false for completed, and in which view shows the file
 * name. Before returning, both make sure the low-importance download channel exists on Android 8
 * and later. getNotificationManager() looks up the system service that callers use to post them.
 */
package com.zenviria.ligg.dxh.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.zenviria.ligg.BroApp;
import com.zenviria.ligg.MainAct;
import com.soulhouse.download.hdvideo.R;

import java.text.DateFormat;
import java.util.Calendar;

public class NotificationHelper {

    /**
     * info is the headline and filename the second line, the reverse of
     * buildProgressNotification's layout.
     */
    public static Notification buildCompletedNotification(String filename, String info) {
        Intent intent = new Intent(BroApp.getInstance(), MainAct.class);
        intent.putExtra(DownloadNotificationListener.intentFlag, false);
        // Low 32 bits of the clock as request code; a PendingIntent matching one from the same
        // millisecond takes these extras under FLAG_UPDATE_CURRENT.
        PendingIntent contentIntent = PendingIntent.getActivity(BroApp.getInstance(), (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(BroApp.getInstance(), DownloadNotificationListener.channelId);
        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(BroApp.getInstance().getResources(), R.mipmap.ic_launcher));

        RemoteViews remoteViews = new RemoteViews(BroApp.getInstance().getPackageName(), R.layout.not_downed);
        remoteViews.setTextViewText(R.id.vdr_content_title, info);
        remoteViews.setTextViewText(R.id.vdr_content_text, filename);
        // The time shown is when this notification is built, formatted in the device locale's
        // short time style.
        DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        String date = dateFormat.format(Calendar.getInstance().getTime());
        remoteViews.setTextViewText(R.id.vdr_timestamp, date);
        notificationBuilder.setContent(remoteViews);
        // Tapping removes this notification; the progress builder sets no auto-cancel, so its
        // notifications stay after a tap.
        notificationBuilder.setAutoCancel(true);

        // Runs on every build; an existing channel id keeps its importance, so repeats only
        // refresh the name.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            android.app.NotificationChannel notificationChannel = new android.app.NotificationChannel(DownloadNotificationListener.channelId,
                    BroApp.getInstance().getString(R.string.vdr_app_name), android.app.NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager)BroApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
        }
        return notificationBuilder.build();
    }

    public static Notification buildProgressNotification(String text, String filename, int progress, boolean indeterminate) {
        Intent intent = new Intent(BroApp.getInstance(), MainAct.class);
        intent.putExtra(DownloadNotificationListener.intentFlag, true);
        PendingIntent contentIntent = PendingIntent.getActivity(BroApp.getInstance(), (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(BroApp.getInstance(), DownloadNotificationListener.channelId);
        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(BroApp.getInstance().getResources(), R.mipmap.ic_launcher));
        RemoteViews remoteViews = new RemoteViews(BroApp.getInstance().getPackageName(), R.layout.not_downing);
        remoteViews.setTextViewText(R.id.vdr_content_title, filename);
        remoteViews.setTextViewText(R.id.vdr_content_text, text);
        // The maximum is fixed at 100, so progress is a percent, where 25 fills a quarter; with
        // indeterminate true, progress is ignored.
        remoteViews.setProgressBar(R.id.vdr_progress_bar, 100, progress, indeterminate);

        notificationBuilder.setContent(remoteViews);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            android.app.NotificationChannel notificationChannel = new android.app.NotificationChannel(DownloadNotificationListener.channelId,
                    BroApp.getInstance().getString(R.string.vdr_app_name), android.app.NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager)BroApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
        }

        return notificationBuilder.build();
    }

    public static NotificationManager getNotificationManager() {
        // Looked up anew on each call; nothing here caches the manager.
        return (NotificationManager) BroApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
