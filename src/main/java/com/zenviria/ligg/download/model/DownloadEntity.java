/*
 * Plain holder of one download's data, built by DownloadManager.createEntity and read by the
 * download screens. id, url, size and pageUrl are fixed at construction, while path, name and the
 * checked flag can change later; nothing here checks one field against another.
 */
package com.zenviria.ligg.download.model;

/**
 * One download: the FileDownloader id of url and path, the file's name with its extension, its size
 * in bytes as the detected item had it, and the page it was found on. checked is the selection flag
 * of the downloads screen and is not stored.
 */
public class DownloadEntity {
    /**
     * The key that DownloadManager.getEntity matches against when a task callback names a download
     * by id.
     */
    private final int id;
    private final String url;
    private String path;
    private String name;
    private final String size;
    private final String pageUrl;
    private boolean checked;

    public DownloadEntity(int id, String url, String path, String name, String size, String pageUrl) {
        this.id = id;
        this.url = url;
        this.path = path;
        this.name = name;
        this.size = size;
        this.pageUrl = pageUrl;
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSize() {
        return size;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
