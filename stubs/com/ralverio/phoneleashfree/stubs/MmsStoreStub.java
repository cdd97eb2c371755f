/*
 * Stand-in for the phone's SMS/MMS store (content://mms and content://mms-sms), which Robolectric
 * lacks, for tests: an in-memory SQLite database. It answers the thread id that the MMS send
 * library asks content://mms-sms/threadID for, keeps the messages, addresses and parts inserted
 * under content://mms (part data in files) and answers queries on them.
 * Register one instance per authority: Robolectric.setupContentProvider(MmsStoreStub.class, "mms")
 * and the same for "mms-sms".
 */
package com.ralverio.phoneleashfree.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class MmsStoreStub extends ContentProvider {
    private static final List<String> BOXES = Arrays.asList("all", "inbox", "sent", "drafts", "outbox");
    private SQLiteDatabase db;
    private final Set<String> columns = new HashSet<>();

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_box INTEGER, m_type INTEGER, date INTEGER)");
        db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, address TEXT, type INTEGER)");
        db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, ct TEXT, text TEXT, cl TEXT)");
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, recipients TEXT UNIQUE)");
        return true;
    }

    /**
     * The table a content://mms URI names, and the column and value that pick its rows (null for
     * all of them), as {table, column, value}; null for a URI this store does not keep.
     */
    private static String[] route(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.isEmpty() || BOXES.contains(path.get(0))) return new String[] {"pdu", null, null};
        if (path.get(0).equals("part")) {
            return path.size() == 1 ? new String[] {"part", null, null} : new String[] {"part", "_id", path.get(1)};
        }
        if (!path.get(0).matches("\\d+")) return null;
        if (path.size() == 1) return new String[] {"pdu", "_id", path.get(0)};
        if (path.get(1).equals("addr")) return new String[] {"addr", "msg_id", path.get(0)};
        return path.get(1).equals("part") ? new String[] {"part", "mid", path.get(0)} : null;
    }

    private static String where(String[] route, String selection) {
        if (route[1] == null) return selection;
        return route[1] + " = ?" + (selection == null ? "" : " AND (" + selection + ")");
    }

    private static String[] whereArgs(String[] route, String[] args) {
        if (route[1] == null) return args;
        String[] all = new String[1 + (args == null ? 0 : args.length)];
        all[0] = route[2];
        if (args != null) System.arraycopy(args, 0, all, 1, args.length);
        return all;
    }

    /** Adds the columns a message brings that the table does not have yet. */
    private void addColumns(String table, Iterable<String> columns) {
        for (String column : columns) {
            if (this.columns.add(table + "." + column.toLowerCase())) {
                try {
                    db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column);
                } catch (SQLiteException declaredAtCreate) {
                    // the column is one of those that onCreate made
                }
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if ("mms-sms".equals(uri.getAuthority())) {
            String recipients = String.join(" ", new TreeSet<>(uri.getQueryParameters("recipient")));
            db.execSQL("INSERT OR IGNORE INTO threads (recipients) VALUES (?)", new Object[] {recipients});
            return db.rawQuery("SELECT _id FROM threads WHERE recipients = ?", new String[] {recipients});
        }
        String[] route = route(uri);
        if (route == null) return null;
        if (projection != null) addColumns(route[0], Arrays.asList(projection));
        return db.query(route[0], projection, where(route, selection), whereArgs(route, args), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] route = route(uri);
        if (route == null) return null;
        ContentValues row = new ContentValues(values);
        if (route[1] != null) row.put(route[1], route[2]);
        List<String> path = uri.getPathSegments();
        if (route[0].equals("pdu") && !path.isEmpty() && !row.containsKey("msg_box")) row.put("msg_box", BOXES.indexOf(path.get(0)));
        addColumns(route[0], row.keySet());
        long id = db.insert(route[0], null, row);
        return Uri.parse("content://mms/" + (route[0].equals("pdu") ? "" : route[0] + "/") + id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        String[] route = route(uri);
        if (route == null) return 0;
        addColumns(route[0], values.keySet());
        return db.update(route[0], values, where(route, selection), whereArgs(route, args));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String[] route = route(uri);
        return route == null ? 0 : db.delete(route[0], where(route, selection), whereArgs(route, args));
    }

    /** The data of part N (content://mms/part/N), kept in a file. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(getContext().getCacheDir(), "mms_part_" + uri.getLastPathSegment());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
