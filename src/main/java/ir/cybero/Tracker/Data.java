/*
 * Queues location messages in the data table and sends them in batches that the server must
 * acknowledge. SaveData inserts a message. SendData works only when no batch is outstanding: it
 * asks read_tableTop for 32 rows by descending date_save, records their ids in LastDataSendID and
 * packs the texts with Protocol.Init. ReciveData matches the reply: a packed count equal to the
 * batch size deletes those rows, while "00000000" only drops the ids, so the same rows are sent
 * again.
 */
package ir.cybero.Tracker;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.location.Location;

import ir.cybero.Tracker.Models.DataModel;
import ir.cybero.Tracker.utility.DataBase;
import ir.cybero.Tracker.utility.utility;

import java.util.ArrayList;

@SuppressLint("UnknownNullness")
public class Data {
    public static DataModel LastDataSend;
    public static Location LastData;
    public static ArrayList<Long> LastDataSendID = new ArrayList<>();

    public static float LastAng = 0;

    private static void EraseData(ArrayList<Long> IDS) {
        for (int i = 0; i < IDS.size(); i++) {
            DataBase.run_sql("delete from data where id=" + IDS.get(i));
        }
    }

    public static void LoadLastData() {
        LastDataSend = new DataModel();
    }

    public static void ReciveData(String OK) {
        // Any other reply leaves the ids in place, so SendData keeps returning "" until a matching
        // reply arrives.
        if (OK.equalsIgnoreCase(utility.Pack(utility.Hex(LastDataSendID.size()), 8))) {
            EraseData(LastDataSendID);
            LastDataSendID.clear();
        } else if (OK.equals("00000000")) {
            LastDataSendID.clear();
        }
    }

    public static void SaveData(String LastData_Message, long date_save) {
        DataBase.run_sql("insert into data ( date_save , message) values ( " + date_save + " , '" + String.valueOf(LastData_Message).replace("'", "''") + "')");
    }

    public static String SendData() {
        if (LastDataSendID.size() != 0)
            return "";
        ArrayList<String> msgs = new ArrayList<>();
        Cursor cr = null;
        try {
            cr = DataBase.read_tableTop("data", "1=1 order by date_save desc", 32);
            if (cr != null && cr.getCount() > 0) {
                while (cr.moveToNext()) {
                    long id = Long.parseLong(cr.getInt(cr.getColumnIndex("id")) + "");
                    LastDataSendID.add(id);
                    msgs.add(cr.getString(cr.getColumnIndex("message")));
                }
            } else {
                LastDataSendID.clear();
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        if (msgs.size() <= 0)
            return "";
        return Protocol.Init(msgs);
    }
}
