/*
 * Hosts the app's three bottom-navigation tabs and runs several background jobs for as long as the
 * screen is alive. onCreate wires navigation, asks for six runtime permissions, and starts
 * KeepBGService once they are all held. It also fetches ad data into shared preferences, which
 * getAdInfo later reads back. If no push registration id has been stored, it registers one with
 * the server. Two Runnables are posted on UIUtil's main-thread handler: a 30 s heartbeat loop and
 * a delayed retry of registration. onDestroy removes both, so they stop with the activity.
 */
package com.dalnovio.android;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import cn.jpush.android.api.JPushInterface;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.dalnovio.android.net.MyCallBack;
import com.dalnovio.android.net.NetHelper;
import com.dalnovio.android.net.model.AppAdModel;
import com.dalnovio.android.net.model.RegIdModel;
import com.dalnovio.android.net.module.ProductModule;
import com.dalnovio.android.net.module.UserModule;
import com.dalnovio.android.service.KeepBGService;
import com.dalnovio.android.utils.AndroidUtil;
import com.dalnovio.android.utils.LogUtil;
import com.dalnovio.android.utils.UIUtil;

public class MainActivity extends BaseAppCompatActivity {

    AppAdModel mAppAdModel;
    long firstTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // commit() writes synchronously, so the "qbra" entry is already cleared (a null putString
        // removes the key) before anything below reads preferences.
        getSharedPreferences().edit().putString("qbra", null).commit();
        BottomNavigationView navView = findViewById(R.id.nav_view);
        // Every tab shows its label, not only the selected one.
        navView.setLabelVisibilityMode(BottomNavigationView.LABEL_VISIBILITY_LABELED);
        // These three destinations are top-level, so the action bar shows no Up arrow on any of
        // them.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_home, R.id.navigation_product2, R.id.navigation_me).build();
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navView, navController);
        // Below API 23 permissions are granted at install, and this block is skipped entirely, so
        // neither the request nor the service start happens there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.RECEIVE_BOOT_COMPLETED) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)) {
                //获取SD卡读写、相机、定位权限
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.CAMERA,
                        Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.RECEIVE_BOOT_COMPLETED,
                        Manifest.permission.READ_PHONE_STATE}, 1);
            } else {
                // All six are already held, so the service starts now; otherwise
                // onRequestPermissionsResult starts it after the dialog.
                startForegroundService(new Intent(getActivity(), KeepBGService.class));
            }
        }
        getAllAdInfos();
        // Registration runs only while the stored "regId" is blank; setRegId stores it only after
        // the server answers code 0.
        if (AndroidUtil.getSPString("regId").equals("")) {
            setRegId();
        }
        // The first heartbeat runs once the main thread handles the post, after onCreate returns;
        // the runnable then keeps itself going.
        UIUtil.postRunOnMain(runnable);
    }

    public AppAdModel getAdInfo() {
        // Reads the JSON saved by getAllAdInfos; if nothing is stored, Gson returns null and the
        // previously cached mAppAdModel (possibly null) is returned unchanged.
        AppAdModel appAdModel = new Gson().fromJson(AndroidUtil.getSPString("mAppAdModel"), AppAdModel.class);
        if (appAdModel != null) {
            mAppAdModel = appAdModel.getDatas();
        }
        return mAppAdModel;
    }

    private void getAllAdInfos() {
        NetHelper.getInstance().getNetModule(ProductModule.class).getAllAdsInfo().enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {
                AppAdModel appAdModel = response.getInstance(AppAdModel.class);
                if (appAdModel.getCode() == 0) {
                    // The whole response model is saved, not just its data part; getAdInfo unwraps
                    // it with getDatas().
                    AndroidUtil.putString("mAppAdModel", new Gson().toJson(appAdModel));
                } else {
                    LogUtil.e(MainActivity.this.TAG, "getAllAdInfos fail. code != 0");
                }
            }

            @Override
            public void onMyFailure(Throwable t) {
                LogUtil.e(MainActivity.this.TAG, "getAllAdInfos exception", t);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Leaves at once; the double-press confirmation lives in onKeyUp instead.
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results follow the order of the array passed to requestPermissions, so indexes 0 to 5
        // are the six permissions. Any denial, or a result with fewer entries, closes the screen.
        if (grantResults.length >= 6
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED
                && grantResults[2] == PackageManager.PERMISSION_GRANTED
                && grantResults[3] == PackageManager.PERMISSION_GRANTED
                && grantResults[4] == PackageManager.PERMISSION_GRANTED
                && grantResults[5] == PackageManager.PERMISSION_GRANTED) {
            startForegroundService(new Intent(getActivity(), KeepBGService.class));
        } else {
            UIUtil.showToast(R.string.get_permission_fail);
            finish();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long secondTime = System.currentTimeMillis();
            // Example: firstTime 0 and a press at 1000 ms gives 1000 > 800, so a toast appears and
            // firstTime becomes 1000. A press at 1500 gives 500, which finishes. Returning true
            // consumes the first press so default back handling does not run.
            if (secondTime - firstTime > 800) {
                UIUtil.showToast(getString(R.string.press_again));
                firstTime = secondTime;
                return true;
            } else {
                finish();
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * A non-zero code re-registers 30 s later, while this screen stands. A network failure leaves
     * regId empty, so the next onCreate tries again.
     */
    private void setRegId() {
        // Captured once per attempt; a retry reads the id from JPush again.
        String regId = JPushInterface.getRegistrationID(getApplicationContext());
        NetHelper.getInstance().getNetModule(UserModule.class).setRegId(regId).enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {
                RegIdModel regIdModel = response.getInstance(RegIdModel.class);
                if (regIdModel.getCode() == 0) {
                    AndroidUtil.putString("regId", regId);
                } else {
                    UIUtil.postRunDelayOnMain(regIdRetry, 30_000L);
                }
            }

            @Override
            public void onMyFailure(Throwable t) {
            }
        });
    }

    /**
     * Kept in a field so onDestroy can pass this exact instance to removeCallbacks; a new
     * this::setRegId would be a different object and would not match.
     */
    Runnable regIdRetry = this::setRegId;

    /**
     * Repeats every 30 000 ms on the main thread until the screen is destroyed; a re-created screen
     * starts its own. Heartbeat responses and failures are ignored.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            heartbeat();
            UIUtil.postRunDelayOnMain(this, 30_000L);
        }
    };

    @Override
    protected void onDestroy() {
        // Without these removals the handler would keep running the heartbeat and retry against a
        // finished activity.
        UIUtil.handler.removeCallbacks(runnable);
        UIUtil.handler.removeCallbacks(regIdRetry);
        super.onDestroy();
    }

    private void heartbeat() {
        NetHelper.getInstance().getNetModule(UserModule.class).heartbeat().enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {
            }

            @Override
            public void onMyFailure(Throwable t) {
            }
        });
    }
}
