/*
 * Shows a company's detail page. The company id and name arrive as intent extras, the detail is
 * fetched through the company network module, and on success the photo, description and up to five
 * brand slots are filled in. onCreate needs a non-zero companyId; without one the screen closes
 * before any request is sent. The logo and the name in each filled brand slot both open the
 * product list for that brand.
 */
package com.dalnovio.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnovio.android.net.MyCallBack;
import com.dalnovio.android.net.NetHelper;
import com.dalnovio.android.net.model.BrandInfoModel;
import com.dalnovio.android.net.model.CompanyInfoModel;
import com.dalnovio.android.net.module.CompanyModule;
import com.dalnovio.android.utils.AndroidUtil;
import com.dalnovio.android.utils.LogUtil;
import com.dalnovio.android.utils.UIUtil;

import java.util.List;

public class CompanyInfoActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_info);
        // getIntExtra falls back to 0 when the extra is absent, so 0 serves as the "no company"
        // marker checked below. The int is boxed into an Integer and unboxed again for the
        // comparison.
        Integer companyId = getIntent().getIntExtra("companyId", 0);
        setTitle(getIntent().getStringExtra("companyName"));
        if (companyId == 0) {
            LogUtil.e(TAG, "companyId is 0");
            finish();
            return;
        }
        getCompanyDataFromNet(companyId);
    }

    /**
     * These two arrays run in parallel: index i in ivBrandLogos and in tvBrandNames names the logo
     * and the label of the same brand slot. Both arrays must keep the same length and order.
     */
    int[] ivBrandLogos = new int[]{
            R.id.ivBrandLogo,
            R.id.ivBrandLogo2,
            R.id.ivBrandLogo3,
            R.id.ivBrandLogo4,
            R.id.ivBrandLogo5
    };
    int[] tvBrandNames = new int[]{
            R.id.tvBrandName,
            R.id.tvBrandName2,
            R.id.tvBrandName3,
            R.id.tvBrandName4,
            R.id.tvBrandName5
    };

    private void setViews(CompanyInfoModel companyInfoModel) {

        int screenWidth = UIUtil.getScreenWidth();
        // The company photo is requested at full screen width and a fixed height of 240dp,
        // converted to pixels by dip2px.
        int imgHeight = UIUtil.dip2px(240);

        ImageView ivCompanyPhoto = findViewById(R.id.ivCompanyPhoto);
        AndroidUtil.setImageView(getActivity(), ivCompanyPhoto
                , companyInfoModel.getCompanyPhoto(), screenWidth, imgHeight);

        TextView tvCompanyDesc = findViewById(R.id.tvCompanyDesc);
        tvCompanyDesc.setText(companyInfoModel.getCompanyDesc());

        List<BrandInfoModel> brands = companyInfoModel.getBrands();
        int brandLogoSize = UIUtil.dip2px(40);
        if (null != brands) {
            // the layout only has as many brand slots as ivBrandLogos holds
            for (int i = 0; i < brands.size() && i < ivBrandLogos.length; i++) {
                // brandInfoModel is final and declared inside each iteration, so each click
                // listener keeps the brand of its own slot. With 7 brands only slots 0 to 4 are
                // filled. With 2 brands, slots 2 to 4 are not touched and keep whatever state the
                // layout gives them.
                final BrandInfoModel brandInfoModel = brands.get(i);
                ImageView ivBrandLogo = findViewById(ivBrandLogos[i]);
                TextView tvBrandName = findViewById(tvBrandNames[i]);
                AndroidUtil.setImageView(getActivity(), ivBrandLogo
                        , brandInfoModel.getLogoFileName(), brandLogoSize, brandLogoSize);
                tvBrandName.setText(brandInfoModel.getBrandName());
                // Only filled slots are made visible here; this method never hides a slot.
                ivBrandLogo.setVisibility(View.VISIBLE);
                tvBrandName.setVisibility(View.VISIBLE);

                // The logo and the name lead to the same place. Both pass the brand's table id,
                // name and logo file name to the product list.
                ivBrandLogo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(getActivity(), BrandProductInfosActivity.class)
                                .putExtra("brandId", brandInfoModel.getTableId())
                                .putExtra("brandName", brandInfoModel.getBrandName())
                                .putExtra("brandLogo", brandInfoModel.getLogoFileName())
                        );
                    }
                });
                tvBrandName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(getActivity(), BrandProductInfosActivity.class)
                                .putExtra("brandId", brandInfoModel.getTableId())
                                .putExtra("brandName", brandInfoModel.getBrandName())
                                .putExtra("brandLogo", brandInfoModel.getLogoFileName())
                        );
                    }
                });
            }
        } else {
            // The photo and description are already set above, so a company without a brand list
            // still shows them.
            LogUtil.e(TAG, "company brands is null");
        }
    }

    private void getCompanyDataFromNet(Integer companyId) {
        // The dialog opened here is closed in both callbacks, whether the request succeeds,
        // returns an error code or fails.
        showProgressDialog();
        NetHelper.getInstance().getNetModule(CompanyModule.class)
                .getCompanyDetail(companyId)
                .enqueue(new MyCallBack<String>(TAG) {
                    @Override
                    public void onMyResponse(MyResponse<String> response) {
                        dismissProgressDialog();
                        final CompanyInfoModel companyInfoModel = response.getInstance(CompanyInfoModel.class);
                        // A code of 0 marks success. Any other code shows the server's message as
                        // a toast and leaves the views unfilled.
                        if(companyInfoModel.getCode()==0){
                            // The view updates are posted through runOnUiThread, so they run on
                            // the main thread whichever thread delivers the callback.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setViews(companyInfoModel.getDatas());
                                }
                            });
                        }else {
                            UIUtil.showToast(companyInfoModel.getMsg());
                        }
                    }

                    @Override
                    public void onMyFailure(Throwable t) {
                        dismissProgressDialog();
                    }
                });
    }


}
