/*
 * Shows an error dialog fragment with a title, a scrolling message and an OK button. newInstance
 * packs title and message into the argument bundle and keeps the OK listener as a plain field;
 * onCreateView inflates the layout, binds the views, fills them from the arguments and wires OK to
 * call the listener and then dismiss. changeMessage can replace the message once the view exists.
 */
package com.dalnovio.android.dialog;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.talnevik.ota_library.Tools.Log;
import com.dalnovio.android.R;

/**
 * 设备异常
 */
public class ControllableErrorDialog extends DialogFragment {


    /**
     * Bundle keys for the title and message, written by newInstance and read back in onCreateView.
     */
    private static final String EXTRAS_TITLE = "EXTRAS_TITLE";
    private static final String EXTRAS_ERROR_MESSAGE ="EXTRAS_ERROR_MESSAGE";



    /**
     * Fragment TAG
     */
    public static final String TAG = ControllableErrorDialog.class.getSimpleName();

    /**
     * OK 按钮的事件监听
     */
    private onClickListener listener;


    /**
     * 标题
     */
    private TextView tvTitle;

    /**
     * 错误信息
     */
    private TextView tvErrorMessage;

    /**
     * OK 按钮
     */
    private Button btnOk;
    /**
     * Cancel 按钮
     */
    private Button btnCancel;

    /**
     * 插入标题，错误信息
     *
     * @param title        标题
     * @param errorMessage 错误信息内容
     * @return 对象实例
     */
    public static ControllableErrorDialog newInstance(onClickListener listener, String title, String errorMessage) {
        Log.i(TAG, "newInstance(" + title + ", " + errorMessage + ")");
        ControllableErrorDialog instance = new ControllableErrorDialog();
        // Title and message go in the arguments, which the framework keeps when it recreates the
        // fragment; the listener is only set on this instance.
        Bundle args = new Bundle();
        args.putString(EXTRAS_TITLE, title);
        args.putString(EXTRAS_ERROR_MESSAGE, errorMessage);
        instance.setArguments(args);
        instance.setOnClickListener(listener);
        return instance;
    }


    /**
     * Set the callback of the ok btn
     *
     * @param listener
     */
    private void setOnClickListener(onClickListener listener) {
        this.listener = listener;
    }

    /**
     * Change the error info that the dialog has
     *
     * @param errorMessage
     */
    public void changeMessage(String errorMessage) {
        Log.i(TAG, "changeMessage(" + errorMessage + ")");
        Log.i(TAG, "tvErrorMessage!=null: " + (tvErrorMessage != null));
        // Before onCreateView has bound the views this does nothing, and the dialog later shows
        // the message from the arguments; the arguments are never updated, so a recreated view
        // shows the original message again.
        if (tvErrorMessage != null) {
            tvErrorMessage.setText(errorMessage);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        View root = inflater.inflate(R.layout.controllable_error_dialog, container);
        tvTitle = root.findViewById(R.id.title);
        tvErrorMessage = root.findViewById(R.id.error_message);
        btnOk = root.findViewById(R.id.error_dialog_ok);
        // Lets the message text scroll when it is longer than the view can show.
        tvErrorMessage.setMovementMethod(ScrollingMovementMethod.getInstance());
        Log.i(TAG, "tvErrorMessage!=null: " + (tvErrorMessage != null));
        // Without arguments, as with a direct constructor call, the title and message keep the
        // layout's text.
        if (getArguments() != null) {
            String title = getArguments().getString(EXTRAS_TITLE);
            String errorMessage = getArguments().getString(EXTRAS_ERROR_MESSAGE);
            tvTitle.setText(title);
            tvErrorMessage.setText(errorMessage);
        }
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs first, and the dialog is dismissed only after onOK returns. A
                // dialog the system recreated has no listener, and OK only closes it.
                if (listener != null) listener.onOK();
                dismiss();
            }
        });

        // Removes the title bar from the window of the dialog created for this fragment.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return root;
    }


    /**
     * Implemented by the caller of newInstance to react to OK.
     */
    public interface onClickListener {
        /**
         * OK 按钮点击
         */
        void onOK();

    }
}
