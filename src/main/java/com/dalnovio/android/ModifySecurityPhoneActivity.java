/*
 * Runs a security check before a sensitive change. The user asks for a code on the bound phone or
 * email, types it, and the server checks it. type picks the channel for both the code request and
 * the check, and changeType toggles it after making sure an email is bound. countdown is shared by
 * both code requests, so one running countdown blocks either channel, and runnable ticks it down
 * once a second to refresh the button label. When the check passes, nextScreen builds the
 * follow-up screen and carries the code to it.
 */
package com.dalnovio.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.dalnovio.android.net.MyCallBack;
import com.dalnovio.android.net.NetHelper;
import com.dalnovio.android.net.model.CommonModel;
import com.dalnovio.android.net.model.LoginModel;
import com.dalnovio.android.net.module.LoginModule;
import com.dalnovio.android.utils.AndroidUtil;
import com.dalnovio.android.utils.UIUtil;
import com.dalnovio.android.utils.Validator;

/**
 * Confirms the user's identity with a code sent to the bound phone or email. On success it opens
 * the screen for the "changeType" extra and closes itself.
 */
public class ModifySecurityPhoneActivity extends BaseAppCompatActivity implements View.OnClickListener {

    /**
     * tvPhone shows the masked phone or email the code goes to; tvGetCode is the request button,
     * which also shows the remaining seconds.
     */
    TextView tvPhone, tvGetCode;
    EditText editCode;
    String phone;
    String email;
    /**
     * Seconds until another code may be requested; 0 means idle, and any other value makes
     * getSMSCode and getEmailCode return at once.
     */
    int countdown = 0;
    /**
     * Flipped only by changeType and not reset on resume, so the chosen channel survives returning
     * to this screen.
     */
    int type = 1;//1: phone, 2: email

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_security_phone);
        setTitle(getString(R.string.secure_verification));
        tvPhone = findViewById(R.id.tvPhone);
        tvGetCode = findViewById(R.id.tvGetCode);
        tvGetCode.setOnClickListener(this);
        editCode = findViewById(R.id.editCode);

    }

    /**
     * Phone and email are read on every resume, so values stored while another screen was on top
     * are used. The label shows the channel that type keeps.
     */
    @Override
    protected void onResume() {
        super.onResume();
        phone = AndroidUtil.getSPString("phone");
        email = AndroidUtil.getSPString("email");
        // The masked value sits between two grey bold fragments and shows in pink; the phone label
        // is set first and replaced when type is 2.
        String hindPhone = "<font color='#9899A1'><b>"+getString(R.string.use_secure_mobile)+"</b></font><font color='#FF7C90'><b>" + Validator.hidePhone(phone) + "</b></font><font color='#9899A1'><b>"+getString(R.string.get_sms_code)+"</b></font>";
        tvPhone.setText(Html.fromHtml(hindPhone));
        if (type == 2) {
            String hindEmail = "<font color='#9899A1'><b>"+getString(R.string.use_secure_email)+"</b></font><font color='#FF7C90'><b>" + Validator.hideEmail(email) + "</b></font><font color='#9899A1'><b>"+getString(R.string.get_sms_code)+"</b></font>";
            tvPhone.setText(Html.fromHtml(hindEmail));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvGetCode:
                // Any type other than 1 uses email.
                if (type == 1) {
                    getSMSCode();
                } else {
                    getEmailCode();
                }
                break;
        }
    }

    public void getSMSCode() {
        if (countdown != 0) {
            return;
        }
        // Set before the request so repeat taps during the call are ignored; it is reset to 0 on
        // an error code or a transport failure so the button works again.
        countdown = 60;
        showProgressDialog();
        NetHelper.getInstance().getNetModule(LoginModule.class).getOldPhoneCode().enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {
                dismissProgressDialog();
                Gson gson = new Gson();
                LoginModel model = gson.fromJson(response.body(), LoginModel.class);
                if (model.getCode() == 0) {
                    UIUtil.showToast(R.string.code_sended);
                    // The first tick runs one second after the server confirms, not when the
                    // button was tapped.
                    UIUtil.postRunDelayOnMain(runnable, 1000);
                } else {
                    countdown = 0;
                    UIUtil.showToast(model.getMsg());
                }
            }

            @Override
            public void onMyFailure(Throwable t) {
                countdown = 0;
                dismissProgressDialog();
            }
        });
    }

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Counts down from 60: the first run shows "59 S", and the sixtieth reaches 0,
            // restores the label and stops by not posting again.
            countdown--;
            if (countdown == 0) {
                tvGetCode.setText(getString(R.string.get_check_code));
                // removeCallbacks also clears any copy of this runnable still queued on the shared
                // handler.
                UIUtil.handler.removeCallbacks(this);
            } else {
                tvGetCode.setText(countdown + " S");
                UIUtil.postRunDelayOnMain(this, 1000);
            }
        }
    };

    public void verificationSMS(View view) {
        String code = editCode.getText().toString();
        // Only empty input is refused here; the code's format is left to the server.
        if (code.isEmpty()) {
            UIUtil.showToast(getString(R.string.input_code));
            return;
        }
        showProgressDialog();
        LoginModule module = NetHelper.getInstance().getNetModule(LoginModule.class);
        // The channel follows type at the moment of the tap, so toggling after requesting a phone
        // code sends the typed code to the email check.
        if (type == 1) {
            module.verificationSMS(code).enqueue(new MyCallBack<String>(TAG) {
                @Override
                public void onMyResponse(MyResponse<String> response) {
                    dismissProgressDialog();
                    Gson gson = new Gson();
                    LoginModel model = gson.fromJson(response.body(), LoginModel.class);
                    if (model.getCode() == 0) {
                        UIUtil.showToast(R.string.validation_successful);
                        // The follow-up screen gets the verified code as the "code" extra, and
                        // this screen is finished so going back does not return here.
                        startActivity(nextScreen(code));
                        finish();
                    } else {
                        UIUtil.showToast(model.getMsg());
                    }
                }

                @Override
                public void onMyFailure(Throwable t) {
                    dismissProgressDialog();
                }
            });
        } else {
            module.verificationEmail(code).enqueue(new MyCallBack<String>(TAG) {
                @Override
                public void onMyResponse(MyResponse<String> response) {
                    dismissProgressDialog();
                    Gson gson = new Gson();
                    LoginModel model = gson.fromJson(response.body(), LoginModel.class);
                    if (model.getCode() == 0) {
                        UIUtil.showToast(R.string.validation_successful);
                        startActivity(nextScreen(code));
                        finish();
                    } else {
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

    /**
     * "password" leads to ChangePasswordActivity with the verified code, "email" to
     * ChangeEmailActivity, anything else to ChangePhoneActivity.
     */
    private Intent nextScreen(String code) {
        // String.valueOf turns a missing extra into the text "null", so equals never sees null and
        // the phone screen is chosen.
        String changeType = String.valueOf(getIntent().getStringExtra("changeType"));
        Class<?> next = changeType.equals("password") ? ChangePasswordActivity.class
                : changeType.equals("email") ? ChangeEmailActivity.class : ChangePhoneActivity.class;
        return new Intent(this, next).putExtra("code", code);
    }

    public void changeType(View view) {
        // email is read in onResume, so after binding in BindMailboxActivity and returning, the
        // new address is found here; an empty email leaves type unchanged and offers the binding
        // screen.
        if (email.isEmpty()) {
            showDialog();
            return;
        }
        if (type == 1) {
            type = 2;
            String hindEmail = "<font color='#9899A1'><b>"+getString(R.string.use_secure_email)+"</b></font><font color='#FF7C90'><b>" + Validator.hideEmail(email) + "</b></font><font color='#9899A1'><b>"+getString(R.string.get_sms_code)+"</b></font>";
            tvPhone.setText(Html.fromHtml(hindEmail));
        } else {
            type = 1;
            String hindPhone = "<font color='#9899A1'><b>"+getString(R.string.use_secure_mobile)+"</b></font><font color='#FF7C90'><b>" + Validator.hidePhone(phone) + "</b></font><font color='#9899A1'><b>"+getString(R.string.get_sms_code)+"</b></font>";
            tvPhone.setText(Html.fromHtml(hindPhone));
        }
    }

    private void showDialog() {
        showMsgDialog(getString(R.string.tips), getString(R.string.unbound_email), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // The dialog's listener opens the binding screen; this screen stays below it and
                // re-reads the email when it resumes.
                startActivity(new Intent(ModifySecurityPhoneActivity.this, BindMailboxActivity.class));
            }
        });
    }

    public void getEmailCode() {
        if (countdown != 0) {
            return;
        }
        countdown = 60;
        showProgressDialog();
        NetHelper.getInstance().getNetModule(LoginModule.class).getOldEmailCode().enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {
                dismissProgressDialog();
                Gson gson = new Gson();
                // Parsed as CommonModel, while the phone path uses LoginModel; both treat code 0
                // as sent and show the server message otherwise.
                CommonModel model = gson.fromJson(response.body(), CommonModel.class);
                if (model.getCode() == 0) {
                    UIUtil.showToast(R.string.code_sended);
                    UIUtil.postRunDelayOnMain(runnable, 1000);
                } else {
                    countdown = 0;
                    UIUtil.showToast(model.getMsg());
                }
            }

            @Override
            public void onMyFailure(Throwable t) {
                // Clearing countdown lets the user ask for a code again right away after a network
                // failure.
                countdown = 0;
                dismissProgressDialog();
            }
        });
    }
}
