/*
 * Sends queued data or a heartbeat on a timer over the connection owned by ClientRunnable, but
 * only after the server has acknowledged the IMEI record.
 */
package ir.cybero.Tracker.Runnables;

import android.os.SystemClock;

import ir.cybero.Tracker.Configs;
import ir.cybero.Tracker.Data;
import ir.cybero.Tracker.Services.SocketService;
import ir.cybero.Tracker.utility.utility;

public class SendRunnable implements Runnable {
    @Override
    public void run() {
        while (Configs.IsOnline) {
            try {
                // Waits half of Param10050 in ms: "10" seconds gives 5000 ms.
                SystemClock.sleep(Long.parseLong(Configs.Param10050) * 500L);
                if (SocketService.IsImeiSend && !SocketService.socket.isClosed()) {
                    String value = Data.SendData();
                    // When Data.SendData returns an empty string, the single byte ff is sent as a
                    // heartbeat.
                    if (!value.isEmpty()) {
                        Configs.addLog("Send Packet");
                        SocketService.clientRunnable.sendMessage(utility.hexStringToByteArray(value));
                    }
                    else {
                        Configs.addLog("Send Heartbit");
                        SocketService.clientRunnable.sendMessage(utility.hexStringToByteArray("ff"));
                    }
                }
                else {
                    // Without an acknowledgment, or with a closed socket, it asks Armed() for a
                    // reader. A null socket or reader throws and is caught below.
                    SocketService.Armed();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
