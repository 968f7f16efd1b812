package com.dalnovio.android;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows a legal text shipped with the app (src/main/assets) under the "title" extra: the user
 * agreement for "type" 1, the privacy policy for "type" 2.
 */
public class WebViewActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        setTitle(getIntent().getStringExtra("title"));
        WebView webView = findViewById(R.id.webView);
        webView.loadUrl(getIntent().getIntExtra("type", 1) == 1
                ? "file:///android_asset/user_agreement.html" : "file:///android_asset/privacy_policy.html");
    }
}
