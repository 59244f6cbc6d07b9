package com.brivovia.payment.lib.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brivovia.payment.lib.global.GlobalConfig;

/**
 * Owns the SDK's local order database. Index 0 is the only database: it holds t_GoogleOrder
 * (GoogleOrderDao) and t_HistoryOrder (HistoryOrderDao). It is opened on first use through an
 * SQLiteOpenHelper on GlobalConfig.appContext and stays open for the life of the process.
 */
public class DatabaseManager {

    /** Index of the order database, the one every DAO asks for. */
    public static final int ORDER_DB = 0;

    static final String DB_NAME = "payment_order.db";
    private static final int DB_VERSION = 1;

    private static DatabaseManager instance;

    private OrderDbHelper helper;

    private DatabaseManager() {
    }

    /**
     * This is synchronized so two threads cannot create two managers.
     */
    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            instance = new DatabaseManager();
        }
        return instance;
    }

    /**
     * Returns the writable database for the index (only ORDER_DB exists).
     *
     * @throws IllegalArgumentException for an unknown index
     * @throws IllegalStateException    while GlobalConfig.appContext is not set yet
     */
    public synchronized SQLiteDatabase getDatabase(int index) {
        // Any other index fails at once instead of quietly opening the order database.
        if (index != ORDER_DB) {
            throw new IllegalArgumentException("No database with index " + index);
        }
        if (helper == null) {
            Context context = GlobalConfig.appContext;
            // Calls made before appContext is set fail here. Because helper stays null, a later
            // call tries again once it is set.
            if (context == null) {
                throw new IllegalStateException("GlobalConfig.appContext is not set");
            }
            helper = new OrderDbHelper(context);
        }
        // The first call may create the file and both tables, through onCreate.
        return helper.getWritableDatabase();
    }

    /** Creates the two order tables with the columns the DAOs read and write. */
    private static class OrderDbHelper extends SQLiteOpenHelper {

        OrderDbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        /**
         * This runs only when the file does not exist yet. Changing the columns needs a new
         * DB_VERSION and code in onUpgrade.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Text columns hold NativeApi-encoded, URL-encoded values (see GoogleOrderDao).
            db.execSQL("create table if not exists t_GoogleOrder ("
                    + "googleOrderId integer primary key autoincrement,"
                    + "tradeId text,"
                    + "gw_order_id text,"
                    + "gw_result text,"
                    + "extInfo text,"
                    + "queryResp text,"
                    + "isOrderCreate integer default 0,"
                    + "isServerSync integer default 0,"
                    + "isCPNotify integer default 0,"
                    + "isQuery integer default 0)");
            // order_time is the server's yyyyMMddHHmmss text; CPResp a NotifyStatus name.
            db.execSQL("create table if not exists t_HistoryOrder ("
                    + "historyOrderId integer primary key autoincrement,"
                    + "tradeId text,"
                    + "ext_info text,"
                    + "order_time text,"
                    + "queryResult text,"
                    + "isThirtyMinsOrder integer default 0,"
                    + "isQuery integer default 0,"
                    + "isServerSync integer default 0,"
                    + "isCPNotify integer default 0,"
                    + "CPResp text)");
        }

        /**
         * With this empty, a raised DB_VERSION keeps the old tables unchanged.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only version 1 exists so far.
        }
    }
}
