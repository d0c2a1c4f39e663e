/*
 * Turns the current location and device readings into hex-string records and wraps a list of such
 * records into one framed, CRC-checked hex string. IsSaved gathers the latest fix from
 * Data.LastData, works out speed, ignition state and distance from the last stored point, and may
 * substitute that point. CreatePacket then encodes the result, adding only the optional IO values
 * whose Configs parameter is "1". It hands the record to Data.SaveData instead of sending it, and
 * updates the odometer. IsSaved also updates the shared Data.LastDataSend and Data.LastAng.
 */
package ir.cybero.Tracker;

import android.location.Location;

import ir.cybero.Tracker.Models.DataModel;
import ir.cybero.Tracker.utility.utility;

import java.util.ArrayList;

import static ir.cybero.Tracker.Configs.Param1;
import static ir.cybero.Tracker.Configs.Param11500;
import static ir.cybero.Tracker.Configs.Param50030;
import static ir.cybero.Tracker.Configs.Param50070;
import static ir.cybero.Tracker.Configs.Param50120;
import static ir.cybero.Tracker.Configs.Param50130;
import static ir.cybero.Tracker.Configs.UpdateOdo;
import static ir.cybero.Tracker.Configs.addLog;
import static ir.cybero.Tracker.Data.LastAng;
import static ir.cybero.Tracker.Data.LastData;
import static ir.cybero.Tracker.Data.LastDataSend;
import static ir.cybero.Tracker.Data.SaveData;
import static ir.cybero.Tracker.utility.utility.CRC16;
import static ir.cybero.Tracker.utility.utility.GetBatteryPercent;
import static ir.cybero.Tracker.utility.utility.GetBatteryPlug;
import static ir.cybero.Tracker.utility.utility.GetBatteryVoltage;
import static ir.cybero.Tracker.utility.utility.GetGSM;
import static ir.cybero.Tracker.utility.utility.GetHdop;
import static ir.cybero.Tracker.utility.utility.Hex;
import static ir.cybero.Tracker.utility.utility.Pack;

public class Protocol {

    /**
     * The length field counts bytes, which are hex characters divided by 2, over "08", the count,
     * all records and the count again; the CRC covers the same span. For example, one record of
     * 100 hex chars with count "01" gives st = 2+2+100 = 104, and (104+2)/2 = 53 bytes.
     */
    public static String Init(ArrayList<String> datas) {
        String preamble = Pack("", 8);

        String last = Pack(Hex(datas.size()), 2);

        int st = 2 + last.length();
        StringBuilder alldata = new StringBuilder();

        for (int i = 0; i < datas.size(); i++) {
            alldata.append(datas.get(i));
        }

        st = st + alldata.toString().length();


        String crc = CRC16("08" + last + alldata.toString() + last);

        return preamble + Pack(Hex((st + last.length()) / 2), 8) + "08" + last + alldata + last + crc;

    }

    /**
     * IO entries are hex strings made of an id plus a value, grouped by value width: io_1 holds
     * one-byte values, io_2 two-byte, io_4 four-byte and io_8 eight-byte. io_8 is never filled
     * here, so its count is written as zero.
     */
    private static void CreatePacket(DataModel dm) {

        ArrayList<String> io_1 = new ArrayList<>();
        ArrayList<String> io_2 = new ArrayList<>();
        ArrayList<String> io_4 = new ArrayList<>();
        ArrayList<String> io_8 = new ArrayList<>();

        int bat = GetBatteryPercent();
        int bat_v = GetBatteryVoltage();
        int plug = GetBatteryPlug();
        // The GSM reading is scaled from 0..31 to 0..5; for example, 20 gives round(20/31*5) =
        // round(3.23) = 3.
        int gsmq = Math.round(GetGSM() / 31f * 5);
        int hdop = GetHdop(dm.HDOP);

        String HDoP;

        // A latitude of 0 means no fix, so HDOP is sent as zero.
        if (dm.Lat == 0) {
            HDoP = "0000";
        } else {
            HDoP = Pack(Hex(hdop), 4);
        }

        io_1.add((dm.IGN == 1 ? "ef01" : "ef00"));
        io_1.add("50" + Pack(Hex(dm.DataMode), 2));

        if (Param50130.equals("1")) io_1.add("71" + Pack(Hex(bat), 2));
        if (Param50030.equals("1")) io_1.add("15" + Pack(Hex(gsmq), 2));

        if (Param50120.equals("1")) io_2.add("43" + Pack(Hex(bat_v), 4));
        if (Param50070.equals("1")) io_2.add("b6" + HDoP);

        // "fc0" plus plug makes a four-character entry only while plug is a single digit.
        if (Param11500.equals("1")) io_1.add("fc0" + plug);

        String assName = "45";
        String assVersion = "00";
        io_1.add(assName + assVersion);

        io_4.add("c7" + Pack((Hex(dm.ODO)) + "", 8));

        // Coordinates are scaled by 10^7 to whole numbers; for example, 35.7 becomes 357000000
        // before hex encoding into 8 characters.
        long lng_int = Math.round(dm.Lng * 10000000);
        long lat_int = Math.round(dm.Lat * 10000000);

        String time = Pack(Hex(dm.GPSTime) + "", 16);
        String lng = Pack(Hex(lng_int), 8);
        String lat = Pack(Hex(lat_int), 8);
        String alt = Pack(Hex(Math.round(dm.Alt)) + "", 4);
        String ang = Pack(Hex(Math.round(dm.Ang)) + "", 4);
        String speed = Pack(Hex(Math.round(dm.Speed)) + "", 4);


        int datasize = io_1.size() + io_2.size() + io_4.size() + io_8.size();


        // The record order is 16-char time, "01", longitude, latitude, altitude, angle, "0e",
        // speed, "00", and the total IO count. Each width group then follows as its count plus its
        // entries, in the order 1, 2, 4, 8.
        StringBuilder datas = new StringBuilder(time + "01" + lng + lat + alt + ang + "0e" + speed + "00" + Pack(Hex(datasize), 2));//eventid_size

        datas.append(Pack(Hex(io_1.size()), 2));

        for (int i = 0; i < io_1.size(); i++) {
            datas.append(io_1.get(i));
        }

        datas.append(Pack(Hex(io_2.size()), 2));

        for (int i = 0; i < io_2.size(); i++) {
            datas.append(io_2.get(i));
        }

        datas.append(Pack(Hex(io_4.size()), 2));

        for (int i = 0; i < io_4.size(); i++) {
            datas.append(io_4.get(i));
        }

        datas.append(Pack(Hex(io_8.size()), 2));

        for (int i = 0; i < io_8.size(); i++) {
            datas.append(io_8.get(i));
        }

        String data = datas.toString();

        // The record is stored together with its time instead of being sent from here.
        UpdateOdo(dm.ODO);
        SaveData(data, dm.GPSTime);

    }

    /**
     * dataMode is not used to build the fix; it is only logged and copied into the record's
     * DataMode.
     */
    public static void IsSaved(int dataMode) {
        addLog("Save Packet with dataMode:" + dataMode);
        Location data = LastData;
        int speed = 0;
        if (data != null)
            speed = (int) (data.getSpeed() * 3.6f);

        // Ignition counts as on only above 1 km/h, and lower speeds are recorded as 0.
        int ign = speed > 1 ? 1 : 0;
        speed = ign == 0 ? 0 : speed;

        DataModel dm = new DataModel();

        if (data != null) {
            dm.Alt = data.getAltitude();
            dm.Speed = speed;
            dm.IGN = ign;
            dm.GPSTime = data.getTime();
            dm.GPSTime = System.currentTimeMillis();
            dm.Ang = data.getBearing();
            dm.Lat = data.getLatitude();
            dm.Lng = data.getLongitude();
            dm.HDOP = data.getAccuracy();
        } else {
            dm.Alt = 0;
            dm.Speed = speed;
            dm.IGN = ign;
            dm.GPSTime = System.currentTimeMillis();
            dm.Ang = 0;
            dm.Lat = 0;
            dm.Lng = 0;
            dm.HDOP = 0;
        }

        DataModel last = LastDataSend;
        // Distance is measured only when both the last sent point and the new one have a latitude;
        // otherwise ODO is 0.
        float od = (last.Lat != 0 && dm.Lat != 0) ? utility.getodo(last.Lat, last.Lng, dm.Lat, dm.Lng) : 0;
        dm.ODO = Math.round(od);

        // With no fix, the last sent point is reused with the current time. dm now refers to the
        // same object as LastDataSend, so these writes change that object in place.
        if (dm.Lat == 0) {
            dm = last;
            dm.GPSTime = System.currentTimeMillis();
            dm.Speed = 0;
            dm.ODO = 0;
        }

        // In car mode, while ignition stays off across two fixes, the last sent point is repeated
        // with current time, zero distance and zero speed instead of the new position.
        if (Param1.equals("1")) {
            if (last.Lat != 0 && dm.Lat != 0) {
                if (last.IGN == ign && ign != 1) {
                    if (last.IGN == ign) {//ignition stayed off: repeat the last sent point
                        last.GPSTime = System.currentTimeMillis();
                        last.ODO = 0;
                        last.Speed = 0;

                        dm = last;
                    }
                }
            }
        }

        LastAng = dm.Ang;
        LastDataSend = dm;

        // DataMode is set after the assignment to LastDataSend, but it still lands on it, because
        // both names refer to the same object.
        dm.DataMode = dataMode;

        CreatePacket(dm);

    }

}
