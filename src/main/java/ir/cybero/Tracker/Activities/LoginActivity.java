package ir.cybero.Tracker.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;

import e6.b_2;
import e6.d_2;
import e6.t_2;

import g4.f_2;

import ir.cybero.Tracker.Configs;
import ir.cybero.Tracker.Models.APIModel;
import ir.cybero.Tracker.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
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
            if (code.length() != 4) {
                Toast.makeText(Configs.context, "کد وارد شده صحیح نیست", Toast.LENGTH_LONG).show();
                return;
            }
            loading.setVisibility(View.VISIBLE);
            btn_verify.setVisibility(View.GONE);
            Configs.api.verify(code_id, code).o(new d_2<APIModel>() {
                @Override
                public void onResponse(b_2<APIModel> call, t_2<APIModel> response) {
                    loading.setVisibility(View.GONE);
                    btn_verify.setVisibility(View.VISIBLE);
                    if (response.a() == null) return;
                    switch (response.a().error_code) {
                        case 0: //success
                            f_2 converter = new f_2();
                            if (response.a().data == null) return;
                            try {
                                JSONObject data = new JSONObject(converter.u(response.a().data));
                                String token = data.optString("token");
                                Configs.set(Configs.TokenID, token);
                                FirebaseMessaging.g().j();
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
                public void onFailure(b_2<APIModel> call, Throwable t) {
                    Toast.makeText(Configs.context, "اینترنت خود را بررسی کنید", Toast.LENGTH_LONG).show();
                    loading.setVisibility(View.GONE);
                    btn_verify.setVisibility(View.VISIBLE);
                }
            });
        });
        btn_login.setOnClickListener(v -> {
            String mobile = edt_mobile.getText().toString();
            if (mobile.length() != 11 || !mobile.startsWith("09")) {
                Toast.makeText(Configs.context, "شماره تلفن همراه وارد شده اشتباه است", Toast.LENGTH_LONG).show();
                return;
            }
            mobile = "98" + mobile.substring(1);
            loading.setVisibility(View.VISIBLE);
            btn_login.setVisibility(View.GONE);
            Configs.api.login(mobile).o(new d_2<APIModel>() {
                @Override
                public void onResponse(b_2<APIModel> call, t_2<APIModel> response) {
                    if (response.a() == null) return;
                    loading.setVisibility(View.GONE);
                    btn_login.setVisibility(View.VISIBLE);
                    switch (response.a().error_code) {
                        case 0: //success
                            f_2 converter = new f_2();
                            if (response.a().data == null) return;
                            try {
                                JSONObject data = new JSONObject(converter.u(response.a().data));
                                code_id = data.optString("code_id");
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
                            Integer wait = Double.valueOf(response.a().data.toString()).intValue();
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
                public void onFailure(b_2<APIModel> call, Throwable t) {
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
