/*
 * Drives a massage-device screen identified by a MAC address from the launching intent. Without
 * that address, the screen closes right after setting its title. One layout click handler,
 * onDoConnClick, dispatches by view id: it either starts the connection or selects one of four
 * mode buttons. Selecting a mode first resets all four buttons to their plain icons and then gives
 * the chosen one its highlighted icon, so at most one mode looks selected.
 */
package com.dalnovio.android;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalnovio.android.ble.BleDevice;
import com.dalnovio.android.ble.BleScanner;
import com.dalnovio.android.utils.LogUtil;
import com.dalnovio.android.utils.UIUtil;

public class DeviceQMeterActivity extends BaseAppCompatActivity {


    String macAddress;
    /**
     * Once targetDevice is set, initConn returns without doing anything.
     */
    BleDevice targetDevice;
    ImageButton ibtPress;
    ImageButton ibtMassage;
    ImageButton ibtPercussion;
    ImageButton ibtKneading;
    TextView tvPower;
    TextView tvAllTitle;
    TextView tvConnStatus;
    ProgressBar progressBar;
    LinearLayout linePower;
    ImageView imgPower;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_q_meter);
        macAddress = getIntent().getStringExtra("macAddress");
        tvAllTitle = findViewById(R.id.tvAllTitle);
        // The title is set before the MAC check, so it is applied even on the path that finishes
        // at once.
        tvAllTitle.setText(getIntent().getStringExtra("title"));
        if (null == macAddress) {
            LogUtil.e(TAG, "macAddress is null");
            finish();
            return;
        }
        ibtPress = findViewById(R.id.ibtPress);
        ibtPercussion = findViewById(R.id.ibtPercussion);
        ibtKneading = findViewById(R.id.ibtKneading);
        ibtMassage = findViewById(R.id.ibtMassage);
        tvConnStatus = findViewById(R.id.tvConnStatus);
        progressBar = findViewById(R.id.progressBar);
        linePower = findViewById(R.id.linePower);
        tvPower = findViewById(R.id.tvPower);
        imgPower = findViewById(R.id.imgPower);
    }

    public void onDoConnClick(View view) {
        switch (view.getId()) {
            case R.id.btConnDevice:
                initConn();
                break;
            case R.id.ibtPress:
                // Each mode case follows the same two steps, resetting all buttons and then
                // highlighting its own. Swapping that order would leave no button highlighted.
                initIbtBg();
                ibtPress.setBackgroundResource(R.mipmap.ic_anya_true);
                break;
            case R.id.ibtPercussion:
                initIbtBg();
                ibtPercussion.setBackgroundResource(R.mipmap.ic_qiaoji_true);
                break;
            case R.id.ibtKneading:
                initIbtBg();
                ibtKneading.setBackgroundResource(R.mipmap.ic_rounie_true);
                break;
            case R.id.ibtMassage:
                initIbtBg();
                ibtMassage.setBackgroundResource(R.mipmap.ic_tuina_true);
                break;
        }
    }

    private void initConn() {
        // initConn runs three checks in order. Bluetooth must be enabled, no device may already be
        // held, and the progress bar must not be visible. A visible bar means a scan is already
        // under way, so a second tap only shows a toast.
        if (!BleScanner.getInstance(getApplicationContext()).isBLEEnable()) {
            UIUtil.showToast(R.string.open_ble);
            return;
        }
        if (null != targetDevice) {
            return;
        }
        if (View.VISIBLE == progressBar.getVisibility()) {
            UIUtil.showToast(getString(R.string.prompt_scaning));
            return;
        }
        tvConnStatus.setText(R.string.scanning);
        // The visibility of the progress bar is the scanning flag that the guard above reads, so
        // the status text and the bar are changed together.
        progressBar.setVisibility(View.VISIBLE);

    }

    private void initPower(float power) {
        linePower.setVisibility(View.VISIBLE);
        tvPower.setText((int) power + "%");
        if (power > 80) {
            imgPower.setBackgroundResource(R.mipmap.battery6);
        } else if (power <= 80 && power > 60) {
            imgPower.setBackgroundResource(R.mipmap.battery5);
        } else if (power <= 60 && power > 40) {
            imgPower.setBackgroundResource(R.mipmap.battery4);
        } else if (power <= 40 && power > 20) {
            imgPower.setBackgroundResource(R.mipmap.battery3);
        } else if (power <= 20 && power >= 10) {
            imgPower.setBackgroundResource(R.mipmap.battery2);
        } else if (power < 10) {
            imgPower.setBackgroundResource(R.mipmap.battery1);
        }
    }

    private void initIbtBg() {
        ibtPress.setBackgroundResource(R.mipmap.ic_anya);
        ibtPercussion.setBackgroundResource(R.mipmap.ic_qiaoji);
        ibtKneading.setBackgroundResource(R.mipmap.ic_rounie);
        ibtMassage.setBackgroundResource(R.mipmap.ic_tuina);
    }

}
