/*
 * Binds a phone number to an account identified by the unionId or email passed in the intent.
 * getSMS asks the server to text a code to the entered number, and doUpdatePhone submits the
 * number and code with both identifiers. A successful update stores the returned token, phone and
 * avatar, then restarts the app at MainActivity.
 */
package com.dalnovio.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.dalnovio.android.net.MyCallBack;
import com.dalnovio.android.net.NetHelper;
import com.dalnovio.android.net.model.LoginModel;
import com.dalnovio.android.net.module.LoginModule;
import com.dalnovio.android.utils.CommonUitl;
import com.dalnovio.android.utils.LogUtil;
import com.dalnovio.android.utils.UIUtil;

public class WXUpdatePhoneActivity extends BaseAppCompatActivity {

    String unionId;
    String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_phone);

        unionId = getIntent().getStringExtra("unionId");
        email = getIntent().getStringExtra("email");

        // At least one identifier must be present; with both missing the screen finishes.
        if (unionId == null && email == null) {
            LogUtil.e(TAG,"unionId email all is null");
            finish();
        }

    }

    public void getSMS(View v) {

        EditText etPhone = findViewById(R.id.etPhone);
        String phone = etPhone.getText().toString();

        // A number is accepted only when it is non-empty and exactly 11 characters long; anything
        // else gets the phone-length toast and no request.
        if (!CommonUitl.isEmpty(phone) && (phone.length() == 11)) {

            NetHelper.getInstance().getNetModule(LoginModule.class).getLoginSMS(phone).enqueue(new MyCallBack<String>(TAG) {
                @Override
                public void onMyResponse(MyResponse<String> response) {

                    dismissProgressDialog();
                    String result = response.body();

                    // The raw body is parsed with Gson here rather than through
                    // response.getInstance.
                    LoginModel model = new Gson().fromJson(result, LoginModel.class);


                    if (model.getCode() == 0) {
                        UIUtil.showToast(R.string.code_sended);
                    }else {
                        UIUtil.showToast(model.getMsg());
                    }

                }

                @Override
                public void onMyFailure(Throwable t) {
                    dismissProgressDialog();
                }
            });

        }else {
            UIUtil.showToast(R.string.phone_length);
        }
    }

    public void doUpdatePhone(View v) {

        EditText etPhone = findViewById(R.id.etPhone);
        String phone = etPhone.getText().toString();

        // The same 11-character rule as getSMS is checked again, because the number can be edited
        // after the code was sent.
        if (CommonUitl.isEmpty(phone) || !(phone.length() == 11)) {
            UIUtil.showToast(R.string.phone_length);
            return;
        }

        EditText etSMSCode = findViewById(R.id.etCheckCode);
        String checkCode = etSMSCode.getText().toString();

        if (CommonUitl.isEmpty(checkCode)) {
            UIUtil.showToast(R.string.set_code_please);
            return;
        }

        // Both unionId and email are sent as they are, so one of them may be null.
        NetHelper.getInstance().getNetModule(LoginModule.class).updateWXUserPhone(phone,checkCode,unionId,email).enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {
                dismissProgressDialog();
                String body = response.body();
                LoginModel model = new Gson().fromJson(body, LoginModel.class);

                if (model.getCode() == 0) {
                    String token = model.getDatas().getWxUserEntity().getToken();
                    String avatarUrl = model.getWxUserEntity().getAvatarUrl();
                    // commit writes synchronously and reports whether the write succeeded. Every
                    // open activity is closed and MainActivity started only when it returns true.
                    // Otherwise the failure is logged and the user stays here.
                    if (getSharedPreferences().edit().putString("token",token).putString("phone",phone).putString("avatar",avatarUrl).commit()) {

                        getMyApplication().finishAll();
                        startActivity(new Intent(getActivity(),MainActivity.class));
                    }else {
                        LogUtil.e(TAG,"保存token失败");
                    }
                }else {
                    UIUtil.showToast(model.getMsg());
                }

            }

            @Override
            public void onMyFailure(Throwable t) {
                dismissProgressDialog();
            }
        });

    }
}
