/*
 * Shows the about page. It fills the version and the introduction at once, taking the introduction
 * from the copy cached in shared preferences, then asks the server for the about-us data. On a
 * response with code 0 it loads the logo, replaces the introduction and writes the new text back
 * to the cache, so the next visit shows it before the request returns.
 */
package com.dalnovio.android;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnovio.android.net.MyCallBack;
import com.dalnovio.android.net.NetHelper;
import com.dalnovio.android.net.model.AboutUsModel;
import com.dalnovio.android.net.module.LoginModule;
import com.dalnovio.android.utils.AndroidUtil;
import com.dalnovio.android.utils.LogUtil;

/**
 * 关于我们
 */
public class AboutActivity extends BaseAppCompatActivity {

    TextView tvVersionName;
    TextView tvIntroduce;
    ImageView imgLogo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        setTitle(getString(R.string.about_title));

        imgLogo = findViewById(R.id.imgLogo);
        tvVersionName = findViewById(R.id.tvVersionName);
        tvIntroduce = findViewById(R.id.tvIntroduce);

        tvVersionName.setText("V 1.0.5");
        // Shows the text saved by the last successful getAboutUs call, so the page has content
        // before the network answers.
        tvIntroduce.setText(AndroidUtil.getSPString("introduction"));

        getAboutUs();
    }

    /**
     * 获取 关于我们
     */
    private void getAboutUs(){
        NetHelper.getInstance().getNetModule(LoginModule.class).getAboutUs().enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {
                AboutUsModel aboutUsModel = response.getInstance(AboutUsModel.class);
                if (aboutUsModel.getCode() == 0){
                    AboutUsModel obj = aboutUsModel.getDatas();
                    AndroidUtil.setImageView(getActivity(), imgLogo, obj.getLogo());
                    tvIntroduce.setText(obj.getIntroduction());

                    // Saved under the same "introduction" key that onCreate reads.
                    AndroidUtil.putString("introduction", obj.getIntroduction());
                } else {
                    LogUtil.e(TAG, "getAllAdInfos fail. code != 0");
                }
            }

            // A failed request leaves the cached introduction and the layout's logo on screen.
            @Override
            public void onMyFailure(Throwable t) {

            }
        });
    }
}
