/*
 * Decides, on a background loop, when to call Protocol.IsSaved(0), using the latest fix in
 * Data.LastData and intervals read from Configs on every pass. Parameter changes therefore take
 * effect without a restart. LastSave is local and starts at 0, so the first eligible pass saves at
 * once.
 */
package ir.cybero.Tracker.Runnables;

import android.os.SystemClock;

import ir.cybero.Tracker.Configs;
import ir.cybero.Tracker.Data;
import ir.cybero.Tracker.Protocol;

public class SaveRunnable implements Runnable {
    @Override
    public void run() {

        long LastSave = 0;
        while (Configs.IsOnline) {

            try {
                long timeNow = System.currentTimeMillis();
                // Param10050 and Param10000 are given in seconds and converted to ms, so "30"
                // becomes 30000 ms. timeNow is taken before the sleep, so each check uses the time
                // at the top of the pass.
                long OnTime = Long.parseLong(Configs.Param1);
                long MoveTime = Long.parseLong(Configs.Param10050) * 1000;
                long StopTime = Long.parseLong(Configs.Param10000) * 1000;
                if (OnTime == 1) {
                    SystemClock.sleep(1000);
                } else {
                    SystemClock.sleep(10000);
                }
                // When Configs.get(1) is not "1", the only save made is one every MoveTime.
                if (!Configs.get(1).equals("1")) {
                    if ((LastSave + MoveTime) - (timeNow) <= 0) {
                        Protocol.IsSaved(0);
                        LastSave = System.currentTimeMillis();
                    }
                    continue;
                }

                int kmph = 0;

                if (Data.LastData != null) {
                    // Speed is in m/s, and multiplying by 3.6 gives km/h truncated to an int: 0.5
                    // m/s gives 1 (stopped), while 0.6 m/s gives 2 (moving).
                    kmph = (int) (Data.LastData.getSpeed() * 3.6);
                }
                boolean move = kmph > 1;
                int ign = move ? 1 : 0;

                // Checks run in order; the first one that matches saves a record
                if (move && (LastSave + MoveTime) - (timeNow) <= 0) {

                    // A fix older than the interval is kept, but its position and motion values
                    // are zeroed before the save.
                    if (Data.LastData.getTime() + MoveTime < timeNow) {
                        Data.LastData.setLongitude(0);
                        Data.LastData.setLatitude(0);
                        Data.LastData.setAltitude(0);
                        Data.LastData.setSpeed(0);
                        Data.LastData.setBearing(0);
                    }

                    Protocol.IsSaved(0);
                } else if (!move && (LastSave + StopTime) - (timeNow) <= 0) {

                    if (Data.LastData != null && Data.LastData.getTime() + StopTime < timeNow) {
                        Data.LastData.setLongitude(0);
                        Data.LastData.setLatitude(0);
                        Data.LastData.setAltitude(0);
                        Data.LastData.setSpeed(0);
                        Data.LastData.setBearing(0);
                    }

                    Protocol.IsSaved(0);
                } else if (Data.LastData != null && Data.LastDataSend.IGN != ign &&
                        (Data.LastData.getSpeed() * 3.6 > 3 || Data.LastData.getSpeed() * 3.6 == 0)) {
                    Protocol.IsSaved(0);
                } else if (move && Data.LastData != null &&
                        Math.abs(Data.LastAng - Data.LastData.getBearing()) >=
                                Integer.parseInt(Configs.Param10052) &&
                        !(Data.LastAng == 0) &&
                        Data.LastData.getSpeed() * 3.6 > 10) {
                    Protocol.IsSaved(0);
                } else if ((LastSave + MoveTime) - (timeNow) <= 0) {
                    Protocol.IsSaved(0);
                } else {
                    // With no match, LastSave is left unchanged, so the intervals keep counting
                    // from the previous save.
                    continue;
                }
                LastSave = System.currentTimeMillis();
            }

            catch (Exception e) {
                // A parse error or any other exception is printed, and the loop carries on while
                // Configs.IsOnline holds.
                e.printStackTrace();
            }
        }
    }
}
