/*
 * Opens the local SQLite file my.db and keeps its three tables, Ticket, Station and Person, at
 * schema version 4. A fresh install gets every column from onCreate. An older file is brought
 * forward by onUpgrade, which adds only the columns its starting version lacked, inside one
 * transaction. Any column added later must go into onCreate and into every upgrade case, or fresh
 * and upgraded databases will differ.
 */
package com.pelledor.lib.ticketpos;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper  extends SQLiteOpenHelper {


    private static final String Person_TableName = "Person";

    // 路線資料
    private static final String Ticket_TableName = "Ticket";

    private static final String Station_TableName = "Station";
    // 資料庫名字
    private static final String DB_NAME = "my.db";

    //資料庫版本
    private static final int DB_VERSION = 4;



    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override

    public void onCreate(SQLiteDatabase db) {

        // IF NOT EXISTS lets this run again on a file that already has these tables without
        // failing, but on an existing table it adds none of the later columns.
        String sql = "CREATE TABLE IF NOT EXISTS " + Ticket_TableName + "( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "route_id VARCHAR(7)," +
                "route_name TEXT," +
                "sta1_id VARCHAR(7)," +
                "origin  TEXT," +
                "origin_seq VARCHAR(3)," +
                "sta2_id VARCHAR(7)," +
                "destination TEXT," +
                "destination_seq VARCHAR(3)," +
                "ticket_type VARCHAR(1)," +
                "ticket_name TEXT," +
                "price VARCHAR(5)," +
                "update_time datetime," +
                "matrix_route_id VARCHAR(7)," +
                "remark TEXT);";

        db.execSQL(sql);


        sql = "CREATE TABLE IF NOT EXISTS " + Station_TableName + "( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "stationid VARCHAR(7)," +
                "full_name TEXT," +
                "nick_name TEXT," +
                "valid VARCHAR(1)," +
                "sale_ticket VARCHAR(1)" +
                ");";

        db.execSQL(sql);

        sql = "CREATE TABLE IF NOT EXISTS " + Person_TableName + "( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "empid VARCHAR(10)," +
                "name TEXT," +
                "password VARCHAR(32)" +
                ");";

        db.execSQL(sql);

    }

    @Override

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            db.beginTransaction();
            boolean update = false;
            // Cases do not fall through, so each one lists every column added after that version.
            // For example, a version 2 file gets Station.sale_ticket plus Ticket.matrix_route_id
            // and remark, and a version 1 file also gets Station.valid.
            switch (oldVersion) {
                case 1:
                    db.execSQL("ALTER TABLE " + Station_TableName + " " + "ADD COLUMN valid VARCHAR(1)");
                    db.execSQL("ALTER TABLE " + Station_TableName + " " + "ADD COLUMN sale_ticket VARCHAR(1) ");

                    db.execSQL("ALTER TABLE " + Ticket_TableName + " " + "ADD COLUMN matrix_route_id VARCHAR(7) ");
                    db.execSQL("ALTER TABLE " + Ticket_TableName + " " + "ADD COLUMN remark TEXT ");
                    update = true;
                    break;
                case 2:
                    db.execSQL("ALTER TABLE " + Station_TableName + " " + "ADD COLUMN sale_ticket VARCHAR(1) ");

                    db.execSQL("ALTER TABLE " + Ticket_TableName + " " + "ADD COLUMN matrix_route_id VARCHAR(7) ");
                    db.execSQL("ALTER TABLE " + Ticket_TableName + " " + "ADD COLUMN remark TEXT ");
                    update = true;
                    break;
                case 3:
                    db.execSQL("ALTER TABLE " + Ticket_TableName + " " + "ADD COLUMN matrix_route_id VARCHAR(7) ");
                    db.execSQL("ALTER TABLE " + Ticket_TableName + " " + "ADD COLUMN remark TEXT ");
                    update = true;
                    break;
                default:
                    break;
            }
            // Only a matched case commits; for an unlisted oldVersion nothing ran, and
            // endTransaction without success just ends the empty transaction.
            if (update) db.setTransactionSuccessful();
            db.endTransaction();
        }else{
            onCreate(db);
        }
    }
}
