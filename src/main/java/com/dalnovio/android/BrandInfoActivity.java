/*
 * Shows a brand's company photo, name and description, loaded by the brand id in the launching
 * intent. onCreate reads the id and starts getBrandDataFromNet. A reply with code 0 sets the
 * screen title to the company name and passes the record to setViews on the UI thread; any other
 * code shows the server message.
 */
package com.dalnovio.android;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnovio.android.net.MyCallBack;
import com.dalnovio.android.net.NetHelper;
import com.dalnovio.android.net.model.BrandInfoModel;
import com.dalnovio.android.net.module.BrandModule;
import com.dalnovio.android.utils.AndroidUtil;
import com.dalnovio.android.utils.LogUtil;
import com.dalnovio.android.utils.UIUtil;

public class BrandInfoActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brand_info);
        // A missing extra reads as 0, which closes the screen before any request is made.
        Integer brandId = getIntent().getIntExtra("brandId",0);
        if(brandId == 0){
            LogUtil.e(TAG,"brandId is 0");
            finish();
            return ;
        }
        getBrandDataFromNet(brandId);
    }


    private void setViews(BrandInfoModel brandInfoModel){
        int width = UIUtil.getScreenWidth();
        // The logo is loaded at full screen width and 240dp high.
        int height = UIUtil.dip2px(240);
        ImageView ivCompanyPhoto = findViewById(R.id.ivCompanyPhoto);
        AndroidUtil.setImageView(getActivity(),ivCompanyPhoto,brandInfoModel.getLogoFileName(),width,height);
        TextView tvCompanyDesc = findViewById(R.id.tvCompanyDesc);
        tvCompanyDesc.setText(brandInfoModel.getBrandDesc());
    }
    private void getBrandDataFromNet(Integer id){
        showProgressDialog();

        NetHelper.getInstance().getNetModule(BrandModule.class).getBrandDetail(id)
                .enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {

                dismissProgressDialog();
                BrandInfoModel model = response.getInstance(BrandInfoModel.class);
                if (model.getCode() == 0) {
                    final BrandInfoModel brandInfoModel = model.getDatas();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BrandInfoActivity.this.setTitle(brandInfoModel.getCompanyName());
                            setViews(brandInfoModel);
                        }
                    });
                } else {
                    UIUtil.showToast(model.getMsg());
                }
            }

            @Override
            public void onMyFailure(Throwable t) {
                // A network failure only dismisses the progress dialog; no message is shown.
                dismissProgressDialog();
            }
        });
    }
}
