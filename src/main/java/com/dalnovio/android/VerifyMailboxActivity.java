/*
 * Binds the email address passed in the intent to the account through a one-time code. init shows
 * the masked address, getBindEmailCode asks the server to send a code, and bindEmail submits what
 * the user typed. The shared countdown field both drives the resend label through the runnable and
 * blocks repeat requests while it is non-zero.
 */
package com.dalnovio.android;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnovio.android.net.MyCallBack;
import com.dalnovio.android.net.NetHelper;
import com.dalnovio.android.net.model.LoginModel;
import com.dalnovio.android.net.module.LoginModule;
import com.dalnovio.android.utils.AndroidUtil;
import com.dalnovio.android.utils.UIUtil;
import com.dalnovio.android.utils.Validator;

public class VerifyMailboxActivity extends BaseAppCompatActivity {

    String email;
    TextView tvEmail;
    EditText editCode;
    TextView tvGetCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_mailbox);
        init();
    }

    private void init() {

        setTitle(getString(R.string.account_security));

        tvEmail = findViewById(R.id.tvEmail);
        editCode = findViewById(R.id.editCode);
        tvGetCode = findViewById(R.id.tvGetCode);

        email = getIntent().getStringExtra("email");

        // Three HTML font spans: grey prompt text, the masked address in pink, then grey trailing
        // text. Html.fromHtml turns them into styled text.
        String str = "<font color='#9899A1'><b>" + getString(R.string.use_secure_email)
                + "</b></font><font color='#FF7C90'><b>" + Validator.hideEmail(email)
                + "</b></font><font color='#9899A1'><b>" + getString(R.string.get_sms_code) + "</b></font>";

        tvEmail.setText(Html.fromHtml(str));

    }

    public void getBindEmailCode(View view) {

        // A non-zero countdown means a request is in flight or the timer is running, so extra taps
        // are ignored.
        if (countdown != 0) {
            return;
        }

        // Set before the request goes out so a second tap can't start another. Both failure paths
        // put it back to 0 so the user can retry.
        countdown = 60;
        showProgressDialog();
        NetHelper.getInstance().getNetModule(LoginModule.class).getBindEmailCode(email).enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {
                dismissProgressDialog();
                LoginModel model = response.getInstance(LoginModel.class);
                if (model.getCode() == 0) {
                    // Posting with no delay makes the first tick run at once, turning 60 into 59,
                    // then once per second after that.
                    UIUtil.postRunDelayOnMain(runnable,0);
                    UIUtil.showToast(getString(R.string.code_sended));
                }else {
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

    public void bindEmail(View view) {

        String code = editCode.getText().toString();

        if (code.isEmpty()) {
            UIUtil.showToast(getString(R.string.input_code));
            return;
        }


        showProgressDialog();
        NetHelper.getInstance().getNetModule(LoginModule.class).bindEmail(email,code).enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {
                dismissProgressDialog();
                LoginModel model = response.getInstance(LoginModel.class);
                if (model.getCode() == 0) {
                    AndroidUtil.putString("email",email);
                    UIUtil.showToast(getString(R.string.bind_email_success));
                    finish();
                }else {
                    UIUtil.showToast(model.getMsg());
                    // Code 1 is handled like success after its message is shown: the address is
                    // saved and the screen closes.
                    if (model.getCode() == 1) {
                        AndroidUtil.putString("email",email);
                        finish();
                    }
                }

            }

            @Override
            public void onMyFailure(Throwable t) {
                dismissProgressDialog();
            }
        });

    }

    /**
     * Seconds left before another code can be requested; 0 means idle.
     */
    int countdown = 0;
    Runnable runnable = new Runnable() {
        @SuppressLint("SetTextI18n")
        @Override
        public void run() {

            // Decrements before checking, so from 60 the label shows 59 S down to 1 S and then
            // restores the get-code text.
            countdown--;

            if (countdown == 0) {
                tvGetCode.setText(getString(R.string.get_check_code));
                UIUtil.handler.removeCallbacks(runnable);
            }else {
                tvGetCode.setText(countdown + " S");
                UIUtil.postRunDelayOnMain(runnable,1000);
            }

        }
    };

}
