/*
 * Base for the app's activities. It hides the support action bar, applies the language saved under
 * "language" to the context before creation, and gives subclasses shared helpers: a title bar
 * filled by view id, two progress indicators and confirmation dialogs. A subclass must set a
 * layout containing tvOnBack, tvLeftTitle, tvAllTitle and tvRightTitle before calling any
 * setTitle. Each progress indicator is created on first use and then reused, and
 * dismissProgressDialog closes whichever one is showing, so a single call ends either show method.
 */
package com.dalnovio.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dalnovio.android.utils.AndroidUtil;
import com.dalnovio.android.utils.LanguageUtil;
import com.dalnovio.android.utils.SpUtil;
import com.dalnovio.android.utils.UIUtil;

public class BaseAppCompatActivity extends AppCompatActivity {
    /**
     * Computed from the runtime class, so each subclass logs under its own simple name.
     */
    String TAG = getClass().getSimpleName();
    private ProgressDialog progressDialog;
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires a theme that provides an action bar, since the result is used without a null
        // check.
        getSupportActionBar().hide();
    }

    protected MyApplication getMyApplication(){
        return (MyApplication) getApplication();
    }

    protected Activity getActivity(){
        return this;
    }

    public void onBack(View view){
        finish();
    }

    /**
     * The single-title form shows the back arrow and the centre title, and clears and hides both
     * side titles.
     */
    public void setTitle(String title){
        ImageView tvOnBack = findViewById(R.id.tvOnBack);
        tvOnBack.setVisibility(View.VISIBLE);

        TextView tvLeftTitle = findViewById(R.id.tvLeftTitle);
        tvLeftTitle.setText("");
        tvLeftTitle.setVisibility(View.GONE);

        TextView tvAllTitle = findViewById(R.id.tvAllTitle);
        tvAllTitle.setText(title);

        TextView tvRightTitle = findViewById(R.id.tvRightTitle);
        tvRightTitle.setText("");
        tvRightTitle.setVisibility(View.GONE);
    }

    /**
     * The three-title form hides the back arrow and shows both side titles.
     */
    public void setTitle(String title_left, String title_middle, String title_right){
        ImageView tvOnBack = findViewById(R.id.tvOnBack);
        tvOnBack.setVisibility(View.GONE);

        TextView tvLeftTitle = findViewById(R.id.tvLeftTitle);
        tvLeftTitle.setText(title_left);
        tvLeftTitle.setVisibility(View.VISIBLE);

        TextView tvAllTitle = findViewById(R.id.tvAllTitle);
        tvAllTitle.setText(title_middle);

        TextView tvRightTitle = findViewById(R.id.tvRightTitle);
        tvRightTitle.setText(title_right);
        tvRightTitle.setVisibility(View.VISIBLE);
    }

    /**
     * Only sets the centre and right titles; the back arrow and left title keep whatever state
     * they already have.
     */
    public void setTitle(String title_middle, String title_right){
        TextView tvAllTitle = findViewById(R.id.tvAllTitle);
        tvAllTitle.setText(title_middle);

        TextView tvRightTitle = findViewById(R.id.tvRightTitle);
        tvRightTitle.setText(title_right);
        tvRightTitle.setVisibility(View.VISIBLE);
    }


    public void showProgressDialog(){
        // Posted to the UI thread so network callbacks can call it from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog == null){
                    dialog = new Dialog(getActivity(), R.style.dialog);
                }
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); //背景不变暗
                dialog.setContentView(R.layout.dialog_progress);
                dialog.getWindow().setGravity(Gravity.TOP);

                // Dismissing before show restarts a dialog that is already on screen instead of
                // opening a second one.
                if(dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog.show();

                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                // Moves the top-anchored dialog 50 dp down, converted to pixels.
                params.y = UIUtil.dip2px(50);
                dialog.getWindow().setAttributes(params);
            }
        });
    }

    /**
     * Uses a separate ProgressDialog with a message; cancelable controls both the back key and
     * touches outside the dialog.
     */
    public void showProgressDialog(final String message, final boolean cancelable){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog == null){
                    progressDialog = new ProgressDialog(getActivity());
                }
                progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); //背景不变暗

                progressDialog.setMessage(message);
                progressDialog.setCancelable(cancelable);
                progressDialog.setCanceledOnTouchOutside(cancelable);

                if(progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog.show();
            }
        });
    }

    /**
     * Each indicator is checked for null because it exists only after its show method has run
     * once.
     */
    public void dismissProgressDialog(){
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * 显示系统消息提示框
     *
     * @param title  标题
     * @param msg    消息内容
     * @param ok_onClick   确定点击事件
     * @param cancel_onClick   取消点击事件
     */
    public void showMsgDialog(String title, String msg, DialogInterface.OnClickListener ok_onClick, DialogInterface.OnClickListener cancel_onClick){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Not cancelable, so the user has to press one of the two buttons.
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.ok, ok_onClick);
        builder.setNegativeButton(R.string.cancel, cancel_onClick);
        builder.show();
    }

    /**
     * 显示系统消息提示框
     *
     * @param title  标题
     * @param msg    消息内容
     * @param ok_onClick   确定点击事件
     * @param cancel_onClick   取消点击事件
     */
    public void showMsgDialog(String title, String msg, String ok, String cancel, DialogInterface.OnClickListener ok_onClick, DialogInterface.OnClickListener cancel_onClick){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Unlike the other overloads, this dialog can be closed with the back key.
        builder.setCancelable(true);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(ok, ok_onClick);
        builder.setNegativeButton(cancel, cancel_onClick);
        builder.show();
    }

    /**
     * 显示系统消息提示框
     *
     * @param title  标题
     * @param msg    消息内容
     * @param ok_onClick   确定点击事件
     */
    public void showMsgDialog(String title, String msg, DialogInterface.OnClickListener ok_onClick){
        // The default cancel button only closes the dialog; the call lands in the four-argument
        // overload, so the dialog is not cancelable.
        showMsgDialog(title, msg, ok_onClick, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * 显示系统消息提示框
     *
     * @param titleId  标题
     * @param msgId    消息内容
     * @param ok_onClick   确定点击事件
     */
    public void showMsgDialog(int titleId, int msgId, DialogInterface.OnClickListener ok_onClick){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle(titleId);
        builder.setMessage(msgId);
        builder.setPositiveButton(R.string.ok, ok_onClick);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * 显示系统消息提示框
     *
     * @param msg    消息内容
     * @param ok_onClick   确定点击事件
     */
    public void showMsgDialog(String msg, DialogInterface.OnClickListener ok_onClick){
        // Uses R.string.tips as the title and goes through the overload that adds a dismiss-only
        // cancel button.
        showMsgDialog(getString(R.string.tips), msg, ok_onClick);
    }

    // 获取默认SharedPreferences
    public SharedPreferences getSharedPreferences() {
        return AndroidUtil.getSharedPreferences();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the language stored under "language" before the activity is
        // created, so every resource it loads uses that locale.
        super.attachBaseContext(LanguageUtil.attachBaseContext(newBase, SpUtil.getInstance(this).getString("language")));
    }
}
