/*
 * Lets the user change the security phone number. getSMSCode sends a code to the typed number and
 * runs a 60-second countdown on tvGetCode; editPhone then submits the number with the code. The
 * shared countdown field blocks a new request while it is nonzero and is reset to 0 on any
 * failure. A successful change wipes local preferences, finishes all open screens and starts
 * SplashActivity again.
 */
package com.dalnovio.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.dalnovio.android.net.MyCallBack;
import com.dalnovio.android.net.NetHelper;
import com.dalnovio.android.net.model.LoginModel;
import com.dalnovio.android.net.module.LoginModule;
import com.dalnovio.android.utils.UIUtil;
import com.dalnovio.android.utils.Validator;

/**
 * 修改安全手机号
 */
public class ChangePhoneActivity extends BaseAppCompatActivity {
    EditText editPhone;
    EditText editCode;
    TextView tvGetCode;

    int countdown = 0;//倒计时剩余秒数，为0时可以重新获取验证码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_security_phone_2);
        setTitle(getString(R.string.modify_secure_mobile_phone));
        editPhone = findViewById(R.id.editPhone);
        editCode = findViewById(R.id.editCode);
        tvGetCode = findViewById(R.id.tvGetCode);
    }

    /**
     * Lowers countdown once per second, showing for example "59 S" one second after the code is
     * sent. At 0 it restores the label and removes itself from the handler.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            countdown--;
            if (countdown == 0) {
                tvGetCode.setText(getString(R.string.get_check_code));
                UIUtil.handler.removeCallbacks(this);
            } else {
                tvGetCode.setText(countdown + " S");
                UIUtil.postRunDelayOnMain(this, 1000);
            }
        }
    };

    public void getSMSCode(View view) {
        String phone = editPhone.getText().toString();
        // The number must pass Validator.isMobile before any request is made.
        if (!Validator.isMobile(phone)) {
            UIUtil.showToast(getString(R.string.input_correct_phone_number));
            return;
        }
        // Taps are ignored while an earlier code is still counting down.
        if (countdown != 0) {
            return;
        }
        // Set before the request so repeated taps during the call are ignored as well.
        countdown = 60;

        showProgressDialog();
        NetHelper.getInstance()
                .getNetModule(LoginModule.class)
                .getNewPhoneCode(phone)
                .enqueue(new MyCallBack<String>(TAG) {
                    @Override
                    public void onMyResponse(MyResponse<String> response) {
                        dismissProgressDialog();
                        LoginModel loginModel = new Gson().fromJson(response.body(), LoginModel.class);
                        if (loginModel.getCode() == 0) {
                            UIUtil.showToast(R.string.code_sended);
                            // The countdown starts only after the server reports the code as sent.
                            UIUtil.postRunDelayOnMain(runnable, 1000);
                        } else {
                            // A rejected request frees the button at once.
                            countdown = 0;
                            UIUtil.showToast(loginModel.getMsg());
                        }
                    }

                    @Override
                    public void onMyFailure(Throwable t) {
                        countdown = 0;
                        dismissProgressDialog();
                    }
                });
    }

    /**
     * 修改手机号成功后清除本地数据并重新启动应用
     */
    public void editPhone(View view) {
        String phone = editPhone.getText().toString();
        // Both the number and a non-empty code must pass before updatePhone is called.
        if (!Validator.isMobile(phone)) {
            UIUtil.showToast(getString(R.string.input_correct_phone_number));
            return;
        }

        //输入验证码
        String code = editCode.getText().toString();
        if (code.isEmpty()) {
            UIUtil.showToast(getString(R.string.input_code));
            return;
        }

        showProgressDialog();
        NetHelper.getInstance()
                .getNetModule(LoginModule.class)
                .updatePhone(phone, code)
                .enqueue(new MyCallBack<String>(TAG) {
                    @Override
                    public void onMyResponse(MyResponse<String> response) {
                        dismissProgressDialog();
                        LoginModel loginModel = new Gson().fromJson(response.body(), LoginModel.class);
                        // Order matters here. Preferences are cleared with commit, which writes
                        // synchronously, before the screens close and the splash starts, so the
                        // restarted app sees no stored data.
                        if (loginModel.getCode() == 0) {
                            UIUtil.showToast(R.string.security_phone_modified_successfully);

                            //修改成功后，删除数据，关闭所有页面，重新启动
                            getSharedPreferences().edit().clear().commit();
                            ((MyApplication)getApplication()).finishAll();
                            // Starts the splash with the launcher action and category.
                            startActivity(new Intent(getApplicationContext(), SplashActivity.class)
                                    .addCategory(Intent.CATEGORY_LAUNCHER)
                                    .setAction(Intent.ACTION_MAIN));
                        } else {
                            UIUtil.showToast(loginModel.getMsg());
                        }
                    }

                    @Override
                    public void onMyFailure(Throwable t) {
                        dismissProgressDialog();
                    }
                });
    }
}
