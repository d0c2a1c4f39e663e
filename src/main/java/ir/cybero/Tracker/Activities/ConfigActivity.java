/*
 * Lets the user edit the tracker's settings and write them back into Configs under numeric keys.
 * On open, each field and switch is loaded from a Configs.Param value; the IMEI row appears only
 * when the device ID can't be read; the stop-time and angle rows follow the car-mode switch. The
 * three numeric fields are checked whenever they lose focus, and checked again on save because
 * that may not have happened. Saving stores every switch as "1" or "0" and each field's text,
 * calls Configs.UpdateParams, and closes the screen.
 */
package ir.cybero.Tracker.Activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import ir.cybero.Tracker.Configs;
import ir.cybero.Tracker.R;

public class ConfigActivity extends Activity {

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The car-mode dialog below is built on Configs.current_activity, so it must point at this
        // screen; onResume sets it again when the user comes back from another screen.
        Configs.current_activity = this;

        setContentView(R.layout.configs_layout);

        final Typeface mFont = Typeface.createFromAsset(getAssets(), "fonts/iran.ttf");

        final TextView t1 = findViewById(R.id.textView1);
        final TextView t2 = findViewById(R.id.textView2);
        final TextView t3 = findViewById(R.id.textView3);
        final TextView t4 = findViewById(R.id.textView4);
        final TextView t5 = findViewById(R.id.textView5);
        final TextView t6 = findViewById(R.id.textView6);
        final TextView t7 = findViewById(R.id.textView7);
        final TextView t8 = findViewById(R.id.textView8);
        final LinearLayout stop_cont = findViewById(R.id.stop_cont);
        final LinearLayout ang_cont = findViewById(R.id.ang_cont);
        final LinearLayout ll_imei = findViewById(R.id.ll_imei);

        final EditText edt_angle = findViewById(R.id.edt_angle);
        final EditText edt_imei = findViewById(R.id.edt_imei);
        final EditText edt_move = findViewById(R.id.edt_move);
        final EditText edt_stop = findViewById(R.id.edt_stop);

        final SwitchCompat sw_gps = findViewById(R.id.sw_gps);
        final SwitchCompat sw_gsm = findViewById(R.id.sw_gsm);
        final SwitchCompat sw_volt = findViewById(R.id.sw_volt);
        final SwitchCompat sw_car = findViewById(R.id.sw_car);
        final SwitchCompat sw_percent_battery = findViewById(R.id.sw_percent_battery);
        final SwitchCompat sw_plug = findViewById(R.id.sw_plug);
        final Button btn_save = findViewById(R.id.btn_save);

        edt_imei.setText(Configs.get(0));
        // The IMEI row is shown only when neither getImei (API 26 and up) nor getDeviceId gives a
        // value. Any exception from these calls is swallowed, which leaves deviceId empty and so
        // shows the row.
        final TelephonyManager telephonyManager = ((TelephonyManager) Configs.context.getSystemService(Context.TELEPHONY_SERVICE));
        String deviceId = "";
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            try {
                deviceId = telephonyManager.getImei();
            } catch (Exception ignore) {
            }
        } else {
            try {
                deviceId = telephonyManager.getDeviceId();
            } catch (Exception ignored) {
            }
        }

        if (deviceId == null || deviceId.equals("")) ll_imei.setVisibility(View.VISIBLE);
        else ll_imei.setVisibility(View.GONE);

        // The stop-time and angle rows belong to car mode (Param1 is "1") and are hidden
        // otherwise; after this, the sw_car listener keeps them in step.
        if (Configs.Param1.equals("1")) {
            stop_cont.setVisibility(View.VISIBLE);
            ang_cont.setVisibility(View.VISIBLE);
        } else {
            stop_cont.setVisibility(View.GONE);
            ang_cont.setVisibility(View.GONE);
        }
        // Turning car mode on asks for confirmation before the rows are shown. Declining calls
        // setChecked(false), which runs this listener again through the else branch. sw_car is set
        // from Param1 only after this listener is attached, so that later call also runs it
        // whenever it changes the switch.
        sw_car.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                try {
                    // If the dialog can't be shown, the error is only printed, and the switch
                    // stays checked with the rows left as they were.
                    AlertDialog.Builder builder = new AlertDialog.Builder(Configs.current_activity, R.style.Theme_AppCompat_Dialog_Alert);
                    builder.setTitle("تبدیل به ردیاب خودرویی");
                    builder.setMessage("در صورت فعالسازی به عنوان ردیاب خودرویی، مصرف باتری و اینترنت افزایش یافته و نقاط بیشتر و کاملتری ارسال خواهد شد.");
                    builder.setPositiveButton("قبول", (dialog, which) -> {
                        stop_cont.setVisibility(View.VISIBLE);
                        ang_cont.setVisibility(View.VISIBLE);
                    });
                    builder.setNegativeButton("انصراف", (dialog, which) -> {
                        sw_car.setChecked(false);
                        stop_cont.setVisibility(View.GONE);
                        ang_cont.setVisibility(View.GONE);
                    });
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                stop_cont.setVisibility(View.GONE);
                ang_cont.setVisibility(View.GONE);
            }
        });
        btn_save.setTypeface(mFont);
        t1.setTypeface(mFont);
        t2.setTypeface(mFont);
        t3.setTypeface(mFont);
        t4.setTypeface(mFont);
        t5.setTypeface(mFont);
        t6.setTypeface(mFont);
        t7.setTypeface(mFont);
        t8.setTypeface(mFont);
        edt_angle.setTypeface(mFont);
        edt_move.setTypeface(mFont);
        edt_stop.setTypeface(mFont);

        // The fields start from the values stored under keys 10052, 10000 and 10050, and the save
        // handler writes them back under those same keys.
        edt_angle.setText(Configs.Param10052);
        edt_stop.setText(Configs.Param10000);
        edt_move.setText(Configs.Param10050);
        // On focus loss, an empty send interval becomes "30", and so does anything below 30. Text
        // that parseInt rejects, such as non-digits or a value beyond int range, is caught and
        // also reset to "30". For example, "12" becomes "30" and "45" is kept.
        edt_move.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                try {
                    if (edt_move.getText().toString().isEmpty()) {
                        Toast.makeText(Configs.context, "زمان ارسال نمیتواند خالی باشد", Toast.LENGTH_LONG).show();
                        edt_move.setText("30");
                    }
                    if (Integer.parseInt(edt_move.getText().toString()) < 30) {
                        Toast.makeText(Configs.context, "زمان ارسال نمیتواند کمتر از 30 ثانیه باشد", Toast.LENGTH_LONG).show();
                        edt_move.setText("30");

                    }
                } catch (Exception e) {
                    Toast.makeText(Configs.context, "زمان ارسال نمیتواند کمتر از 30 ثانیه باشد", Toast.LENGTH_LONG).show();
                    edt_move.setText("30");
                    e.printStackTrace();
                }
            }

        });
        // The stop time follows the same rule as the send interval: empty, unparseable or below 30
        // all become "30".
        edt_stop.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                try {
                    if (edt_stop.getText().toString().isEmpty()) {
                        Toast.makeText(Configs.context, "زمان توقف نمیتواند خالی باشد", Toast.LENGTH_LONG).show();
                        edt_stop.setText("30");
                    }
                    if (Integer.parseInt(edt_stop.getText().toString()) < 30) {
                        Toast.makeText(Configs.context, "زمان توقف نمیتواند کمتر از 30 ثانیه باشد", Toast.LENGTH_LONG).show();
                        edt_stop.setText("30");
                    }
                } catch (Exception e) {
                    Toast.makeText(Configs.context, "زمان توقف نمیتواند کمتر از 30 ثانیه باشد", Toast.LENGTH_LONG).show();
                    edt_stop.setText("30");
                    e.printStackTrace();
                }
            }
        });
        // The angle rule: empty or below 10 becomes "20", above 360 becomes "360", and unparseable
        // text becomes "20". For example, "5" becomes "20", "400" becomes "360" and "90" is kept.
        edt_angle.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                try {
                    if (edt_angle.getText().toString().isEmpty()) {
                        Toast.makeText(Configs.context, "زاویه کمتر از 20 درجه نمیتواند باشد .", Toast.LENGTH_LONG).show();
                        edt_angle.setText("20");

                    }
                    if (Integer.parseInt(edt_angle.getText().toString()) < 10) {
                        Toast.makeText(Configs.context, "زاویه کمتر از 10 درجه نمیتواند باشد .", Toast.LENGTH_LONG).show();
                        edt_angle.setText("20");

                    }
                    if (Integer.parseInt(edt_angle.getText().toString()) > 360) {
                        Toast.makeText(Configs.context, "زاویه بیشتر از 360 درجه نمیتواند باشد .", Toast.LENGTH_LONG).show();
                        edt_angle.setText("360");

                    }

                } catch (Exception e) {
                    Toast.makeText(Configs.context, "زاویه کمتر از 20 درجه نمیتواند باشد .", Toast.LENGTH_LONG).show();
                    edt_angle.setText("20");
                    e.printStackTrace();
                }
            }
        });

        // Each switch is on exactly when its parameter is "1". Protocol reads these same
        // parameters to decide which IO values go into a record.
        sw_percent_battery.setChecked(Configs.Param50130.equals("1"));
        sw_volt.setChecked(Configs.Param50120.equals("1"));
        sw_gps.setChecked(Configs.Param50070.equals("1"));
        sw_gsm.setChecked(Configs.Param50030.equals("1"));
        sw_plug.setChecked(Configs.Param11500.equals("1"));
        sw_car.setChecked(Configs.Param1.equals("1"));

        //        region save btn
        btn_save.setOnClickListener(view -> {
            // Switch states become 1 or 0 here and are stored as the strings "1" or "0", the form
            // that the Param fields are compared against.
            int gps = sw_gps.isChecked() ? 1 : 0;
            int gsm = sw_gsm.isChecked() ? 1 : 0;
            int volt = sw_volt.isChecked() ? 1 : 0;

            int car = sw_car.isChecked() ? 1 : 0;
            int percent_battery = sw_percent_battery.isChecked() ? 1 : 0;
            int plug = sw_plug.isChecked() ? 1 : 0;

            // Save re-checks the fields because focus listeners may not have run. Here the lower
            // bound for move and stop is 10. A value that does not parse resets as on focus loss.
            try {
                if (edt_angle.getText().toString().isEmpty()) {
                    edt_angle.setText("20");
                }
                if (Integer.parseInt(edt_angle.getText().toString()) < 10) {
                    edt_angle.setText("20");
                }
                if (Integer.parseInt(edt_angle.getText().toString()) > 360) {
                    edt_angle.setText("360");
                }
            } catch (NumberFormatException e) {
                edt_angle.setText("20");
            }
            try {
                if (edt_move.getText().toString().isEmpty()) {
                    edt_move.setText("30");
                }
                if (Integer.parseInt(edt_move.getText().toString()) < 10) {
                    edt_move.setText("30");
                }
            } catch (NumberFormatException e) {
                edt_move.setText("30");
            }
            try {
                if (edt_stop.getText().toString().isEmpty()) {
                    edt_stop.setText("30");
                }
                if (Integer.parseInt(edt_stop.getText().toString()) < 10) {
                    edt_stop.setText("30");
                }
            } catch (NumberFormatException e) {
                edt_stop.setText("30");
            }


            // The device ID is read again at save time. A typed IMEI is written to key 0 only when
            // the device gives none; otherwise key 0 is left untouched.
            final TelephonyManager telephony = ((TelephonyManager) Configs.context.getSystemService(Context.TELEPHONY_SERVICE));
            String imei = "";
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                try {
                    imei = telephony.getImei();
                } catch (Exception ignore) {
                }
            } else {
                try {
                    imei = telephony.getDeviceId();
                } catch (Exception ignored) {
                }
            }

            if (imei == null || imei.equals("")) Configs.set(0, "" + edt_imei.getText().toString());
            // All keys are written before UpdateParams runs, and finish then closes the screen.
            Configs.set(50130, "" + percent_battery);
            Configs.set(50120, "" + volt);
            Configs.set(50070, "" + gps);
            Configs.set(50030, "" + gsm);
            Configs.set(1, "" + car);
            Configs.set(11500, "" + plug);
            Configs.set(10052, edt_angle.getText().toString());
            Configs.set(10000, "" + edt_stop.getText().toString());
            Configs.set(10050, "" + edt_move.getText().toString());

            Toast.makeText(Configs.context, "ذخیره شد", Toast.LENGTH_LONG).show();

            Configs.UpdateParams();
            finish();
        });
        // endregion
    }

    /**
     * The screen may have been covered by another one, so it registers itself as current_activity
     * again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Configs.current_activity = this;
    }
}
