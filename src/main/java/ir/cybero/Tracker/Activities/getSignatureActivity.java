/*
 * Collects a recipient's name, national code, mobile number and drawn signature to close one
 * mission, then uploads them along with the last known location. onCreate reads the mission_id
 * extra and closes at once if it is missing, empty or "0". On Android 6.0 and later the save
 * button first asks for storage permission; once the prompt returns, save shows a confirmation
 * dialog whose positive button runs saveAfter. saveAfter validates the fields, renders the
 * signature view to a JPEG in the cache directory and sends a multipart endMission request. An
 * error_code of 0 opens MissionDetailsActivity and closes this screen.
 */
package ir.cybero.Tracker.Activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ir.cybero.Tracker.Configs;
import ir.cybero.Tracker.Data;
import ir.cybero.Tracker.Models.APIModel;
import ir.cybero.Tracker.R;
import ir.cybero.Tracker.utility.SingleTouchEventView;
import ir.cybero.Tracker.utility.utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class getSignatureActivity extends Activity {

    LinearLayout loading ;
    SingleTouchEventView singleTouchEventView;
    EditText edt_fullname ;
    EditText edt_national_code ;
    EditText edt_mobile ;

    /**
     * Filled from the launching Intent's extras in onCreate and sent unchanged as the mission
     * identifier in endMission.
     */
    String mission_id = "";

    /**
     * Only length and prefix are checked: "09123456789" passes, while "9123456789" (10 characters)
     * and "08123456789" fail.
     */
    private boolean isValidMobile(@NonNull String phone) {
        if(phone.length() != 11) {
            return false;
        } else {
            return phone.startsWith("09");
        }
    }

    /**
     * Accepts a 10-digit code whose last digit equals a check digit computed from the first nine.
     */
    private boolean isValidNationalCode(@NonNull String code) {
        String[] invalidCodes = {
                "0000000000", "1111111111", "2222222222", "3333333333",
                "4444444444", "5555555555", "6666666666", "7777777777",
                "8888888888", "9999999999"
        };

        if (code.trim().isEmpty()) return false;
        if (code.length() != 10) return false;
        // Codes made of one repeated digit are rejected up front, even if their checksum would
        // match.
        if (Arrays.asList(invalidCodes).contains(code)) return false;

        // Weighted checksum over the first nine digits
        int sum = 0;
        for (int i = 0; i < 9; i++) {
            // Weights run from 10 down to 2; for "0012345679" the sum is
            // 0*10+0*9+1*8+2*7+3*6+4*5+5*4+6*3+7*2 = 112.
            sum += Character.getNumericValue(code.charAt(i)) * (10 - i);
        }

        int m = sum % 11;
        // A remainder below 2 is itself the check digit; otherwise the check digit is 11 minus the
        // remainder. Here 112 % 11 = 2 gives 9, so "0012345679" is accepted.
        int check = (m < 2) ? m : (11 - m);
        return Character.getNumericValue(code.charAt(9)) == check;
    }

    private void save() {
        // The dialog is built on Configs.current_activity, which onCreate sets to this activity.
        AlertDialog.Builder alert = new AlertDialog.Builder(Configs.current_activity);
        alert.setMessage("از انجام این کار مطمئن هستید؟")//set message
                .setPositiveButton("پایان ماموریت",(dialog, id) -> {//set positive button
                    // Validation and upload start only after the user confirms in this dialog.
                    saveAfter();
                    dialog.dismiss();
                });
        alert.setNegativeButton("لغو",(dialog, id) -> {//set negative button
                    dialog.dismiss();
                }).show();
    }

    private void saveAfter() {
        String fullname = edt_fullname.getText().toString() ;
        String national_code = edt_national_code.getText().toString() ;
        String mobile = edt_mobile.getText().toString() ;
        // The checks run in order and stop at the first failure, each showing its own Toast; the
        // name needs at least three characters.
        if(fullname.length() < 3) {
            Toast.makeText(Configs.context,"نام و نام خانوادگی تحویل گیرنده را به صورت کامل وارد کنید",Toast.LENGTH_LONG).show();
        }
        else if( national_code.length() > 0 && !isValidNationalCode(national_code)){
            Toast.makeText(Configs.context,"کد ملی دریافت کننده را به صورت صحیح وارد کنید.",Toast.LENGTH_LONG).show();
        }
        else if(!isValidMobile(mobile)) {
            Toast.makeText(Configs.context,"تلفن همراه دریافت کننده را به صورت صحیح وارد کنید.",Toast.LENGTH_LONG).show();
        }
        else {
            singleTouchEventView.setDrawingCacheEnabled(true);
            singleTouchEventView.buildDrawingCache();
            // createBitmap copies the cached drawing, so the cache can be disabled and destroyed
            // right after without losing the image.
            Bitmap bitmap = Bitmap.createBitmap(singleTouchEventView.getDrawingCache());
            singleTouchEventView.setDrawingCacheEnabled(false);
            singleTouchEventView.destroyDrawingCache();
            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Quality 100 is the highest JPEG setting, so the image gets the least compression
                // loss.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                // The file name is the same on every attempt, so each save overwrites the previous
                // signature image.
                File f = new File(Configs.context.getCacheDir(),"sig.jpg");
                f.createNewFile();
                try (FileOutputStream fos = new FileOutputStream(f)) {
                    fos.write(byteArray);
                    fos.flush();
                }
                RequestBody data = RequestBody.create(MediaType.parse("image/jpg"),f);
                // The image travels as the multipart part named "sig", with the file's own name.
                MultipartBody.Part file_to_send = MultipartBody.Part.createFormData("sig",f.getName(),data);
                // The coordinates come from Data.LastData and are sent as plain-text form fields
                // next to the recipient details.
                RequestBody longitude = RequestBody.create(MultipartBody.FORM, "" + Data.LastData.getLongitude());
                RequestBody latitude = RequestBody.create(MultipartBody.FORM, "" + Data.LastData.getLatitude());
                RequestBody fullname_r = RequestBody.create(MultipartBody.FORM, fullname);
                RequestBody mobile_r = RequestBody.create(MultipartBody.FORM, mobile);
                RequestBody national_code_r = RequestBody.create(MultipartBody.FORM, national_code);
                Configs.api.endMission(Configs.get(Configs.TokenID) , utility.GetImei(),mission_id,latitude,longitude,fullname_r,national_code_r,mobile_r,file_to_send)
                        .enqueue(new Callback<APIModel>() {
                    @Override
                    public void onResponse(@NonNull Call<APIModel> call, @NonNull Response<APIModel> response) {
                        loading.setVisibility(View.GONE);
                        if(response.body() != null && response.body().error_code == 0){
                            Intent intent = new Intent(Configs.current_activity,MissionDetailsActivity.class);
                            // On success, the reply's data is turned into a string and passed on
                            // as the mission id for the details screen.
                            intent.putExtra("mission_id" , String.valueOf(response.body().data));
                            Configs.current_activity.startActivity(intent);
                            finish();
                        }
                        else if(response.body() != null && response.body().error_code == 1) {
                            // Codes 1 to 3 each show their own message and keep this screen open;
                            // any other code or a null body only hides the loading view.
                            Toast.makeText(Configs.context,"لطفا وارد حساب کاربری خود شوید",Toast.LENGTH_LONG).show();
                        }
                        else if(response.body() != null && response.body().error_code == 2) {
                            Toast.makeText(Configs.context,"اعتبار دستگاه تمام شده است ، لطفا با پشتیبانی تماس بگیرید",Toast.LENGTH_LONG).show();
                        }
                        else if(response.body() != null && response.body().error_code == 3) {
                            Toast.makeText(Configs.context,"این سرویس پیدا نشد یا به اتمام رسیده است",Toast.LENGTH_LONG).show();
                        }
                    }
                    @Override
                    public void onFailure(@NonNull Call<APIModel> call, @NonNull Throwable t) {
                        // Transport failures and the IO errors caught below both show the same
                        // generic message.
                        Toast.makeText(Configs.context,"مشکل در ثبت اطلاعات",Toast.LENGTH_LONG).show();
                        loading.setVisibility(View.GONE);
                    }
                });
            } catch (IOException e) {
                Toast.makeText(Configs.context,"مشکل در ثبت اطلاعات",Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Configs.current_activity = this ;
        setContentView(R.layout.activity_signature);
        Bundle b = getIntent().getExtras();
        if(b != null)
            mission_id = b.getString("mission_id");
        // getString returns null when the extra is absent, so null, empty and "0" are all treated
        // as no mission, and the activity closes before any view lookup.
        if(mission_id == null || mission_id.length() == 0 || mission_id.equals("0")) {
            Toast.makeText(Configs.context,"این سرویس پیدا نشد یا به اتمام رسیده است",Toast.LENGTH_LONG).show();
            finish();
        }
        else {
            this.loading = findViewById(R.id.loading);
            this.edt_fullname = findViewById(R.id.edt_fullname);
            this.edt_national_code = findViewById(R.id.edt_national_code);
            this.edt_mobile = findViewById(R.id.edt_mobile);
            this.singleTouchEventView = findViewById(R.id.singleTouchEventView);
            Button btn_clear = findViewById(R.id.btn_clear_sig);
            Button btn_save = findViewById(R.id.btn_save_sig);
            btn_clear.setOnClickListener(v -> singleTouchEventView.clear());
            btn_save.setOnClickListener(v -> {
                // On API 23 and later, saving waits for the permission prompt with request code 1;
                // older versions go straight to the confirmation dialog.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                } else {
                    save();
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The confirmation dialog follows as soon as the prompt returns, whatever the grant
        // outcome.
        save();
    }

}
