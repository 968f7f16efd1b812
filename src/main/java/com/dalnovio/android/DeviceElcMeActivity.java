/*
 * Shows a device's "me" page, with the logo and device name taken from the launching intent. Its
 * clickable items are all routed through a single onClick switch. Closing the page, whether by
 * back or by the lineAnmo row, finishes it with no transition animation.
 */
package com.dalnovio.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.dalnovio.android.utils.AndroidUtil;

public class DeviceElcMeActivity extends BaseAppCompatActivity implements View.OnClickListener {
    private ImageView imgLogo;
    private TextView tvDeviceName;
    private CardView cardHardwareUp;
    private CardView cardAboutWe;
    private LinearLayout lineAnmo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_elc_me);
        init();
    }

    private void init() {
        setTitle(getString(R.string.title_me));
        imgLogo = findViewById(R.id.imgLogo);
        tvDeviceName = findViewById(R.id.tvDeviceName);
        cardAboutWe = findViewById(R.id.cardAboutWe);
        cardHardwareUp = findViewById(R.id.cardHardwareUp);
        lineAnmo = findViewById(R.id.lineAnmo);
        // All three views share this activity as their listener, and onClick tells them apart by
        // view id.
        lineAnmo.setOnClickListener(this);
        cardAboutWe.setOnClickListener(this);
        cardHardwareUp.setOnClickListener(this);
        AndroidUtil.setImageView(this, imgLogo, getIntent().getStringExtra("logo"));
        tvDeviceName.setText(getIntent().getStringExtra("deviceName"));
    }

    @Override
    public void onBackPressed() {
        finish();
        // Calling overridePendingTransition(0, 0) right after finish suppresses the exit
        // animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The lineAnmo row acts like back and closes the page the same way onBackPressed does.
            case R.id.lineAnmo:
                finish();
                overridePendingTransition(0, 0);
                break;
            case R.id.cardAboutWe:
                // The about page opens on top, so this page stays in the back stack.
                startActivity(new Intent(getActivity(), AboutDeviceActivity.class));
                break;
        }

    }
}
