/*
 * Process-wide list of unfinished downloads: createEntity adds a DownloadEntity to entities,
 * addTask files the FileDownloader task under its id, and bindViewHolder ties a visible row to
 * that task. The adapter looks entities up by list position and task callbacks look them up by id,
 * so the two stay in step only while callers remove from both entities and tasks. The first
 * getInstance also binds the download service, and isReady reports whether that binding has
 * completed.
 */
package com.zenviria.ligg.download.model;

import android.util.SparseArray;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadConnectListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.zenviria.ligg.config.AppConfig;
import com.zenviria.ligg.download.FilesAct;
import com.zenviria.ligg.dxh.util.DownloadRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the downloads that are running or paused, in memory, and the FileDownloader task of each
 * by id. A completed download leaves entities for DownloadDatabase.
 */
public class DownloadManager {

    private static DownloadManager instance;

    public final List<DownloadEntity> entities = new ArrayList<>();
    public final SparseArray<BaseDownloadTask> tasks = new SparseArray<>();

    /**
     * synchronized so that two threads calling it first at the same moment still get a single
     * manager and a single service binding.
     */
    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    private DownloadManager() {
        // Rows show their progress only once the download service is connected, so FilesAct is
        // refreshed when it connects.
        FileDownloader.getImpl().addServiceConnectListener(new FileDownloadConnectListener() {
            @Override
            public void connected() {
                FilesAct.sendMessage(2);
            }

            @Override
            public void disconnected() {
            }
        });
        // Binding is asynchronous, so isReady stays false until the listener above sees connected.
        FileDownloader.getImpl().bindService();
    }

    /**
     * Makes the entity of a detected item in the download folder, gives the item its id and adds
     * the entity to the running list. A file already on disk under the item's name would be taken
     * as downloaded, so the name then takes the suffix DownloadSheet gives a duplicate name.
     */
    public DownloadEntity createEntity(DownloadRegistry.DownloadItem item, AppConfig config) {
        if (new File(config.getDownloadFolder(), item.name + "." + item.extension).exists()) {
            // The millisecond count is appended to the caller's item.name itself, so the item
            // keeps the changed name too; "clip" with extension "mp4" becomes "clip" followed by
            // that count.
            item.name += String.valueOf(System.currentTimeMillis());
        }
        String name = item.name + "." + item.extension;
        String path = new File(config.getDownloadFolder(), name).getPath();
        // FileDownloader derives the id from url and path together, so the same url saved under
        // another name gets another id. A task made from this url and path carries the same id,
        // which is how addTask, bindViewHolder and getEntity meet.
        int id = FileDownloadUtils.generateId(item.url, path);
        item.id = id;
        DownloadEntity entity = new DownloadEntity(id, item.url, path, name, item.size, item.referer);
        entities.add(entity);
        return entity;
    }

    public void addTask(BaseDownloadTask task) {
        tasks.put(task.getId(), task);
    }

    public void startTask(BaseDownloadTask task) {
        task.start();
    }

    public void startTasks(List<BaseDownloadTask> list) {
        for (BaseDownloadTask task : list) {
            startTask(task);
        }
    }

    public void removeTask(int id) {
        tasks.remove(id);
    }

    public void removeEntity(DownloadEntity entity) {
        entities.remove(entity);
    }

    /**
     * Like removeEntity, this only touches the entities list; the task stays in tasks until
     * removeTask is called with its id.
     */
    public void completeEntity(DownloadEntity entity) {
        entities.remove(entity);
    }

    /**
     * position is an index into entities as the list stands now, so it shifts whenever an earlier
     * entity is removed; an index out of range throws.
     */
    public DownloadEntity get(int position) {
        return entities.get(position);
    }

    public DownloadEntity getEntity(int id) {
        for (DownloadEntity entity : entities) {
            if (entity.getId() == id) {
                return entity;
            }
        }
        return null;
    }

    public int getTaskCount() {
        return entities.size();
    }

    public boolean isReady() {
        return FileDownloader.getImpl().isServiceConnected();
    }

    /**
     * The record becomes the task's tag, which is how DownloadNotificationListener finds the row to
     * update.
     */
    public void bindViewHolder(int id, DownloadRecord record) {
        BaseDownloadTask task = tasks.get(id);
        if (task != null) {
            task.setTag(record);
        }
    }

    public long getSoFar(int id) {
        return FileDownloader.getImpl().getSoFar(id);
    }

    public long getTotal(int id) {
        return FileDownloader.getImpl().getTotal(id);
    }

    public boolean isFinished(int status) {
        return status == FileDownloadStatus.completed;
    }
}
