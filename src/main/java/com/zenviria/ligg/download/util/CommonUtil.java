/*
 * Static helpers with no flow between them, apart from the shared task listener and the badge
 * counters that other screens read and write. The file helpers work on the path a DownloadEntity
 * holds, and formatSize is what every size shown in the download screens goes through.
 */
package com.zenviria.ligg.download.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.StatFs;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;
import com.zenviria.ligg.config.AppConfig;
import com.zenviria.ligg.download.model.DownloadEntity;
import com.zenviria.ligg.dxh.notification.DownloadNotificationListener;
import com.zenviria.ligg.utils.CommonUtils;
import com.soulhouse.download.hdvideo.R;

import java.io.File;
import java.net.URLConnection;

/**
 * Helpers shared by the download screens, the fetchers and the notifications.
 */
public class CommonUtil {

    /**
     * Badge counts of the downloads screen: running downloads, and downloads finished since the
     * finished page was last opened.
     */
    public static int downloadingCount;
    public static int finishedCount;
    /**
     * The app's folder on a removable card, or "" when there is none.
     */
    public static String sdCardPath = "";

    /**
     * One listener serves every task, as DownloadNotificationListener's status field expects.
     */
    private static DownloadNotificationListener listener;

    /**
     * Builds the task from the entity's url and path, so its id matches the entity's, but does not
     * start it; DownloadManager.startTask does that. The listener is made on the first call.
     */
    public static BaseDownloadTask createTask(DownloadEntity entity, AppConfig config) {
        if (listener == null) {
            listener = new DownloadNotificationListener(DownloadNotificationListener.notifications);
        }
        return FileDownloader.getImpl().create(entity.getUrl())
                .setPath(entity.getPath())
                .setListener(listener);
    }

    /**
     * backgroundRes 0 keeps the plain toast, and so does a system that gives the toast no view.
     */
    public static void showToast(Context context, String text, int backgroundRes) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        if (backgroundRes != 0 && toast.getView() != null) {
            toast.getView().setBackgroundResource(backgroundRes);
        }
        toast.show();
    }

    /**
     * si: steps of 1000 (kB, MB), else of 1024 (KiB, MiB). 1536 gives "1.5 kB" or "1.5 KiB".
     */
    public static String formatSize(long size, boolean si) {
        int unit = si ? 1000 : 1024;
        if (size < unit) {
            return size + " B";
        }
        // exp picks the unit: for 1536 with si, log(1536)/log(1000) is about 1.06, which gives 1
        // and "k". A long never reaches exp 7, so the letter lookup stays in range, and a negative
        // size takes the plain bytes branch.
        int exp = (int) (Math.log(size) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", size / Math.pow(unit, exp), pre);
    }

    /**
     * Free and total space of the storage that holds the download folder, or "" when it cannot be
     * read.
     */
    public static String getMemoryInfo(Context context, AppConfig config) {
        File dir = new File(config.getDownloadFolder());
        // StatFs needs an existing path and the download folder may not have been made yet, so the
        // nearest existing parent is measured in its place.
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        if (dir == null) {
            return "";
        }
        try {
            StatFs stat = new StatFs(dir.getPath());
            return context.getString(R.string.vdr_memory_info,
                    formatSize(stat.getAvailableBytes(), true), formatSize(stat.getTotalBytes(), true));
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    public static void applyHeaders(URLConnection connection, String url) {
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/73.0.3683.75 Mobile Safari/537.36");
        // The referer sent is the requested url itself.
        connection.setRequestProperty("Referer", url);
    }

    public static void showVideoInfo(Activity activity, DownloadEntity entity) {
        // File.length gives 0 for a missing file, so a deleted download shows as 0 B.
        long length = new File(entity.getPath()).length();
        new AlertDialog.Builder(activity)
                .setTitle(entity.getName())
                .setMessage(activity.getString(R.string.vdr_video_info, entity.getName(), entity.getPath(),
                        formatSize(length, true)))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void shareFile(Context context, DownloadEntity entity) {
        String ext = CommonUtils.getExtension(entity.getName());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        Intent intent = new Intent(Intent.ACTION_SEND);
        // An extension with no known MIME type is shared as any type.
        intent.setType(type != null ? type : "*/*");
        intent.putExtra(Intent.EXTRA_STREAM, getFileUri(context, new File(entity.getPath())));
        // Without this grant the receiving app could not open the content uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.vdr_share)));
    }

    /**
     * Drops the characters a file name cannot hold.
     */
    public static String cleanFileName(String name) {
        // "a/b: c?" loses the slash, colon and question mark and becomes "ab c".
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "").trim();
    }

    /**
     * False when the new name is empty, a file of the new name exists or the rename fails.
     */
    public static boolean renameFile(String dir, String name, String newName, String ext) {
        // ext is joined straight onto both names, so a caller wanting name.mp4 passes ".mp4".
        File to = new File(dir, newName + ext);
        if (newName.isEmpty() || to.exists()) {
            return false;
        }
        // renameTo reports a failure as false rather than throwing.
        return new File(dir, name + ext).renameTo(to);
    }

    public static Uri getFileUri(Context context, File file) {
        // The authority must match a FileProvider the manifest declares for this package, or
        // getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
