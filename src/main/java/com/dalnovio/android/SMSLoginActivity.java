/*
 * Signs a user in either by email and password or by phone number and a texted code, each through
 * a LoginModule call queued on NetHelper's shared instance. onCreate wires the email button and
 * two tab headers that swap which of two containers is visible, while getLoginSMS and doSMSLogin
 * take a View so they can serve as click handlers and read etPhone and etCheckCode directly. Each
 * request shows the progress dialog first and dismisses it in both the response and failure
 * callbacks. On a code of 0 the returned user entity's token, contact fields and avatar go into
 * shared preferences, finishAll is called on the application, and MainActivity or the phone-update
 * screen is started.
 */
package com.dalnovio.android;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.dalnovio.android.net.MyCallBack;
import com.dalnovio.android.net.NetHelper;
import com.dalnovio.android.net.model.LoginModel;
import com.dalnovio.android.net.module.LoginModule;
import com.dalnovio.android.utils.CommonUitl;
import com.dalnovio.android.utils.LogUtil;
import com.dalnovio.android.utils.UIUtil;

/**
 * 手机验证码登录
 */
public class SMSLoginActivity extends BaseAppCompatActivity {

    public void doRegisterOrLogin(String account, String password){

    }

    /**
     * Opens ResetPwdActivity on top of this screen; nothing here finishes the login activity.
     */
    public void goResetPwd(View view){
        startActivity(new Intent(this,ResetPwdActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        TextView tvLeft = findViewById(R.id.tvLeft);
        View lineLeft = findViewById(R.id.leftLine);
        TextView tvRight = findViewById(R.id.tvRight);
        View lineRight = findViewById(R.id.rightLine);
        View leftContainer = findViewById(R.id.leftContainer);
        View rightContainer = findViewById(R.id.rightContainer);

        EditText etMail = findViewById(R.id.etEmail);
        EditText etPwd = findViewById(R.id.etPwd);
        Button btDoEmailLogin = findViewById(R.id.btDoEmailLogin);
        btDoEmailLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are read when the button is tapped, not when onCreate runs, so the
                // request carries whatever the user typed last.
                showProgressDialog();
                String mail = etMail.getText().toString();
                String pwd = etPwd.getText().toString();
                NetHelper.getInstance().getNetModule(LoginModule.class).doEmailRegisterOrLogin(mail,pwd).enqueue(new MyCallBack<String>(TAG) {
                    @Override
                    public void onMyResponse(MyResponse<String> response) {
                        dismissProgressDialog();
                        // Unlike the two SMS handlers below, which parse response.body() with Gson
                        // themselves, this path lets MyResponse build the LoginModel.
                        LoginModel loginModel = response.getInstance(LoginModel.class);
                        if(loginModel.getCode() == 0){
                            // getDatas returns a nested LoginModel whose user entity carries the
                            // account fields read below.
                            LoginModel loginInfo = loginModel.getDatas();
                            String token = loginInfo.getWxUserEntity().getToken();
                            String phone = loginInfo.getWxUserEntity().getPhone();
                            String email = loginInfo.getWxUserEntity().getEmail();
                            String avatar = loginInfo.getWxUserEntity().getAvatarUrl();
                            // A null token skips all storage and opens WXUpdatePhoneActivity with
                            // the email as an extra; only a present token leads to saving the
                            // fields and opening MainActivity.
                            if(token != null){
                                // Each key goes through its own editor and commit, so these are
                                // four separate synchronous saves whose results are not checked,
                                // whereas doSMSLogin chains one editor and branches on its commit.
                                getSharedPreferences().edit().putString("token",token).commit();
                                getSharedPreferences().edit().putString("phone",phone).commit();
                                getSharedPreferences().edit().putString("avatar",avatar).commit();
                                getSharedPreferences().edit().putString("email",email).commit();
                                // finishAll is called before the next activity starts, in both the
                                // token and no-token branches.
                                getMyApplication().finishAll();
                                startActivity(new Intent(getActivity(), MainActivity.class));
                            }else {
                                getMyApplication().finishAll();
                                startActivity(new Intent(getActivity(), WXUpdatePhoneActivity.class).putExtra("email",email));
                            }
                        }else{
                            // A nonzero code shows the server's message and leaves the user on
                            // this screen to try again.
                            UIUtil.showToast(loginModel.getMsg());
                        }
                    }

                    @Override
                    public void onMyFailure(Throwable t) {
                        // A transport failure only closes the dialog; no message is shown.
                        dismissProgressDialog();
                    }
                });
            }
        });
        // Each tab is a text plus an underline; tapping one shows its container, hides the other,
        // and gives the tapped side mainColor while the other turns gray.
        tvLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leftContainer.setVisibility(View.VISIBLE);
                rightContainer.setVisibility(View.GONE);
                tvLeft.setTextColor(getColor(R.color.mainColor));
                lineLeft.setBackgroundColor(getColor(R.color.mainColor));
                tvRight.setTextColor(Color.GRAY);
                lineRight.setBackgroundColor(Color.GRAY);
            }
        });
        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leftContainer.setVisibility(View.GONE);
                rightContainer.setVisibility(View.VISIBLE);
                tvRight.setTextColor(getColor(R.color.mainColor));
                lineRight.setBackgroundColor(getColor(R.color.mainColor));
                tvLeft.setTextColor(Color.GRAY);
                lineLeft.setBackgroundColor(Color.GRAY);
            }
        });
        LogUtil.i(TAG,"onCreate()");
    }

    /**
     * Requests a login code for the typed phone, which must be exactly 11 characters, so "12345"
     * is stopped with the phone_length toast before any request; only the length is checked, not
     * that the characters are digits.
     */
    public void getLoginSMS(View V){
        String phone = ((EditText) findViewById(R.id.etPhone)).getText().toString();
        if(CommonUitl.isEmpty(phone) || phone.length() != 11){
            UIUtil.showToast(R.string.phone_length);
            return;
        }
        showProgressDialog();
        NetHelper.getInstance().getNetModule(LoginModule.class).getLoginSMS(phone).enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {
                dismissProgressDialog();
                // Code 0 means the code was sent and shows code_sended; any other code shows the
                // server's message.
                LoginModel loginModel = new Gson().fromJson(response.body(),LoginModel.class);
                if(loginModel.getCode() == 0){
                    UIUtil.showToast(R.string.code_sended);
                }else {
                    UIUtil.showToast(loginModel.getMsg());
                }
            }

            @Override
            public void onMyFailure(Throwable t) {
                dismissProgressDialog();
            }
        });
    }

    /**
     * Completes the phone login: the same 11-character rule as getLoginSMS, then a non-empty check
     * code, and only then the request.
     */
    public void doSMSLogin(View V){
        String phone = ((EditText) findViewById(R.id.etPhone)).getText().toString();
        if(CommonUitl.isEmpty(phone) || phone.length() != 11){
            UIUtil.showToast(R.string.phone_length);
            return;
        }

        String checkCode = ((EditText)findViewById(R.id.etCheckCode)).getText().toString();
        if(CommonUitl.isEmpty(checkCode)){
            UIUtil.showToast(R.string.set_code_please);
            return;
        }
        showProgressDialog();

        NetHelper.getInstance().getNetModule(LoginModule.class).doSMSLogin(phone,checkCode).enqueue(new MyCallBack<String>(TAG){
            @Override
            public void onMyResponse(MyResponse<String> response) {
                dismissProgressDialog();
                LoginModel loginModel = new Gson().fromJson(response.body(),LoginModel.class);
                if(loginModel.getCode() == 0){
                    String token = loginModel.getDatas().getWxUserEntity().getToken();
                    String nickName = loginModel.getDatas().getWxUserEntity().getNickName();
                    String avatar = loginModel.getDatas().getWxUserEntity().getAvatarUrl();
                    String email = loginModel.getDatas().getWxUserEntity().getEmail();
                    // All five keys go through one editor so they are committed together; commit
                    // returns false when the write fails, and then the user stays here with only a
                    // log line. Null nickName and avatar are stored as empty strings, while token
                    // and email are passed as received.
                    if(getSharedPreferences().edit()
                            .putString("token",token)
                            .putString("phone",phone)
                            .putString("nickName",nickName==null?"":nickName)
                            .putString("avatar",avatar==null?"":avatar)
                            .putString("email",email)
                            .commit()){
                        // finishAll runs only after the commit succeeded, so MainActivity never
                        // opens without the token having been written.
                        getMyApplication().finishAll();
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        startActivity(intent);
                    }else {
                        LogUtil.e(TAG,"保存token失败");
                    }
                }else {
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
