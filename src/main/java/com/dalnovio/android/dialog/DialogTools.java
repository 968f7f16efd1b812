/*
 * Builds and shows a full-width dialog in the app's DialogTheme, either a fixed time-select layout
 * anchored to the bottom or any layout at a given gravity, and keeps the last dialog and its
 * inflated view for the caller to read.
 */
package com.dalnovio.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.dalnovio.android.R;

public class DialogTools {

    /**
     * Each show call replaces both fields without dismissing the earlier dialog, so they refer to
     * the most recent one; both are null before the first call.
     */
    private Dialog dialog;
    private View view;

    /**
     * 底部弹出的时间选择对话框
     *
     * @param context
     */
    public void BottomDialog(Context context) {
        // Same steps as ShowDialog with the time-select layout and Gravity.BOTTOM.
        dialog = new Dialog(context, R.style.DialogTheme);
        view = View.inflate(context, R.layout.dialog_time_select, null);//填充布局
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        // 设置显示动画
        window.setWindowAnimations(R.style.main_menu_animStyle);
        // 以下这句是为了保证按钮可以水平满屏
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.dialog.show();
    }

    /**
     * 按指定布局和位置弹出对话框
     *
     * @param context
     * @param layout
     * @param gravity
     */
    public void ShowDialog(Context context, int layout, int gravity) {
        dialog = new Dialog(context, R.style.DialogTheme);
        view = View.inflate(context, layout, null);//填充布局
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.setGravity(gravity);
        // 设置显示动画
        window.setWindowAnimations(R.style.main_menu_animStyle);
        // 以下这句是为了保证按钮可以水平满屏
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.dialog.show();
    }

    public View getDialogView() {
        return view;
    }

    public Dialog getDialog() {
        return dialog;
    }


}
