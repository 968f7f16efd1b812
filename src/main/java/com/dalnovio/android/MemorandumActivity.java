/*
 * Edits the memo for one date: the caller passes "date" and "memorandum" extras, the text box
 * shows a live length counter, and saving sends the memo to the server. On code 0 it returns the
 * memo to the caller as RESULT_OK with a "memorandum" extra and closes.
 */
package com.dalnovio.android;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnovio.android.net.MyCallBack;
import com.dalnovio.android.net.NetHelper;
import com.dalnovio.android.net.model.DefaultModel;
import com.dalnovio.android.net.module.MenstrualCycleModule;
import com.dalnovio.android.utils.DateUtils;
import com.dalnovio.android.utils.UIUtil;

public class MemorandumActivity extends BaseAppCompatActivity implements TextWatcher {

    private EditText editMemorandum;
    private TextView tvCount, tvDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memorandum);
        editMemorandum = findViewById(R.id.editMemorandum);
        tvDate = findViewById(R.id.tvDate);
        // The date extra is reformatted with localized year, month and day suffixes between the
        // digit groups.
        tvDate.setText(DateUtils.getDateConversion(getIntent().getStringExtra("date"),
                "yyyy" + getString(R.string.year) + "MM" + getString(R.string.month) + "dd" + getString(R.string.su)));
        // Text is set before the listener is added; otherwise onTextChanged would fire while
        // tvCount is still null.
        editMemorandum.setText(getIntent().getStringExtra("memorandum"));
        editMemorandum.addTextChangedListener(this);
        tvCount = findViewById(R.id.tvCount);
        // Set here because the watcher reports only later edits.
        tvCount.setText(editMemorandum.getText().toString().length() + "/140");
        // The title is the memorandum string with its last character dropped.
        setTitle(getString(R.string.memorandum).substring(0, getString(R.string.memorandum).length() - 1));
    }

    public void save(View view) {
        final String memorandum = editMemorandum.getText().toString();
        // Only a truly empty box is rejected; whitespace-only text is still sent.
        if (memorandum.isEmpty()) {
            UIUtil.showToast(getString(R.string.Write_down_the_beauty));
        } else {
            setMemo(getIntent().getStringExtra("date"), memorandum);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Counts the whole current text each time, not just the changed range.
        tvCount.setText(charSequence.toString().length() + "/140");
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    private void setMemo(String dateTime, final String memo) {
        showProgressDialog();
        NetHelper.getInstance().getNetModule(MenstrualCycleModule.class).setWxUserPeriodInfoMemo(dateTime, memo).enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {
                // The dialog is dismissed first so that it closes on both outcomes.
                dismissProgressDialog();
                DefaultModel model = response.getInstance(DefaultModel.class);
                if (model.getCode() == 0) {
                    setResult(RESULT_OK, new Intent().putExtra("memorandum", memo));
                    finish();
                }
                // The server message is shown on success too, after finish() has been requested.
                UIUtil.showToast(model.getMsg());
            }

            @Override
            public void onMyFailure(Throwable t) {
                // On failure the screen stays open with the text kept, so the user can tap save
                // again.
                dismissProgressDialog();
            }
        });
    }
}
