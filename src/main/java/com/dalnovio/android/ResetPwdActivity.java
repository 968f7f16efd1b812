/*
 * Resets an account password by email in two steps. First, getEmailCode asks the server to send a
 * code to the entered address. Then doResetPwd, run from the reset button, sends the address, that
 * code and the new password. Both calls parse the reply body with Gson into CommonModel and treat
 * code 0 as success; any other code toasts the server message. A network failure only closes the
 * progress dialog.
 */
package com.dalnovio.android;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;
import com.dalnovio.android.net.MyCallBack;
import com.dalnovio.android.net.NetHelper;
import com.dalnovio.android.net.model.CommonModel;
import com.dalnovio.android.net.module.LoginModule;
import com.dalnovio.android.utils.CommonUitl;
import com.dalnovio.android.utils.LogUtil;
import com.dalnovio.android.utils.UIUtil;

/**
 * 重置密码，
 */
public class ResetPwdActivity extends BaseAppCompatActivity {


    /**
     * The reset button is wired here in code, while getEmailCode takes a View, the shape of a
     * layout onClick handler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pwd);
        LogUtil.i(TAG, "onCreate()");
        setTitle(getString(R.string.reset_password));
        Button btDoResetPwd = findViewById(R.id.btDoResetPwd);
        btDoResetPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doResetPwd();
            }
        });

    }

    public void getEmailCode(View view) {
        EditText etEmail = findViewById(R.id.etEmail);
        String email = etEmail.getText().toString();
        if (CommonUitl.isEmpty(email) || email.length() < 6) {
            UIUtil.showToast(R.string.input_email);
        } else {
            showProgressDialog();
            NetHelper.getInstance()
                    .getNetModule(LoginModule.class)
                    .getEmailCode(email)
                    .enqueue(new MyCallBack<String>(TAG) {
                        @Override
                        public void onMyResponse(MyResponse<String> response) {
                            dismissProgressDialog();
                            // The raw body string is parsed directly, and only its code and
                            // message are read.
                            CommonModel commonModel = new Gson().fromJson(response.body(), CommonModel.class);
                            if (commonModel.getCode() == 0) {
                                UIUtil.showToast(getString(R.string.Captcha_email_sent));
                            } else {
                                UIUtil.showToast(commonModel.getMsg());
                            }
                        }

                        @Override
                        public void onMyFailure(Throwable t) {
                            dismissProgressDialog();
                        }
                    });
        }
    }

    //重置密码
    public void doResetPwd() {
        // Reads the address fresh from the field; the checks below cover only the password and the
        // code.
        EditText etEmail = findViewById(R.id.etEmail);
        String email = etEmail.getText().toString();

        EditText etPwd = findViewById(R.id.etNewPwd);
        String pwd = etPwd.getText().toString();
        // The password must be 6 to 20 characters inclusive: lengths 6 and 20 pass, while 5 and 21
        // are refused before the code is even read.
        if (pwd == null || pwd.length() < 6 || pwd.length() > 20) {
            UIUtil.showToast(getString(R.string.Password_length_required));
            return;
        }
        EditText etCheckCode = findViewById(R.id.etCheckCode);
        String checkCode = etCheckCode.getText().toString();
        if (CommonUitl.isEmpty(checkCode)) {
            UIUtil.showToast(R.string.set_code_please);
            return;
        }
        showProgressDialog();
        NetHelper.getInstance()
                .getNetModule(LoginModule.class)
                .doResetPwd(email, checkCode, pwd)
                .enqueue(new MyCallBack<String>(TAG) {
                    @Override
                    public void onMyResponse(MyResponse<String> response) {
                        dismissProgressDialog();
                        CommonModel commonModel = new Gson().fromJson(response.body(), CommonModel.class);
                        // Success closes this screen and returns to the one that opened it; a
                        // failure keeps it open with the entered values intact.
                        if (commonModel.getCode() == 0) {
                            UIUtil.showToast(getString(R.string.operation_succeeded));
                            finish();
                        } else {
                            UIUtil.showToast(commonModel.getMsg());
                        }
                    }

                    @Override
                    public void onMyFailure(Throwable t) {
                        dismissProgressDialog();
                    }
                });
    }
}
