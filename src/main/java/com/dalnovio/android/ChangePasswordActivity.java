/*
 * Lets the user set a new password behind a picture captcha drawn on the device. init and newCode
 * show a picture from Code and keep its text, lowercased, in realCode. ok checks the new password,
 * its repeat and the captcha before calling resetPwdPhone. That call sends the phone number saved
 * under "phone" and the SMS code from the launching Intent's "code" extra. Two checkboxes switch
 * each password field between masked and visible text.
 */
package com.dalnovio.android;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.dalnovio.android.net.MyCallBack;
import com.dalnovio.android.net.NetHelper;
import com.dalnovio.android.net.model.CommonModel;
import com.dalnovio.android.net.module.LoginModule;
import com.dalnovio.android.utils.AndroidUtil;
import com.dalnovio.android.utils.Code;
import com.dalnovio.android.utils.UIUtil;

public class ChangePasswordActivity extends BaseAppCompatActivity  implements CompoundButton.OnCheckedChangeListener {
    private ImageView imgCode;
    private EditText editNewPassword;
    private EditText editAgainPassword;
    private EditText editPictureCaptcha;
    private CheckBox imgNewVisible;
    private CheckBox imgAgainVisible;
    /**
     * Lowercased text of the captcha picture now on screen. Because the input is lowercased too,
     * the captcha check ignores case.
     */
    private String realCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        init();
    }

    private void init() {
        imgCode = findViewById(R.id.imgCode);
        editNewPassword = findViewById(R.id.editNewPassword);
        editAgainPassword = findViewById(R.id.editAgainPassword);
        editPictureCaptcha = findViewById(R.id.editPictureCaptcha);
        imgNewVisible = findViewById(R.id.imgNewVisible);
        imgAgainVisible = findViewById(R.id.imgAgainVisible);

        imgNewVisible.setOnCheckedChangeListener(this);
        imgAgainVisible.setOnCheckedChangeListener(this);

        setTitle(getString(R.string.change_password));

        // realCode is read right after the picture is set, so ok compares the input against the
        // image the user sees.
        imgCode.setImageBitmap(Code.getInstance().createBitmap());
        realCode = Code.getInstance().getCode().toLowerCase();
    }

    /**
     * Click handler that replaces the captcha picture and its stored text.
     */
    public void newCode(View view) {
        imgCode.setImageBitmap(Code.getInstance().createBitmap());
        realCode = Code.getInstance().getCode().toLowerCase();
    }


    public void ok(View view){
        String captcha = editPictureCaptcha.getText().toString();
        String newPassword = editNewPassword.getText().toString();
        String againPassword = editAgainPassword.getText().toString();

        // Passwords shorter than 6 characters are refused; this also covers the empty case.
        if (newPassword.isEmpty() || newPassword.length() < 6) {
            UIUtil.showToast(getString(R.string.prompt_psd));
            return;
        }

        // The repeat must match exactly, including case.
        if (!newPassword.equals(againPassword)) {
            UIUtil.showToast(getString(R.string.two_psd_no));
            return;
        }

        // Example: a typed "AbC7" becomes "abc7" and passes when realCode is "abc7".
        if (!captcha.toLowerCase().equals(realCode)) {
            UIUtil.showToast(getString(R.string.input_correct_pic_code));
            return;
        }

        // The request starts only after all three checks pass.
        showProgressDialog();

        //短信验证码由启动本页的Intent传入
        NetHelper.getInstance()
                .getNetModule(LoginModule.class)
                .resetPwdPhone(AndroidUtil.getSPString("phone"),getIntent().getStringExtra("code"), newPassword)
                .enqueue(new MyCallBack<String>(TAG) {
                    @Override
                    public void onMyResponse(MyResponse<String> response) {
                        dismissProgressDialog();
                        CommonModel commonModel=new Gson().fromJson(response.body(),CommonModel.class);
                        // Code 0 means success and closes the screen. Any other code shows the
                        // server's message and keeps what the user typed.
                        if (commonModel.getCode()==0){
                            UIUtil.showToast(getString(R.string.pwd_modified_successfully));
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

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Switches the matching field between visible and masked input.
        switch (buttonView.getId()) {
            case R.id.imgNewVisible:
                if (isChecked) {
                    editNewPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    editNewPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }
                // Moves the cursor back to the end of the text after the input type changes.
                editNewPassword.setSelection(editNewPassword.getText().length());
                break;

            case R.id.imgAgainVisible:
                if (isChecked) {
                    editAgainPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    editAgainPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }
                editAgainPassword.setSelection(editAgainPassword.getText().length());
                break;
        }
    }
}
