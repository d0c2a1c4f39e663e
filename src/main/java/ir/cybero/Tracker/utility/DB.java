package ir.cybero.Tracker.utility;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DB extends SQLiteOpenHelper {
    public DB(Context context) {
        super(context, "config.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(" CREATE TABLE IF NOT EXISTS  parameters  ( id  int(20) NOT NULL,    val  varchar(255) NOT NULL,    def  varchar(255)) ");
        db.execSQL(" CREATE TABLE IF NOT EXISTS  sms  ( sms_id  int(20) NOT NULL,    t  int(20) NOT NULL,    message  varchar(512),    send  varchar(50) ) ");
        db.execSQL(" CREATE TABLE IF NOT EXISTS  data  ( id  INTEGER PRIMARY KEY AUTOINCREMENT,    date_save  int(20) NOT NULL,    message  varchar(4096) ) ");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
