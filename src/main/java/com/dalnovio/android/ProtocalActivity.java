/*
 * Shows the legal information screen and opens two documents in WebViewActivity, telling them
 * apart by an integer type extra and passing a title for each.
 */
package com.dalnovio.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class ProtocalActivity extends BaseAppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protocal);
        setTitle(getString(R.string.law_info));
    }

    /**
     * The View parameter gives the shape of a layout onClick handler; this link sends type 1 with
     * the user agreement title.
     */
    public void goUserProtocal(View view) {
        startActivity(new Intent(getActivity(), WebViewActivity.class)
                .putExtra("type", 1)
                .putExtra("title", getString(R.string.user_protocal)));
    }

    /**
     * 隐私政策
     */
    public void goPrivate(View view) {
        startActivity(new Intent(getActivity(), WebViewActivity.class)
                .putExtra("type", 2)
                .putExtra("title", getString(R.string.private_zhengce)));
    }
}
