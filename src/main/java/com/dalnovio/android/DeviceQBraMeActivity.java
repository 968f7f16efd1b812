/*
 * Serves as a device menu page. It shows the logo and device name passed in, and its layout click
 * handlers open history, cycle tracking, customer service or the about page. The logo and
 * deviceName extras are forwarded to the screens that use them. History and the cycle screen
 * replace this page, which finishes without animation. Customer service and about open on top of
 * it.
 */
package com.dalnovio.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnovio.android.utils.AndroidUtil;

public class DeviceQBraMeActivity extends BaseAppCompatActivity implements View.OnClickListener {

    private ImageView tvOnBack;
    private ImageView imgLogo;
    private TextView tvDeviceName;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_q_bra_me);
        init();
    }

    private void init() {
        tvOnBack = findViewById(R.id.tvOnBack);
        imgLogo = findViewById(R.id.imgLogo);
        tvDeviceName = findViewById(R.id.tvDeviceName);
        // tvOnBack is the only view registered with onClick, and onClick just closes the page.
        tvOnBack.setOnClickListener(this);
        setTitle(getString(R.string.title_me));
        AndroidUtil.setImageView(this, imgLogo, getIntent().getStringExtra("logo"));
        tvDeviceName.setText(getIntent().getStringExtra("deviceName"));
    }

    public void goHistory(View view) {
        startActivity(new Intent(getActivity(), BraHistoryActivity.class)
                .putExtra("logo", getIntent().getStringExtra("logo"))
                .putExtra("deviceName", getIntent().getStringExtra("deviceName")));
        // Calling finish after startActivity removes this menu from the back stack, so going back
        // from history does not return here.
        finish();
        overridePendingTransition(0, 0);
    }

    public void goPhysiologicalCycleActivity(View view) {
        String deviceName = getIntent().getStringExtra("deviceName");
        String logo = getIntent().getStringExtra("logo");
        startActivity(new Intent(getActivity(), MenstrualCycleActivity.class)
        .putExtra("deviceName",deviceName).putExtra("logo",logo));
        finish();
        overridePendingTransition(0, 0);
    }

    public void goCustomerService(View view) {
        // Only the logo is forwarded; the customer service page loads its own contact data.
        startActivity(new Intent(getActivity(), CustomerServiceActivity.class)
                .putExtra("logo",getIntent().getStringExtra("logo"))
        );
    }

    public void finish(View view) {
        finish();
        overridePendingTransition(0, 0);

    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View v) {
        // finish(null) works here because that overload never uses its View argument.
        finish(null);
        overridePendingTransition(0, 0);
    }

    public void skipAboutMe(View view) {
        startActivity(new Intent(getActivity(), AboutDeviceActivity.class));
    }


}
