/*
 * Lets the user set a new security email in two steps. getSMSCode sends a verification code to the
 * typed address and starts a 60-second countdown on tvGetCode; editPhone then submits the address
 * together with the typed code. The countdown field is shared by the request callback and the
 * timer runnable, and any nonzero value blocks a new code request. After a successful update, the
 * address is saved locally under "email" and the screen closes.
 */
package com.dalnovio.android;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.dalnovio.android.net.MyCallBack;
import com.dalnovio.android.net.NetHelper;
import com.dalnovio.android.net.model.LoginModel;
import com.dalnovio.android.net.module.LoginModule;
import com.dalnovio.android.utils.AndroidUtil;
import com.dalnovio.android.utils.UIUtil;
import com.dalnovio.android.utils.Validator;

/**
 * 修改安全邮箱
 */
public class ChangeEmailActivity extends BaseAppCompatActivity {
    EditText editEmail;
    EditText editCode;
    TextView tvGetCode;

    int countdown = 0;//倒计时剩余秒数，为0时可以重新获取验证码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_email);
        setTitle(getString(R.string.modify_secure_mailbox));

        editEmail = findViewById(R.id.editEmail);
        editCode=findViewById(R.id.editCode);
        tvGetCode=findViewById(R.id.tvGetCode);
    }

    /**
     * Each run lowers countdown by one, then either shows the seconds left or, at zero, restores
     * the button text and stops. For example, the first run, 1s after the code is sent, shows "59
     * S", and the sixtieth run restores the label.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            countdown--;
            if (countdown == 0) {
                tvGetCode.setText(getString(R.string.get_check_code));
                // Removes any queued copy of this runnable from the shared main handler before
                // stopping.
                UIUtil.handler.removeCallbacks(this);
            } else {
                tvGetCode.setText(countdown + " S");
                UIUtil.postRunDelayOnMain(this, 1000);
            }
        }
    };

    public void getSMSCode(View view){
        String email = editEmail.getText().toString();
        if (!Validator.isEmail(email)){
            UIUtil.showToast(getString(R.string.input_correct_phone_number));
            return;
        }
        // A running countdown means a code was sent less than 60s ago, so the tap is ignored.
        if (countdown!=0){
            return;
        }
        // Set before the request so a second tap during the call is ignored too. Both the
        // rejected-response path and the failure path put it back to 0.
        countdown=60;

        showProgressDialog();
        NetHelper.getInstance()
                .getNetModule(LoginModule.class)
                .getNewEmailCode(email)
                .enqueue(new MyCallBack<String>(TAG) {
                    @Override
                    public void onMyResponse(MyResponse<String> response) {
                        dismissProgressDialog();
                        LoginModel loginModel=new Gson().fromJson(response.body(),LoginModel.class);
                        if (loginModel.getCode()==0){
                            UIUtil.showToast(R.string.code_sended);
                            // The timer starts only after the server confirms the code was sent.
                            UIUtil.postRunDelayOnMain(runnable, 1000);
                        } else {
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

    public void editPhone(View view){
        //有效邮箱
        String email = editEmail.getText().toString();
        // Both the address format and a non-empty code must pass before updateEmail is called; if
        // either fails, nothing is sent.
        if (!Validator.isEmail(email)){
            UIUtil.showToast(getString(R.string.input_correct_phone_number));
            return;
        }

        //输入验证码
        String code=editCode.getText().toString();
        if (code.isEmpty()){
            UIUtil.showToast(getString(R.string.input_code));
            return;
        }

        showProgressDialog();
        NetHelper.getInstance()
                .getNetModule(LoginModule.class)
                .updateEmail(email,code)
                .enqueue(new MyCallBack<String>(TAG) {
                    @Override
                    public void onMyResponse(MyResponse<String> response) {
                        dismissProgressDialog();
                        LoginModel loginModel=new Gson().fromJson(response.body(),LoginModel.class);
                        if (loginModel.getCode()==0){
                            // Saved only after the server returns code 0.
                            AndroidUtil.putString("email", email);
                            UIUtil.showToast(R.string.security_mailbox_modified_successfully);
                            finish();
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
