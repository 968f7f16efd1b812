/*
 * newInstance stores the message in the fragment arguments, and the listener and cancelable flag
 * on the instance. onCreateView shows a resource-id message if one is present, otherwise the
 * string message. The OK button runs the listener and then dismisses. Because the arguments
 * survive recreation and the field does not, the text still shows after a restart while the
 * listener is gone.
 */
package com.dalnovio.android.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.dalnovio.android.R;

/**
 * A message with one OK button, shown through the framework fragment manager. The listener runs
 * only when OK is pressed, not when the dialog is dismissed from code; a dialog the system
 * recreated has no listener, and OK only closes it.
 */
public class ErrorDialog extends DialogFragment {
    public static final String TAG = ErrorDialog.class.getSimpleName();
    private static final String EXTRAS_ERROR_MESSAGE = "EXTRAS_ERROR_MESSAGE";

    private onOneClickListener listener;

    public static ErrorDialog newInstance(onOneClickListener listener, int messageResId, boolean cancelable) {
        ErrorDialog instance = newInstance(listener, (String) null, cancelable);
        // Reuses the string variant with a null message, then adds the id under the key plus "Id";
        // onCreateView prefers this id when it is non-zero.
        instance.getArguments().putInt(EXTRAS_ERROR_MESSAGE + "Id", messageResId);
        return instance;
    }

    public static ErrorDialog newInstance(onOneClickListener listener, String message, boolean cancelable) {
        ErrorDialog instance = new ErrorDialog();
        Bundle args = new Bundle();
        args.putString(EXTRAS_ERROR_MESSAGE, message);
        instance.setArguments(args);
        instance.listener = listener;
        instance.setCancelable(cancelable);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.controllable_error_dialog, container);
        ((TextView) root.findViewById(R.id.title)).setText(R.string.tips);
        TextView tvErrorMessage = root.findViewById(R.id.error_message);
        // An absent id reads 0, which sends the display to the string message.
        int messageResId = getArguments().getInt(EXTRAS_ERROR_MESSAGE + "Id");
        if (messageResId != 0) {
            tvErrorMessage.setText(messageResId);
        } else {
            tvErrorMessage.setText(getArguments().getString(EXTRAS_ERROR_MESSAGE));
        }
        root.findViewById(R.id.error_dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss, while the dialog is still attached.
                if (listener != null) listener.onDismiss();
                dismiss();
            }
        });
        // The title feature is requested here, before the framework sets the returned view as the
        // dialog's content, because requestFeature must come before any content is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return root;
    }

    public interface onOneClickListener {
        void onDismiss();
    }
}
