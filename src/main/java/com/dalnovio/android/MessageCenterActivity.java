/*
 * Shows one message's full text, fetched by the msgId extra, with the title extra in the header.
 * If the detail carries an extras map, its macAddress is kept, and tapping the text then opens
 * RuleListActivity with that address and type notice. Leaving by either back path returns
 * RESULT_OK with msgId, which the list screen uses to mark the message read.
 */
package com.dalnovio.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalnovio.android.net.MyCallBack;
import com.dalnovio.android.net.NetHelper;
import com.dalnovio.android.net.model.MessageDetailModel;
import com.dalnovio.android.net.module.MessageModule;

public class MessageCenterActivity extends BaseAppCompatActivity implements View.OnClickListener {

    private TextView tvAllTitle, tvContext;
    /**
     * Null until a detail with an extras map arrives; while null, taps on the text do nothing.
     */
    private String macAddress;
    /**
     * Sent back in the result; 0 when the extra is missing.
     */
    private int msgId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_center);
        tvAllTitle = findViewById(R.id.tvAllTitle);
        tvContext = findViewById(R.id.tvContext);
        tvContext.setOnClickListener(this);
        tvAllTitle.setText(getIntent().getStringExtra("title"));
        msgId = getIntent().getIntExtra("msgId",0);
        detail();
    }

    private void detail() {
        showProgressDialog();
        NetHelper.getInstance().getNetModule(MessageModule.class).detail(getIntent().getIntExtra("msgId",0))
                .enqueue(new MyCallBack<String>(TAG) {
                    @Override
                    public void onMyResponse(MyResponse<String> response) {
                        dismissProgressDialog();
                        MessageDetailModel model  = response.getInstance(MessageDetailModel.class);
                        if (model.getCode() == 0){
                            tvContext.setText(model.getDatas().getMessage());
                            MessageDetailModel.ExtrasMapEntity extrasMap = model.getDatas().getExtrasMap();
                            if (extrasMap != null){
                                macAddress = extrasMap.getMacAddress();
                            }
                        }
                    }

                    @Override
                    public void onMyFailure(Throwable t) {
                        dismissProgressDialog();
                    }
                });
    }

    @Override
    public void onBack(View view) {
        // The header back button reports the same result as the system back.
        setResult(RESULT_OK, new Intent().putExtra("msgId", msgId));
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK,new Intent().putExtra("msgId",msgId));
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tvContext:
                if (macAddress == null)return;
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                intent.setClass(this, RuleListActivity.class);
                bundle.putString("macAddress", macAddress);
                bundle.putString("type","notice");
                intent.putExtras(bundle);
                // If a RuleListActivity is already in the task, the activities above it are closed
                // and it is reused.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
        }
    }
}
