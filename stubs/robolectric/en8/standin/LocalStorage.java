/*
 * Stand-in for the native en8 runtime's localStorage: the Web Storage calls that the JS makes,
 * kept in a SQLite database file through Android's own SQLite API.
 */
package en8.standin;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

public class LocalStorage {
    /** The key that holds the sync queue (a JSON text with `length`) and the prefix of its items' keys. */
    static final String SYNC_QUEUE = "sync_queue";
    static final String SYNC_QUEUE_ITEM = "sync_queue:";

    private final SQLiteDatabase db;

    LocalStorage(String path) {
        db = SQLiteDatabase.openOrCreateDatabase(path, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS localstorage (key TEXT PRIMARY KEY, value TEXT NOT NULL)");
    }

    void close() {
        db.close();
    }

    public String getItem(String key) {
        return first(db, "SELECT value FROM localstorage WHERE key = ?", key);
    }

    public void setItem(String key, String value) {
        db.execSQL("INSERT OR REPLACE INTO localstorage (key, value) VALUES (?, ?)", new Object[]{key, value});
    }

    public void removeItem(String key) {
        db.execSQL("DELETE FROM localstorage WHERE key = ?", new Object[]{key});
    }

    public void clear() {
        db.execSQL("DELETE FROM localstorage");
    }

    public String key(int index) {
        return first(db, "SELECT key FROM localstorage ORDER BY rowid LIMIT 1 OFFSET ?", String.valueOf(index));
    }

    public int length() {
        return Integer.parseInt(first(db, "SELECT count(*) FROM localstorage"));
    }

    private static String first(SQLiteDatabase db, String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** What DiskCleanup reads: the sync queue's JSON text, or its items by id; null where none is stored. */
    static String syncQueue(String path) {
        if (!new java.io.File(path).exists()) return null;
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY)) {
            return first(db, "SELECT value FROM localstorage WHERE key = ?", SYNC_QUEUE);
        } catch (android.database.SQLException e) {
            return null;
        }
    }

    static HashMap<String, String> syncQueueItems(String path) {
        if (!new java.io.File(path).exists()) return null;
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT key, value FROM localstorage WHERE substr(key, 1, ?) = ?",
                     new String[]{String.valueOf(SYNC_QUEUE_ITEM.length()), SYNC_QUEUE_ITEM})) {
            HashMap<String, String> items = new HashMap<>();
            while (c.moveToNext()) items.put(c.getString(0).substring(SYNC_QUEUE_ITEM.length()), c.getString(1));
            return items;
        } catch (android.database.SQLException e) {
            return null;
        }
    }
}
