/*
 * Keeps the server connection open on a background thread and reads its replies. It resolves
 * Configs.Param2004 as the host and parses Configs.Param2005 as the port. It then loops, resending
 * the IMEI record until the server answers "01" and passing any other reply to Data.ReciveData.
 * SendRunnable writes through sendMessage on the same static SocketService socket and reads the
 * same IsImeiSend flag.
 */
package ir.cybero.Tracker.Runnables;

import android.os.SystemClock;

import ir.cybero.Tracker.Configs;
import ir.cybero.Tracker.Data;
import ir.cybero.Tracker.Services.SocketService;
import ir.cybero.Tracker.utility.utility;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Reader loop for the server connection. Failure paths clear the shared SocketService state
 * and call Armed() so a new reader starts.
 */
public class ClientRunnable implements Runnable {

    public void run() {
        try {
            // Polls every 3 s until a network is available, so the host lookup and connect are not
            // tried offline.
            while (Configs.isNetworkNotAvailable()) {
                SystemClock.sleep(3000);
            }

            final InetAddress serverAddress = InetAddress.getByName(Configs.Param2004);

            SocketService.socket = new Socket(serverAddress, Integer.parseInt(Configs.Param2005));

            // A socket that reports closed right after connecting is dropped; unlike the other
            // failure paths, this one also clears sendRunnable.
            if (SocketService.socket.isClosed()) {
                SocketService.socket = null;
                SocketService.clientRunnable = null;
                SocketService.sendRunnable = null;
                SocketService.IsImeiSend = false;
                SocketService.Armed();
                return;
            }
            // Runs until the thread is interrupted, which SocketService.DisArme does, or until
            // Configs.IsOnline goes false.
            while (!Thread.currentThread().isInterrupted() && Configs.IsOnline) {
                while (Configs.isNetworkNotAvailable()) {
                    SystemClock.sleep(5000);
                }
                SystemClock.sleep(1000);
                // Reopens a connection to the already resolved address if the shared socket was
                // cleared or closed.
                if (SocketService.socket == null || SocketService.socket.isClosed()) {
                    SocketService.socket = new Socket(serverAddress, Integer.parseInt(Configs.Param2005));
                }
                // Until the server acknowledges, each pass resends the IMEI record and clears
                // Data.LastDataSendID before blocking on the reply.
                if (!SocketService.IsImeiSend) {
                    this.sendMessage(utility.hexStringToByteArray(utility.GetImeiRecord()));
                    Data.LastDataSendID.clear();
                }
                byte[] receivedData = new byte[64];
                // Blocks until data arrives; read is the number of bytes received, or -1 at end of
                // stream.
                final int read = SocketService.socket.getInputStream().read(receivedData);
                if ((SocketService.socket != null && SocketService.socket.isClosed()) || read == -1) {
                    if (SocketService.socket != null) {
                        SocketService.socket.close();
                    }
                    SocketService.socket = null;
                    SocketService.clientRunnable = null;
                    SocketService.IsImeiSend = false;
                    // Nulling clientRunnable before this call is what makes Armed() start a
                    // replacement reader, since it checks for a null thread or clientRunnable.
                    SocketService.Armed();
                    break;
                }
                else {
                    // Keeps only the bytes actually read: for example, read = 1 keeps the first 2
                    // hex characters.
                    final String recivedHex =
                            utility.byteArrayToHexString(receivedData).substring(0, read * 2);
                    // Only a single-byte reply can equal "01" or "00"; longer replies, even ones
                    // that start with those bytes, go to Data.ReciveData.
                    switch (recivedHex) {
                        case "01":
                            SocketService.IsImeiSend = true;
                            break;
                        case "00":
                            SocketService.IsImeiSend = false;
                            // A refusal clears the flag, so the IMEI record is sent again on the
                            // next pass after a 10 s pause.
                            SystemClock.sleep(10000);
                            break;
                        default:
                            Data.ReciveData(recivedHex);
                            break;
                    }
                }
            }
        } catch (UnknownHostException e) {
            SocketService.socket = null;
            SocketService.clientRunnable = null;
            SocketService.IsImeiSend = false;
            SocketService.Armed();
            e.printStackTrace();
        } catch (IOException e) {
            SocketService.socket = null;
            SocketService.clientRunnable = null;
            SocketService.IsImeiSend = false;
            SocketService.Armed();
            e.printStackTrace();
        } catch (Exception e) {
            // Any other failure, such as a non-numeric port, also closes the socket, clears the
            // state and rearms.
            try {
                if (SocketService.socket != null) SocketService.socket.close();
            } catch (IOException ignored) {
            }
            SocketService.socket = null;
            SocketService.clientRunnable = null;
            SocketService.IsImeiSend = false;
            SocketService.Armed();
            e.printStackTrace();
        }
    }

    /**
     * Writes raw bytes to the shared socket; it is used here for the IMEI record and by
     * SendRunnable for packets and heartbeats.
     */
    public void sendMessage(byte[] msg) {
        try {
            if (SocketService.socket != null && !SocketService.socket.isClosed()) {
                SocketService.socket.getOutputStream().write(msg);
            }
            else {
                // A missing or closed socket clears the shared state and rearms a reader instead
                // of writing; a failed write below does the same rather than throwing.
                SocketService.socket = null;
                SocketService.clientRunnable = null;
                SocketService.IsImeiSend = false;
                SocketService.Armed();
            }
        }
        catch (Exception e) {
            SocketService.socket = null;
            SocketService.clientRunnable = null;
            SocketService.IsImeiSend = false;
            SocketService.Armed();
            e.printStackTrace();
        }
    }
}
