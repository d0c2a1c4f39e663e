package ir.cybero.Tracker.utility;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ir.cybero.Tracker.Configs;

public class DataBase {
    public static void Create_DB() {
        SQLiteDatabase db = Configs.DB;
        db.execSQL(" CREATE TABLE IF NOT EXISTS  parameters  ( id  int(20) NOT NULL,    val  varchar(2048) NOT NULL,    def  varchar(255)) ");
        db.execSQL(" CREATE TABLE IF NOT EXISTS  sms  ( sms_id  int(20) NOT NULL,    t  int(20) NOT NULL,    message  varchar(512),    send  varchar(50) ) ");
        db.execSQL(" CREATE TABLE IF NOT EXISTS  data  ( id  INTEGER PRIMARY KEY AUTOINCREMENT,    date_save  int(20) NOT NULL,    message  varchar(4096) ) ");
        db.execSQL(" CREATE TABLE IF NOT EXISTS  logs  ( id  INTEGER PRIMARY KEY AUTOINCREMENT,    txt  varchar(4096),    time  varchar(4096) ) ");
    }

    public static void Init() {
        try {
            Cursor c = run_sql_raw("select * from parameters");
            if (c.getCount() == 0) {
                Configs.set(10000, "300");
                Configs.set(1, "1");
                Configs.set(10005, "15");
                Configs.set(10050, "30");
                Configs.set(10051, "100");
                Configs.set(10052, "20");
                Configs.set(10053, "20");
                Configs.set(10055, "15");
                Configs.set(50160, "0");
                Configs.set(50130, "1");
                Configs.set(50120, "1");
                Configs.set(50070, "1");
                Configs.set(50030, "1");
                Configs.set(11500, "1");
            }
            if (!c.isClosed()) {
                c.close();
            }
            Configs.set(2004, "tracking-server.example");
            Configs.set(2005, "11422");
            Configs.UpdateParams();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void clear() {
        Configs.DB.execSQL("delete from sms ");
        Configs.DB.execSQL("delete from data ");
        Configs.DB.execSQL("delete from parameters ");
    }

    public static void clearLog() {
        Configs.DB.execSQL("delete from logs ");
    }

    public static Cursor read_table(String tb, String where) {
        try {
            String sql = "select * from " + tb;
            if (where.isEmpty() == false) {
                sql += " where " + where;
            }
            return Configs.DB.rawQuery(sql, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Cursor read_tableTop(String tb, String where, int top) {
        try {
            String sql = "select * from " + tb;
            if (where.isEmpty() == false) {
                sql += " where " + where;
            }
            sql += " limit " + top;
            return Configs.DB.rawQuery(sql, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void run_sql(String s) {
        try {
            SQLiteDatabase db = Configs.DB;
            if (db != null) {
                db.execSQL(s);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Cursor run_sql_raw(String s) {
        try {
            SQLiteDatabase db = Configs.DB;
            if (db != null) {
                return db.rawQuery(s, null);
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
