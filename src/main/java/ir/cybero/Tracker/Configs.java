/*
 * Serves as the Application subclass and as a process-wide store of static state and helpers.
 * onCreate fills in the context, the storage paths, Mapbox, the inflater and the Retrofit api, and
 * resets the status flags. Armed must come after it, because it creates directories from those
 * paths, resets Data's in-memory state, opens the SQLite file into DB and loads the settings.
 * Settings are id/val rows in the parameters table: get and set read and write them, and
 * UpdateParams copies a fixed set of ids into the static Param fields and retimes SocketService's
 * location request.
 */
package ir.cybero.Tracker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;

import com.mapbox.mapboxsdk.Mapbox;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import retrofit2.converter.gson.GsonConverterFactory;

import ir.cybero.Tracker.Models.APIModel;
import ir.cybero.Tracker.Services.SocketService;
import ir.cybero.Tracker.utility.DataBase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Date;

@SuppressLint("UnknownNullness")
public class Configs extends Application {
    public static final String BASE_URL = "https://tracker-server.example/mobile/service/mobotrack_service.php";
    public static final String BASE_URL_APP = "https://tracker-server.example/mobile/mobotrackupdate.apk";
    public static final String[] UPDATE_POST = {"version", "action"};
    public static Retrofit retrofit = null;
    public static int Version_Code = 1;
    public static API api = null;
    public static LayoutInflater inflater;
    public static SQLiteDatabase DB;
    public static String SD_CARD = "";
    public static String DB_PATH = "";
    public static String DB_DIR = "";
    @SuppressLint("StaticFieldLeak")
    public static Context context;
    @SuppressLint("StaticFieldLeak")
    public static Activity current_activity;
    /**
     * new Handler() binds to the Looper of whichever thread first loads this class.
     */
    public static final Handler handler = new Handler();
    public static Boolean IsOnline;
    public static String Param2004 = "";
    public static String Param1 = "";
    public static String Param2005 = "";
    public static String Param10000 = "";
    public static String Param10005 = "";
    public static String Param10050 = "";
    public static String Param10052 = "";
    public static String Param10051 = "";
    public static String Param10053 = "";
    public static String Param10055 = "";
    public static String Param50130 = "";
    public static String Param50120 = "";
    public static String Param50070 = "";
    public static String Param50030 = "";
    public static String Param11500 = "";
    public static String Param50160 = "";
    public static Boolean SERVICEISRUN;
    public static Boolean GPSIsOnline;
    public static Boolean GPSIsRequest;
    /**
     * Row ids in the parameters table, read and written with get and set like the numbered
     * settings; updateFCMToken sends the value stored under TokenID as its Authorization header.
     */
    public static int TokenID = 999999;
    public static int NameID = 999998;
    public static int MobileID = 999997;
    public static int ProfileID = 999996;

    /**
     * Expects onCreate to have set SD_CARD, DB_PATH and DB_DIR. The last location is reset to a
     * zeroed fix at 0,0 with time 0, and ids awaiting acknowledgement are dropped, before the
     * database is opened.
     */
    public static void Armed() {

        new File(SD_CARD).mkdirs();
        new File(DB_PATH).mkdirs();

        Data.LastData = new Location("network");
        Data.LastData.setBearing(0);
        Data.LastData.setAltitude(0);
        Data.LastData.setLatitude(0);
        Data.LastData.setLongitude(0);
        Data.LastData.setSpeed(0);
        Data.LastData.setTime(0);

        Data.LastDataSendID.clear();

        // DB is assigned before the DataBase helpers run, and UpdateParams comes last because it
        // reads settings through get.
        DB = SQLiteDatabase.openOrCreateDatabase(DB_DIR, null);
        DataBase.Create_DB();
        DataBase.Init();
        Data.LoadLastData();
        UpdateParams();
    }

    /**
     * Adds Dis to the number stored under id 50160 and writes the sum back as text, with an empty
     * value counting as 0. Example: stored "1200" and Dis 35 give "1235". A missing row reads as
     * "1" from get, so the first call stores 1 + Dis. Parsing uses int, so a stored value beyond
     * int range throws; the error is only logged and the value stays unchanged.
     */
    public static void UpdateOdo(long Dis) {
        try {
            String sodo = get(50160);
            int nodo = 0;
            if (!sodo.isEmpty()) {
                nodo = Integer.parseInt(sodo);
            }
            set(50160, nodo + Dis + "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * get never throws, so every Param field is refreshed. A non-numeric interval makes
     * Long.parseLong throw, and that is only logged, leaving the request timing unchanged.
     */
    public static void UpdateParams() {
        try {
            Param2004 = get(2004);
            Param2005 = get(2005);
            Param10000 = get(10000);
            Param10005 = get(10005);
            Param10050 = get(10050);
            Param10051 = get(10051);
            Param10052 = get(10052);
            Param10053 = get(10053);
            Param10055 = get(10055);
            Param50130 = get(50130);
            Param50120 = get(50120);
            Param50070 = get(50070);
            Param50030 = get(50030);
            Param11500 = get(11500);
            Param50160 = get(50160);
            Param1 = get(1);
            if (SocketService.locationRequest != null) {
                // When setting 1 is "1" the interval comes from 10050, otherwise from 10000. The
                // stored number is multiplied by 500 to give milliseconds, so a stored 20 gives
                // 10000 ms for both the interval and the fastest interval.
                if (get(1).equals("1")) {
                    SocketService.locationRequest.setInterval(Long.parseLong(Param10050) * 500);
                    SocketService.locationRequest.setFastestInterval(Long.parseLong(Param10050) * 500);
                } else {
                    SocketService.locationRequest.setInterval(Long.parseLong(Param10000) * 500);
                    SocketService.locationRequest.setFastestInterval(Long.parseLong(Param10000) * 500);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void addLog(String txt) {
        // Single quotes are doubled so the text stays inside the SQL literal. HH is the 24-hour
        // field.
        DataBase.run_sql("insert into logs ( txt , time) values ( '" + String.valueOf(txt).replace("'", "''") + "' , '" + DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date()).toString() + "')");
    }

    /**
     * Fetches a file relative to the server root on the calling thread and decodes it. An I/O
     * error is logged and returns null, and decodeStream also returns null for data it cannot
     * decode. Android rejects network access on the main thread, so callers need a background
     * thread.
     */
    public static Bitmap downloadImage(String filename) {
        Bitmap mIcon11 = null;
        String url = "https://tracker-server.example/" + filename;
        try (InputStream in = new URL(url).openConnection().getInputStream()) {
            mIcon11 = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mIcon11;
    }

    /**
     * Returns the val column of the parameters row with this id. A missing row, a null cursor and
     * any exception all give "1", so callers cannot tell a stored "1" from an absent setting.
     */
    public static String get(int id) {
        try {
            Cursor cr = DataBase.read_table("parameters", "id=" + id);
            if (cr != null && cr.getCount() > 0) {
                cr.moveToFirst();
                String val = cr.getString(cr.getColumnIndex("val"));
                cr.close();
                return val;
            }
            if (cr != null) {
                cr.close();
            }
            return "1";
        } catch (Exception ex) {
            ex.printStackTrace();
            return "1";
        }
    }

    // formats a duration in seconds using its two largest units
    public static String getDiffDate(int Sec) {
        String Out = "";
        int Rstint = 0;
        int TmpInt = 0;
        // A year is taken as 31536000 s (365 days) and a month as 2592000 s (30 days). The
        // thresholds are strict, so exactly 3600 falls to the minute branch as 60 minutes.
        // Example: 90061 s exceeds a day and gives 1 day, and its remainder of 3661 exceeds an
        // hour and gives 1 hour, so the leftover minute is dropped. Only the last two branches can
        // show seconds.
        if (Sec > 31536000) {
            Rstint = Sec / 31536000;
            TmpInt = Sec % 31536000;
            Out = Rstint + " سال ";
            if (TmpInt > 2592000) {
                Rstint = TmpInt / 2592000;
                Out += Rstint + " ماه";
            } else if (TmpInt > 86400) {
                Rstint = TmpInt / 86400;
                Out += +Rstint + " روز";
            } else if (TmpInt > 3600) {
                Rstint = TmpInt / 3600;
                Out += +Rstint + " ساعت";
            } else if (TmpInt > 60) {
                Rstint = TmpInt / 60;
                Out += +Rstint + " دقیقه";
            }
        } else if (Sec > 2592000) {
            Rstint = Sec / 2592000;
            TmpInt = Sec % 2592000;
            Out = Rstint + " ماه ";
            if (TmpInt > 86400) {
                Rstint = TmpInt / 86400;
                Out += +Rstint + " روز";
            } else if (TmpInt > 3600) {
                Rstint = TmpInt / 3600;
                Out += +Rstint + " ساعت";
            } else if (TmpInt > 60) {
                Rstint = TmpInt / 60;
                Out += +Rstint + " دقیقه";
            }
        } else if (Sec > 86400) {
            Rstint = Sec / 86400;
            TmpInt = Sec % 86400;
            Out = Rstint + " روز ";
            if (TmpInt > 3600) {
                Rstint = TmpInt / 3600;
                Out += +Rstint + " ساعت";
            } else if (TmpInt > 60) {
                Rstint = TmpInt / 60;
                Out += +Rstint + " دقیقه";
            }
        } else if (Sec > 3600) {
            Rstint = Sec / 3600;
            TmpInt = Sec % 3600;
            Out = Rstint + " ساعت ";
            if (TmpInt > 60) {
                Rstint = TmpInt / 60;
                Out += +Rstint + " دقیقه";
            }
        } else if (Sec > 60) {
            Rstint = Sec / 60;
            TmpInt = Sec % 60;
            Out = Rstint + " دقیقه ";
            if (TmpInt > 0) {
                Out += +TmpInt + " ثانیه";
            }
        } else if (Sec > 0) {
            Out = Sec + " ثانیه";
        } else {
            // Zero or negative durations give "-".
            Out = "-";
        }

        return Out;
    }

    /**
     * Returns true when the ConnectivityManager reports no connected active network, and needs the
     * context set by onCreate. The answer comes from a second query made right after the
     * mobile-data attempt and does not wait for a connection that comes up later; when the
     * reflective call fails, the error is logged and the second query repeats the first.
     */
    public static boolean isNetworkNotAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) Configs.context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = false;
        if (activeNetwork != null && activeNetwork.isConnected())
            isConnected = true;
        if (isConnected == false) {
            // try to switch mobile data on through the hidden setDataEnabled method
            try {
                TelephonyManager telephonyService = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                Method method = telephonyService.getClass().getDeclaredMethod("setDataEnabled", Boolean.TYPE);
                method.invoke(telephonyService, true);
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork == null || !activeNetwork.isConnected();
    }

    /**
     * Updates val on an existing row, or inserts a new row whose val and def both hold the value.
     * Quotes are doubled for the SQL literal, and a null val is stored as the text "null" by
     * String.valueOf.
     */
    public static void set(int id, String val) {
        Cursor cr = DataBase.read_table("parameters", "id=" + id);
        String safeVal = String.valueOf(val).replace("'", "''");
        if (cr != null && cr.getCount() > 0) {
            DataBase.run_sql("update parameters set val='" + safeVal + "' where id=" + id);
        } else {
            DataBase.run_sql("insert into parameters (id , val , def) values (" + id + " , '" + safeVal + "' , '" + safeVal + "')");
        }
        if (cr != null && !cr.isClosed()) {
            cr.close();
        }
    }

    /**
     * The call is enqueued and both callbacks ignore the outcome, so a failed upload is neither
     * reported nor retried.
     */
    public static void updateFCMToken(String FCMToken) {
        api.updateFCMToken(get(TokenID), FCMToken).enqueue(new Callback<APIModel>() {
            @Override
            public void onResponse(Call<APIModel> call, Response<APIModel> response) {

            }

            @Override
            public void onFailure(Call<APIModel> call, Throwable t) {

            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getBaseContext();
        // The app data folder is built as the data directory plus /data/<package>/, and the
        // database file is configs.db in its databases subfolder.
        SD_CARD = Environment.getDataDirectory() + "/data/" + context.getPackageName() + "/";
        DB_PATH = SD_CARD + "databases/";
        DB_DIR = SD_CARD + "databases/configs.db";
        Mapbox.getInstance(context, getString(R.string.mapbox_access_token));
        inflater = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        // Retrofit requires the base URL to end in a slash, so the relative paths in API resolve
        // beneath it.
        retrofit = new Retrofit.Builder().baseUrl("https://tracker-server.example/api/v2/").addConverterFactory(GsonConverterFactory.create()).build();
        api = retrofit.create(API.class);
        SERVICEISRUN = false;
        GPSIsOnline = false;
        GPSIsRequest = false;
        current_activity = null;
        IsOnline = true;
    }
}
