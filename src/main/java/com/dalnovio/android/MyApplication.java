/*
 * Sets up app-wide services at startup: crash reporting, screen scaling at a 375 design width, the
 * BLE scanner and connection singletons, and the main-thread handler and application references
 * that UIUtil and AndroidUtil use. Lifecycle callbacks add each created activity to acts and
 * remove it on destruction, so finishAll can close every live one. Push is then started, and below
 * Android N the saved language is applied. The memory and configuration callbacks only log the
 * scanner.
 */
package com.dalnovio.android;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import cn.jpush.android.api.JPushInterface;

import com.bulong.rudeness.RudenessScreenHelper;
import com.dalnovio.android.ble.BleConnDevice;
import com.dalnovio.android.ble.BleScannerQBra;
import com.dalnovio.android.utils.AndroidUtil;
import com.dalnovio.android.utils.LanguageUtil;
import com.dalnovio.android.utils.LogUtil;
import com.dalnovio.android.utils.SpUtil;
import com.dalnovio.android.utils.UIUtil;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {


	//注册Activity 关闭
	List<Activity> acts = new ArrayList<>();

	public void finishAll(){
		for (Activity act : acts){
			// Skips activities already finishing or destroyed, so finish is not called twice.
			if (!act.isDestroyed() && !act.isFinishing()) {
				act.finish();
			}
		}
	}
	String TAG = "MyApplication";
	BleScannerQBra bleScannerQBra;

	@Override
	public void onCreate() {
		super.onCreate();

		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

		RudenessScreenHelper rudenessScreenHelper = new RudenessScreenHelper(this,375);

		rudenessScreenHelper.activate();
		bleScannerQBra = BleScannerQBra.getInstance(getApplicationContext());

		BleConnDevice.getInstance();
		// Assigned before any activity exists, so UIUtil posts made by activities run on the main
		// thread.
		UIUtil.handler = new Handler(getMainLooper());
		UIUtil.myApplication = this;
		AndroidUtil.myApplication = this;
		UIUtil.getScreenWidth();

		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle bundle) {
				acts.add(activity);
			}

			@Override
			public void onActivityStarted(Activity activity) {

			}

			@Override
			public void onActivityResumed(Activity activity) {

			}

			@Override
			public void onActivityPaused(Activity activity) {

			}

			@Override
			public void onActivityStopped(Activity activity) {

			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				// Removing on destroy keeps acts from holding activities that are gone.
				acts.remove(activity);
			}
		});
		JPushInterface.setDebugMode(false);    //不启用控台输出
		JPushInterface.init(this);            //初始化极光推送
		// Read from the saved "language" preference; on Android N and later this method does not
		// apply it.
		String language = SpUtil.getInstance(this).getString("language");
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			LanguageUtil.changeAppLanguage(getApplicationContext(), language);
		}
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// bleScannerQBra is assigned in onCreate, which runs before these callbacks.
		LogUtil.i(TAG, "onTrimMemory " + bleScannerQBra.toString());
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		LogUtil.i(TAG, "onTerminate " + bleScannerQBra.toString());
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		LogUtil.i(TAG, "onLowMemory " + bleScannerQBra.toString());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LogUtil.i(TAG, "onConfigurationChanged " + bleScannerQBra.toString());
	}
}
