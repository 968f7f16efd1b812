package com.dalnovio.android;

import android.content.Intent;
import android.os.Bundle;

import com.dalnovio.android.utils.AndroidUtil;

/**
 * The launcher: with no saved token it opens the login screen, otherwise the main screen.
 */
public class SplashActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        if (AndroidUtil.getSharedPreferences().getString("token", "").isEmpty()) {
            startActivity(new Intent(this, SMSLoginActivity.class));
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }
}
