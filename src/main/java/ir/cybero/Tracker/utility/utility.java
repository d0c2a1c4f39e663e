/*
 * Static helpers for a tracking app build its hex-encoded device records, read battery, signal and
 * identity values from the shared Configs context, and handle forced self-updates. CRC16, Pack,
 * Hex and the hex converters feed each other: hex text is turned into bytes, checksummed, and the
 * result is padded back to fixed-width hex. CheckUpdate asks a web service on a worker thread and,
 * on a "force" reply, hands a dialog to Configs.handler whose OK button leads to
 * update_application. update_application downloads an APK and starts the installer only after
 * matchesInstalledSignature accepts it.
 */
package ir.cybero.Tracker.utility;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import ir.cybero.Tracker.Configs;
import ir.cybero.Tracker.R;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class utility {
    /**
     * Upper-case digit table for byteArrayToHexString; ConvertToHex keeps its own lower-case
     * table, so the two encoders differ in letter case.
     */
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Reflected CRC-16 with polynomial 0xA001 and initial value 0 over the bytes the hex string
     * decodes to. For input "01" the eight shift steps all carry and end at 0xC0C1, returned as
     * "0000c0c1".
     */
    public static String CRC16(String hex) {
        int crc = 0;
        byte[] b = hexStringToByteArray(hex);
        int shift_len = 8;
        for (byte aB : b) {
            // ord keeps the byte unsigned, so a negative byte does not spread sign bits into crc.
            crc ^= ord(aB);
            for (int j = 0; j < shift_len; j++) {
                int carry = crc & 1;
                crc = crc >> 1;
                if ((carry == 1)) {
                    crc = crc ^ 0xA001;
                }
            }
        }

        // crc never exceeds 16 bits, so Hex gives at most four digits and Pack left-pads them with
        // zeros to eight.
        return Pack(Hex(crc), 8);
    }

    public static void CheckUpdate() {

        // The network read runs off the calling thread; only the dialog is posted back through
        // Configs.handler.
        new Thread(new Runnable() {
            public void run() {
                String[] p = new String[2];
                p[0] = Configs.Version_Code + "";
                p[1] = "version_check";
                // The request carries the current version code followed by the "version_check"
                // marker.
                String res = WebService.read_url(Configs.UPDATE_POST, p);

                if (!res.isEmpty()) {
                    // Make message
                    if (res.trim().equalsIgnoreCase("force")) {
                        Configs.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The two false flags are passed straight to MessageBox;
                                // cancelling finishes the current activity, so the user cannot
                                // carry on without updating.
                                MessageBox.messagebox(1, "برنامه نیاز به بروزرسانی دارد.", false, false, new Click_Listner() {
                                    @Override
                                    public void cancel() {
                                        Configs.current_activity.finish();
                                    }

                                    @Override
                                    public void ok() {
                                        update_application();
                                    }
                                }).show();
                            }
                        });
                    }
                }


            }
        }).start();


    }

    /**
     * Encodes the string's bytes in the platform default charset as two lower-case hex digits
     * each, so "35" becomes "3335".
     */
    private static String ConvertToHex(String str) {
        final char[] hexChars = "0123456789abcdef".toCharArray();
        byte[] bytes = str.getBytes();
        char[] hex = new char[2 * bytes.length];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hex[j * 2] = hexChars[v >>> 4];
            hex[j * 2 + 1] = hexChars[v & 0x0F];
        }

        return new String(hex);
    }

    public static int GetBatteryPercent() {

        // Passing a null receiver returns the sticky battery intent without registering anything,
        // so nothing needs unregistering.
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = Configs.context.registerReceiver(null, ifilter);

        // Returns the raw level extra, or -1 when the intent lacks it; the value is not divided by
        // the scale extra.
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

        return level;

    }

    public static int GetBatteryPlug() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStat = Configs.context.registerReceiver(null, ifilter);

        int status = batteryStat.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        // A plugged value of 1 maps to 0; every other value, including 0, 2 and the -1 default,
        // maps to 1.
        if (status == 1) {
            return 0;
        } else {
            return 1;

        }
    }

    public static int GetBatteryVoltage() {

        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = Configs.context.registerReceiver(null, ifilter);

        // Raw voltage extra as reported, or -1 when absent.
        int volt = batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);

        return volt;

    }

    public static int GetGSM() {
        TelephonyManager telMag = (TelephonyManager) Configs.context.getSystemService(Context.TELEPHONY_SERVICE);

        // On API 28 and up the 0..4 level is scaled by 31/4 with integer division, so level 3
        // gives 93/4 = 23 and level 4 gives 31.
        if (Build.VERSION.SDK_INT >= 28) {
            if (telMag.getSignalStrength() != null) {
                // Scale the 0..4 signal level to the 0..31 range
                return telMag.getSignalStrength().getLevel() * 31 / 4;
            }
        }

        try {
            // Reading cell info needs the coarse location permission; without it the result is 0.
            if (ContextCompat.checkSelfPermission(Configs.context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return 0;
            }


            List<CellInfo> cellInfos = telMag.getAllCellInfo();   //This will give info of all sims present inside your mobile
            if (cellInfos != null) {
                // The first cell of a recognised type decides the result; cells of other types are
                // skipped and the loop moves on.
                for (int i = 0; i < cellInfos.size(); i++) {
                    if (cellInfos.get(i) instanceof CellInfoGsm) {

                        CellSignalStrengthGsm gsm = ((CellInfoGsm) cellInfos.get(i)).getCellSignalStrength();

                        // ASU values 0 and 99 are both reported as 0, so callers see 0 both for no
                        // signal and for an unknown level.
                        if (gsm.getAsuLevel() == 0 || gsm.getAsuLevel() == 99) {
                            return 0;
                        }

                        return gsm.getAsuLevel();
                    } else if (android.os.Build.VERSION.SDK_INT >= 18) {
                        if (cellInfos.get(i) instanceof CellInfoWcdma) {
                            CellSignalStrengthWcdma wcdma = ((CellInfoWcdma) cellInfos.get(i)).getCellSignalStrength();

                            if (wcdma.getAsuLevel() == 0 || wcdma.getAsuLevel() == 99) {
                                return 0;
                            }

                            return wcdma.getAsuLevel();
                        } else if (cellInfos.get(i) instanceof CellInfoLte) {
                            CellSignalStrengthLte lte = ((CellInfoLte) cellInfos.get(i)).getCellSignalStrength();


                            if (lte.getAsuLevel() == 0 || lte.getAsuLevel() == 99) {
                                return 0;
                            }

                            return lte.getAsuLevel();
                        } else if (cellInfos.get(i) instanceof CellInfoCdma) {
                            CellSignalStrengthCdma cdma = ((CellInfoCdma) cellInfos.get(i)).getCellSignalStrength();


                            if (cdma.getAsuLevel() == 0 || cdma.getAsuLevel() == 99) {
                                return 0;
                            }

                            return cdma.getAsuLevel();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure while reading cell info falls through to 0.
            ex.printStackTrace();
        }
        return 0;
    }

    public static int GetHdop(float accuracy) {
        // Equals 0.6 times the accuracy, rounded: an accuracy of 15 gives 1.5 + 7.5 = 9.
        return Math.round((accuracy / 10 + accuracy / 2));
    }

    public static String GetImei() {
        TelephonyManager tm = (TelephonyManager) Configs.context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = "";

        // Exceptions from either identifier call are swallowed, leaving imei empty.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                imei = tm.getImei();
            } else {
                imei = tm.getDeviceId();
            }
        } catch (Exception ex) {
        }

        // Null or empty identifiers fall back to the value stored at Configs.get(0).
        if (imei == null || imei.equals("")) {
            imei = Configs.get(0);
        }

        return imei;
    }

    public static String GetImeiRecord() {
        // Prefixes the length 15 as "000f", then appends the identifier's characters as hex, so a
        // 15-digit identifier adds 30 hex digits.
        return Pack(utility.Hex(15), 4) + utility.Hex(utility.GetImei());
    }

    public static String Hex(int value) {
        return Integer.toHexString(value);
    }

    public static String Hex(long value) {
        return Long.toHexString(value);
    }

    public static String Hex(Float value) {
        return Float.toHexString(value);
    }

    public static String Hex(String value) {
        return ConvertToHex(value);
    }

    /**
     * Left-pads with zeros or cuts from the right to exactly len characters: Pack("abc", 5) gives
     * "00abc" and Pack("abcdef", 4) gives "abcd".
     */
    public static String Pack(String value, int len) {
        StringBuilder result = new StringBuilder();
        if (value.length() == len) {
            return value;
        }

        if (value.length() < len) {

            for (int i = 0; i < len - value.length(); i++) {
                result.append("0");
            }

            result.append(value);
        } else if (value.length() > len) {
            return value.substring(0, len);
        }

        return result.toString();
    }

    public static String byteArrayToHexString(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; ++i) {
            int b = bytes[i] & 0xff;
            out[i * 2] = hexArray[b >>> 4];
            out[i * 2 + 1] = hexArray[b & 0x0f];
        }

        return new String(out);
    }

    /**
     * Haversine distance on a sphere of radius 6,371,000 m, truncated to whole metres; one degree
     * of latitude along a meridian gives 111194.
     */
    public static int getodo(double start_lat, double start_lng,
                             double end_lat, double end_lng) {
        // A zero start latitude is treated as having no previous fix and yields 0.
        if (start_lat == 0) {
            return 0;
        }

        double dLat = Math.toRadians(end_lat) - Math.toRadians(start_lat);
        double dLon = Math.toRadians(end_lng) - Math.toRadians(start_lng);
        start_lat = Math.toRadians(start_lat);
        end_lat = Math.toRadians(end_lat);

        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(start_lat) * Math.cos(end_lat) * Math.pow(Math.sin(dLon / 2), 2);
        double c = 2 * Math.asin(Math.sqrt(a));

        return (int) (6371000 * c);
    }

    /**
     * Reads the string as pairs of hex digits, each pair becoming one byte, so an even number of
     * digits is expected; "0aFF" gives {0x0A, (byte) 0xFF}.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] b = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            b[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return b;
    }

    private static int ord(byte c) {
        return c & 0xff;
    }

    /**
     * Accepts the APK only when it declares this app's package name and its signature set matches
     * the installed one exactly; order and duplicates are ignored because both sides become sets.
     */
    private static boolean matchesInstalledSignature(String apkPath) {
        try {
            PackageManager pm = Configs.context.getPackageManager();
            String packageName = Configs.context.getPackageName();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !packageName.equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (PackageManager.NameNotFoundException ex) {
            // An installed package that cannot be found counts as a mismatch.
            return false;
        }
    }

    private static void update_application() {
        final String apk_dir = Configs.SD_CARD + "mobotrack.apk";

        // Check file
        File test_file = new File(apk_dir);
        // Any earlier download at the target path is removed before the new one starts.
        if (test_file.exists()) {
            test_file.delete();
        }

        View v = Configs.inflater.inflate(R.layout.download_layout, null);

        final Dialog dialog = new Dialog(Configs.current_activity);
        final TextView download_status_txt = v.findViewById(R.id.download_status_txt);
        final TextView downloaded_txt = v.findViewById(R.id.downloaded_txt);
        final TextView download_all_txt = v.findViewById(R.id.download_all_txt);
        final ProgressBar progressBar = v.findViewById(R.id.download_progress);

        download_status_txt.setText("درحال بارگذاری ...");
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(v);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // The dialog cannot be dismissed, so the user waits for the download to finish.
        dialog.setCancelable(false);
        download_all_txt.setText("100%");
        progressBar.setMax(100);
        dialog.show();

        final String mobotrack_url = Configs.BASE_URL_APP;

        FileDownloader.download(mobotrack_url, apk_dir, new DownloadProgressListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void SetPercent(int percent) {
                // Listener callbacks update the dialog views directly with the reported
                // percentage.
                downloaded_txt.setText(percent + " %");
                progressBar.setProgress(percent);
            }

            @Override
            public void OnComplete(String dir) {

                // The dialog is hidden before checking, so it is gone whether or not the install
                // goes ahead.
                dialog.hide();
                File apkFile = new File(dir);

                // A file whose signature does not match is deleted and no installer is started.
                if (!matchesInstalledSignature(dir)) {
                    if (apkFile.exists()) {
                        apkFile.delete();
                    }
                    return;
                }

                Uri mUri = Uri.fromFile(apkFile);
                Intent intent = null;

                // From Android N, file URIs cannot be handed to another app, so a FileProvider
                // content URI with a read grant is used instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri contentUri = FileProvider.getUriForFile(Configs.context, Configs.context.getPackageName() + ".provider", apkFile);
                    intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(mUri, "application/vnd.android.package-archive");
                    // Older releases open the plain file URI in a new task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                Configs.current_activity.startActivity(intent);
            }
        });


    }
}
