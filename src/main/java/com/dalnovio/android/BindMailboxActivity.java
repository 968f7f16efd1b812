/*
 * First step of binding or changing an email. It checks the email format and a picture captcha,
 * then passes the email to VerifyMailboxActivity and closes itself. The captcha image and its
 * expected text come from the Code singleton and are always refreshed together; the expected text
 * is lowercased so the comparison ignores case.
 */
package com.dalnovio.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.dalnovio.android.utils.Code;
import com.dalnovio.android.utils.UIUtil;
import com.dalnovio.android.utils.Validator;

/**
 * 绑定/修改邮箱
 */
public class BindMailboxActivity extends BaseAppCompatActivity {
    private EditText editPictureCaptcha;
    private ImageView imgCode;
    private String realCode;
    private EditText editEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_mailbox);

        setTitle(getString(R.string.account_security));

        editPictureCaptcha = findViewById(R.id.editPictureCaptcha);
        editEmail = findViewById(R.id.editEmail);

        imgCode = findViewById(R.id.imgCode);
        imgCode.setImageBitmap(Code.getInstance().createBitmap());
        // Read right after createBitmap so realCode matches the image just shown.
        realCode = Code.getInstance().getCode().toLowerCase();
    }

    // 获取新的验证码
    public void newCode(View view) {
        imgCode.setImageBitmap(Code.getInstance().createBitmap());
        realCode = Code.getInstance().getCode().toLowerCase();
    }


    public void nextStep(View view) {
        String inputEmail = editEmail.getText().toString();
        // The email is checked first, so a bad email reports the email error even when the captcha
        // is also wrong.
        if ( ! Validator.isEmail(inputEmail)){
            UIUtil.showToast(getString(R.string.input_correct_email));
            return;
        }

        // 图形验证码不区分大小写
        String inputPictureCaptcha = editPictureCaptcha.getText().toString().toLowerCase();
        if ( ! inputPictureCaptcha.equals(realCode)){
            UIUtil.showToast(getString(R.string.input_correct_pic_code));
            return;
        }

        Intent intent = new Intent(this, VerifyMailboxActivity.class).putExtra("email", inputEmail);
        startActivity(intent);
        // Closing this screen means going back from verification skips this step.
        finish();
    }
}
