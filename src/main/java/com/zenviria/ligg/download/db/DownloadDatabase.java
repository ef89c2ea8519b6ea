/*
 * Keeps a SQLite table and an in-memory list of DownloadEntity in step, with one shared instance
 * per process. The list is read from the table on the first getEntities call, in rowid order.
 * After that it changes only through save and delete, which edit the row and the list in the same
 * call. Every method is synchronized on the instance, so loading and edits never interleave.
 * Callers receive the live list itself, so changes made here show up wherever that list is held. A
 * field changed on an entity reaches the table only through update.
 */
package com.zenviria.ligg.download.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenviria.ligg.download.model.DownloadEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * The finished downloads. getEntities returns the same list on every call, loaded once, so the
 * checked flags and the adapter positions stay with it; save, update and delete change the row and
 * the list together.
 */
public class DownloadDatabase extends SQLiteOpenHelper {

    private static final String TABLE = "downloads";
    private static DownloadDatabase instance;

    private List<DownloadEntity> entities;

    public static synchronized DownloadDatabase getInstance(Context context) {
        // The application context is used, so the shared helper never keeps an activity alive.
        if (instance == null) {
            instance = new DownloadDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private DownloadDatabase(Context context) {
        // Schema version 1; onUpgrade has nothing to migrate.
        super(context, "downloads.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column order matters: getEntities reads the columns by index 0 to 5 in exactly this
        // order. The UNIQUE id lets save replace a row that has the same id.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER UNIQUE, url TEXT, path TEXT, name TEXT,"
                + " size TEXT, page_url TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized List<DownloadEntity> getEntities() {
        if (entities == null) {
            entities = new ArrayList<>();
            // Rowid order is insertion order. A row replaced by save gets a new rowid at the end,
            // which matches save moving the entity to the end of the list.
            try (Cursor c = getReadableDatabase().query(TABLE, null, null, null, null, null, "rowid")) {
                while (c.moveToNext()) {
                    entities.add(new DownloadEntity(c.getInt(0), c.getString(1), c.getString(2),
                            c.getString(3), c.getString(4), c.getString(5)));
                }
            }
        }
        return entities;
    }

    /**
     * A download saved again under the same id replaces the earlier row.
     */
    public synchronized void save(DownloadEntity entity) {
        // For example, saving id 5 when id 5 already exists deletes the old row and inserts the
        // new one.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values(entity), SQLiteDatabase.CONFLICT_REPLACE);
        // If the list was not loaded yet, loading it here already includes the row just written.
        // The loop below removes that copy before the add, so each id appears in the list only
        // once.
        List<DownloadEntity> list = getEntities();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId() == entity.getId()) {
                list.remove(i);
                break;
            }
        }
        list.add(entity);
    }

    public synchronized void update(DownloadEntity entity) {
        // Only the row changes here; the list is not touched.
        getWritableDatabase().update(TABLE, values(entity), "id = ?", new String[]{String.valueOf(entity.getId())});
    }

    public synchronized void delete(DownloadEntity entity) {
        getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(entity.getId())});
        // List.remove finds the entity by equals, not by its id.
        getEntities().remove(entity);
    }

    private static ContentValues values(DownloadEntity entity) {
        ContentValues values = new ContentValues();
        values.put("id", entity.getId());
        values.put("url", entity.getUrl());
        values.put("path", entity.getPath());
        values.put("name", entity.getName());
        values.put("size", entity.getSize());
        values.put("page_url", entity.getPageUrl());
        return values;
    }
}
