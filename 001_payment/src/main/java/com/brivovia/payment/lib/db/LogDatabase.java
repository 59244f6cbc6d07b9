package com.brivovia.payment.lib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brivovia.payment.lib.model.LogRecord;

import java.util.ArrayList;

/**
 * The local log store that LogUploader empties. Each row of t_Log holds one line (content,
 * stored NativeApi-encoded then URL-encoded by Logs) and a status:
 * STATUS_NEW (0, not sent), STATUS_SENT (1) or STATUS_SENDING (2, handed out by queryLogs and not
 * yet settled by updateStatus). Kept in its own database file, apart from the order tables.
 */
public class LogDatabase {

    public static final int STATUS_NEW = 0;
    public static final int STATUS_SENT = 1;
    public static final int STATUS_SENDING = 2;

    static final String DB_NAME = "payment_log.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "t_Log";

    /**
     * All the static methods share this one helper, and each of them is synchronized on the class.
     */
    private static LogDbHelper helper;

    /** Forgets any helper opened earlier, so the next init or access opens the store afresh. */
    public static synchronized void prepare() {
        // Closing releases the old connection. The next open then builds a new helper on whatever
        // context it is given.
        if (helper != null) {
            helper.close();
            helper = null;
        }
    }

    /**
     * Opens the store on the context and settles what a previous run left: lines that were being
     * sent become unsent again, and sent lines are removed.
     */
    public static synchronized void init(Context context) {
        SQLiteDatabase db = open(context);
        ContentValues values = new ContentValues();
        values.put("status", STATUS_NEW);
        // Lines left SENDING by an earlier run never got their outcome, so they are queued again.
        // SENT lines are no longer needed.
        db.update(TABLE, values, "status = ?", new String[] { String.valueOf(STATUS_SENDING) });
        db.delete(TABLE, "status = ?", new String[] { String.valueOf(STATUS_SENT) });
    }

    /** Stores one line (already encoded) as unsent. */
    public static synchronized void insert(Context context, String content) {
        SQLiteDatabase db = open(context);
        ContentValues values = new ContentValues();
        values.put("content", content);
        values.put("status", STATUS_NEW);
        // createTime is stored, but the queries order by id, which follows insertion.
        values.put("createTime", System.currentTimeMillis());
        db.insert(TABLE, null, values);
    }

    /**
     * Returns the oldest unsent lines, at most count of them, and marks them as being sent so a
     * poll that runs while they are uploading does not hand them out again.
     */
    public static synchronized ArrayList<LogRecord> queryLogs(Context context, int count) {
        ArrayList<LogRecord> list = new ArrayList<LogRecord>();
        SQLiteDatabase db = open(context);
        // Oldest lines come first by id, and a count of 0 returns nothing.
        Cursor c = db.rawQuery("select id,content from " + TABLE
                + " where status = ? order by id limit ?",
                new String[] { String.valueOf(STATUS_NEW), String.valueOf(count) });
        try {
            while (c.moveToNext()) {
                list.add(new LogRecord(c.getInt(0), c.getString(1)));
            }
        } finally {
            c.close();
        }
        if (!list.isEmpty()) {
            // They are marked under the same class lock as the select, so two polls never get the
            // same lines.
            setStatus(db, list, STATUS_SENDING);
        }
        return list;
    }

    /** Sets the status of every given line: STATUS_SENT after a post, STATUS_NEW to retry. */
    public static synchronized void updateStatus(Context context, ArrayList<LogRecord> logs, int status) {
        // Nothing is done for a null or empty list, and no database is opened.
        if (logs == null || logs.isEmpty()) {
            return;
        }
        setStatus(open(context), logs, status);
    }

    private static void setStatus(SQLiteDatabase db, ArrayList<LogRecord> logs, int status) {
        // One transaction means either every line changes status or none does.
        db.beginTransaction();
        try {
            for (LogRecord log : logs) {
                db.execSQL("update " + TABLE + " set status = ? where id = ?",
                        new Object[] { status, log.id });
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static SQLiteDatabase open(Context context) {
        if (helper == null) {
            // The application context keeps the long-lived helper from holding an activity. The
            // given context is used only when it has none.
            Context app = context.getApplicationContext();
            helper = new LogDbHelper(app != null ? app : context);
        }
        return helper.getWritableDatabase();
    }

    private static class LogDbHelper extends SQLiteOpenHelper {

        LogDbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table if not exists " + TABLE + " ("
                    + "id integer primary key autoincrement,"
                    + "content text,"
                    + "status integer default 0,"
                    + "createTime integer)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only version 1 exists so far.
        }
    }
}
