/*
 * Runs a two-step login by phone number. The login button checks the number, rewrites it to start
 * with 98 and sends it. A success response carries a code_id, which is kept in the field, and the
 * view swaps from the number field to the code field. The verify button sends that code_id with a
 * four-character code; on success it saves the returned token under Configs.TokenID and closes the
 * activity. While either request runs, the progress bar takes the place of the pressed button, and
 * each callback first puts that button back.
 */
package ir.cybero.Tracker.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.google.gson.Gson;

import ir.cybero.Tracker.Configs;
import ir.cybero.Tracker.Models.APIModel;
import ir.cybero.Tracker.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
    /**
     * Empty until a successful login response fills it; verify sends whatever it holds.
     */
    public String code_id = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Configs.current_activity = this;
        setContentView(R.layout.activity_login);
        EditText edt_mobile = findViewById(R.id.edt_mobile);
        EditText edt_code = findViewById(R.id.edt_code);
        Button btn_login = findViewById(R.id.btn_login);
        Button btn_verify = findViewById(R.id.btn_verify);
        ProgressBar loading = findViewById(R.id.loading);

        btn_verify.setOnClickListener(v -> {
            String code = edt_code.getText().toString();
            // Only the length is checked, so any four characters are sent.
            if (code.length() != 4) {
                Toast.makeText(Configs.context, "کد وارد شده صحیح نیست", Toast.LENGTH_LONG).show();
                return;
            }
            loading.setVisibility(View.VISIBLE);
            btn_verify.setVisibility(View.GONE);
            Configs.api.verify(code_id, code).enqueue(new Callback<APIModel>() {
                @Override
                public void onResponse(Call<APIModel> call, Response<APIModel> response) {
                    loading.setVisibility(View.GONE);
                    btn_verify.setVisibility(View.VISIBLE);
                    // Retrofit gives a null body for non-2xx responses; the button is already
                    // restored, so the user can simply retry.
                    if (response.body() == null) return;
                    // Error codes other than those listed do nothing beyond restoring the button.
                    switch (response.body().error_code) {
                        case 0: //success
                            Gson converter = new Gson();
                            if (response.body().data == null) return;
                            try {
                                // The data field is turned back into JSON text and parsed so
                                // fields can be read by name; if it is not a JSON object, the
                                // exception is only logged and the activity stays open.
                                JSONObject data = new JSONObject(converter.toJson(response.body().data));
                                // optString yields an empty string when the key is missing, and
                                // that value is stored as is.
                                String token = data.optString("token");
                                Configs.set(Configs.TokenID, token);
                                FirebaseMessaging.getInstance().getToken();
                                finish();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        case 1: //wrong code
                            Toast.makeText(Configs.context, "کد وارد شده صحیح نیست", Toast.LENGTH_LONG).show();
                            break;
                        case 2: //expired code
                            Toast.makeText(Configs.context, "کد وارد شده منقضی شده است ، لطفا مجدد درخواست نمایید", Toast.LENGTH_LONG).show();
                            break;
                    }
                }

                @Override
                public void onFailure(Call<APIModel> call, Throwable t) {
                    // Same recovery as the login request: the verify button comes back and the
                    // entered code is kept.
                    Toast.makeText(Configs.context, "اینترنت خود را بررسی کنید", Toast.LENGTH_LONG).show();
                    loading.setVisibility(View.GONE);
                    btn_verify.setVisibility(View.VISIBLE);
                }
            });
        });
        btn_login.setOnClickListener(v -> {
            String mobile = edt_mobile.getText().toString();
            // For example 09123456789 passes, having 11 characters and starting with 09; the other
            // characters are not checked to be digits.
            if (mobile.length() != 11 || !mobile.startsWith("09")) {
                Toast.makeText(Configs.context, "شماره تلفن همراه وارد شده اشتباه است", Toast.LENGTH_LONG).show();
                return;
            }
            // Drops the leading 0 and prefixes 98, so 09123456789 becomes 989123456789.
            mobile = "98" + mobile.substring(1);
            loading.setVisibility(View.VISIBLE);
            btn_login.setVisibility(View.GONE);
            Configs.api.login(mobile).enqueue(new Callback<APIModel>() {
                @Override
                public void onResponse(Call<APIModel> call, Response<APIModel> response) {
                    loading.setVisibility(View.GONE);
                    btn_login.setVisibility(View.VISIBLE);
                    if (response.body() == null) return;
                    switch (response.body().error_code) {
                        case 0: //success
                            Gson converter = new Gson();
                            if (response.body().data == null) return;
                            try {
                                JSONObject data = new JSONObject(converter.toJson(response.body().data));
                                code_id = data.optString("code_id");
                                // The login button was made visible again at the top of this
                                // callback, so it is hidden here along with the number field while
                                // the code controls appear.
                                btn_login.setVisibility(View.GONE);
                                edt_mobile.setVisibility(View.GONE);
                                btn_verify.setVisibility(View.VISIBLE);
                                edt_code.setVisibility(View.VISIBLE);
                            } catch (JSONException e) {
                                Toast.makeText(Configs.context, e.getMessage(), Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                            }
                            break;
                        case 1: //wait   : number of seconds to wait for next request
                            // The data's string form is parsed as a double and truncated, so a
                            // value rendered as 30.0 becomes 30 seconds.
                            Integer wait = Double.valueOf(response.body().data.toString()).intValue();
                            Toast.makeText(Configs.context, "برای ارسال کد فعالسازی باید " + String.valueOf(wait) + " ثانیه منتظر بمانید.", Toast.LENGTH_LONG).show();
                            break;
                        case 2:
                            Toast.makeText(Configs.context, "حساب کاربری یافت نشد.", Toast.LENGTH_LONG).show();
                            break;
                        case 3:
                            Toast.makeText(Configs.context, "حساب کاربری شما مسدود شده است.", Toast.LENGTH_LONG).show();
                            break;
                    }
                }

                @Override
                public void onFailure(Call<APIModel> call, Throwable t) {
                    // Called for network errors or a response that could not be converted; the
                    // number stays entered for a retry.
                    Toast.makeText(Configs.context, "اینترنت خود را بررسی کنید", Toast.LENGTH_LONG).show();
                    loading.setVisibility(View.GONE);
                    btn_login.setVisibility(View.VISIBLE);
                }
            });
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Configs.current_activity = this;
    }
}
