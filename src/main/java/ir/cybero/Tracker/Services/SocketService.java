/*
 * Runs the tracker as an Android service. Static fields hold the server socket and the worker
 * threads, shared with the runnables. Fused location updates store each fix in Data.LastData.
 * onStartCommand sets Configs.IsOnline, loads the parameters, shows a foreground notification,
 * then starts the reader through Armed() and the sender and saver threads. onDestroy clears
 * IsOnline and stops everything through DisArme(). The runnables call Armed() to recover after a
 * connection failure, and an alarm restarts the service if its task is removed while online.
 */
package ir.cybero.Tracker.Services;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import ir.cybero.Tracker.Activities.MainActivity;
import ir.cybero.Tracker.Configs;
import ir.cybero.Tracker.Data;
import ir.cybero.Tracker.R;
import ir.cybero.Tracker.Runnables.ClientRunnable;
import ir.cybero.Tracker.Runnables.SaveRunnable;
import ir.cybero.Tracker.Runnables.SendRunnable;

import java.io.IOException;
import java.net.Socket;
import java.util.Objects;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationSettingsRequest;

public class SocketService extends Service {
    /**
     * The single connection that ClientRunnable reads from and that SendRunnable writes to through
     * sendMessage; null means not connected.
     */
    public static Socket socket;
    /**
     * Set true only when the server replies "01" to the IMEI record; SendRunnable sends only while
     * it is true.
     */
    public static Boolean IsImeiSend = false;
    public FusedLocationProviderClient mFusedLocationClient;
    public Context context;
    public static LocationRequest locationRequest;
    public static ClientRunnable clientRunnable = null;
    /**
     * Holds the reader thread after Armed(), but onStartCommand may overwrite it with the saver
     * thread, so it refers to whichever thread was assigned last.
     */
    public static Thread thread = null;
    public static SendRunnable sendRunnable = null;
    public static SaveRunnable saveRunnable = null;
    public static Thread sthread = null;

    /**
     * Does nothing unless Configs.IsOnline is true. A new daemon reader starts when thread or
     * clientRunnable is null. Any socket still held in the field is then closed and IsImeiSend
     * cleared, so the next connection sends the IMEI record again.
     */
    public static void Armed() {
        if (Configs.IsOnline) {
            try {
                if ((thread == null || clientRunnable == null)) {
                    clientRunnable = new ClientRunnable();
                    thread = new Thread(clientRunnable);
                    thread.setPriority(Thread.MAX_PRIORITY);
                    thread.setDaemon(true);
                    thread.start();
                    if (socket != null) {
                        try {
                            socket.close();
                            IsImeiSend = false;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Interrupts the thread in the shared thread field and the sender, then nulls every reference
     * so the next start creates fresh ones, and closes the socket. It does nothing if neither
     * thread nor clientRunnable is set.
     */
    public static void DisArme() {
        try {
            if (thread != null || clientRunnable != null) {
                if (thread != null) {
                    thread.interrupt();
                }
                if (sthread != null) {
                    sthread.interrupt();
                }
                clientRunnable = null;
                sendRunnable = null;
                sthread = null;
                thread = null;
                saveRunnable = null;
                if (socket != null) {
                    try {
                        socket.close();
                        IsImeiSend = false;
                        socket = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        context = base;
        super.attachBaseContext(base);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding also prepares Configs and starts a reader; the returned Binder exposes no
        // methods.
        Configs.Armed();
        Armed();
        return new Binder();
    }

    @Override
    public void onCreate() {
        Configs.Armed();
        Armed();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Clearing IsOnline first ends the loops of all three runnables and makes later Armed()
        // calls do nothing.
        Configs.SERVICEISRUN = Configs.IsOnline = Boolean.FALSE;
        SocketService.DisArme();
        mFusedLocationClient.removeLocationUpdates(locationCallback);
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        // A rebind repeats the whole start sequence, with flags and startId both 0.
        onStartCommand(intent, 0, 0);
    }

    public LocationCallback locationCallback;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen is off; the acquire timeout
        // is in milliseconds.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Migration");
        wakeLock.acquire(86400);
        // IsOnline must be true before Armed() and the runnable loops run, because they all check
        // it.
        Configs.IsOnline = Boolean.TRUE;
        locationRequest = LocationRequest.create();
        // The parameters are loaded before the intervals below read Param10050 and Param10000.
        Configs.UpdateParams();
        Configs.SERVICEISRUN = Boolean.TRUE;
        // The location interval is half the save interval of the active mode, chosen on
        // Configs.get(1) as SaveRunnable does: Param10050 "10" gives 5000 ms.
        if (Configs.get(1).equals("1")) {
            locationRequest.setInterval(Long.parseLong(Configs.Param10050) * 500);
            locationRequest.setFastestInterval(Long.parseLong(Configs.Param10050) * 500);

        } else {
            locationRequest.setInterval(Long.parseLong(Configs.Param10000) * 500);
            locationRequest.setFastestInterval(Long.parseLong(Configs.Param10000) * 500);

        }

        locationRequest.setWaitForAccurateLocation(true);
        locationRequest.setPriority(100);
        locationRequest.setMaxWaitTime(1 * 24 * 60 * 60);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.setAlwaysShow(true);
        builder.addLocationRequest(locationRequest);
        builder.addLocationRequest(locationRequest);
        // A repeated start first removes the callback that the earlier start registered.
        if (mFusedLocationClient != null) mFusedLocationClient.removeLocationUpdates(locationCallback);
        // Each fix replaces Data.LastData, which SaveRunnable reads; only the last location of
        // each result is kept.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                Configs.addLog("Received GPS");
                Data.LastData = locationResult.getLastLocation();
            }
        };
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(Configs.context);
        // Without fine or coarse location permission, the method returns early: no location
        // updates, no foreground notification and no sender or saver thread are started.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return START_STICKY;
        }
        mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Objects.requireNonNull(Looper.myLooper()));
        // On Android 8 and later, the service is moved to the foreground with a notification on
        // the "default" channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent notificationIntent = new Intent(this, MainActivity.class);
            PendingIntent pendingIntent;
            // Android 12 and later require an explicit mutability flag on a PendingIntent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            }
            NotificationManager notificationManager = (NotificationManager) Configs.context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel("default",  "Channel name",  NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("Channel description");
            notificationManager.createNotificationChannel(notificationChannel);
            Notification notification = new Notification.Builder(this, "default")
                    .setContentTitle("ردیابی")
                    .setContentText("موبوترک درحال اجرا است")
                    .setSmallIcon(R.drawable.icon)
                    .setContentIntent(pendingIntent)
                    .setTicker("6")
                    .build();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(1, notification);
            }
        }
        // Armed() runs again in case onCreate ran while IsOnline was still false and so started no
        // reader.
        Configs.Armed();
        Armed();
        // A sender thread starts only when none is running, so a repeated start adds no second one.
        if (sthread == null || !sthread.isAlive()) {
            sendRunnable = new SendRunnable();
            sthread = new Thread(sendRunnable);
            sthread.setPriority(Thread.MAX_PRIORITY);
            sthread.setDaemon(true);
            sthread.start();
        }
        // When Armed() has just started a reader, thread is not null, so it is saveRunnable ==
        // null that starts the saver; thread is then overwritten with the saver thread.
        if (saveRunnable == null || thread == null) {
            saveRunnable = new SaveRunnable();
            thread = new Thread(saveRunnable);
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.setDaemon(true);
            thread.start();
        }
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Only while online, schedules a one-shot restart of this service 100 ms later on the
        // elapsed-realtime clock, which does not wake the device.
        if (Configs.IsOnline) {
            Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
            restartServiceIntent.setPackage(getPackageName());
            PendingIntent restartServicePendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);
            } else {
                restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
            }
            AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            alarmService.set(
                    AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + 100,
                    restartServicePendingIntent);
        }
    }
}
