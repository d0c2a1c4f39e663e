package ir.cybero.Tracker.utility;

import android.database.sqlite.SQLiteDatabase;

import ir.cybero.Tracker.Configs;

public class DBManager {

    private DB dbHelper;


    private SQLiteDatabase database;

    public void close() {
        dbHelper.close();
    }

    public DBManager open() {
        dbHelper = new DB(Configs.context);
        database = dbHelper.getWritableDatabase();
        return this;
    }
}
