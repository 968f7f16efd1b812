/*
 * Shows contact details for the company whose id is stored in shared preferences. The logo comes
 * from the launching intent, while the description, company name, email and phone come from the
 * company detail request. The phone number is kept in a field once the response arrives. The call
 * button uses that field later and asks for confirmation in a dialog before it opens the dialer.
 */
package com.dalnovio.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
import com.dalnovio.android.utils.UIUtil;

import java.util.List;

public class CustomerServiceActivity extends BaseAppCompatActivity {
    private TextView tvCompanyIntroduce;
    private ImageView imgLogo;
    private TextView tvEmail;
    private TextView tvCompany;
    private String phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_service);
        init();
    }
    private void init() {
        tvCompanyIntroduce = findViewById(R.id.tvCompanyIntroduce);
        tvEmail = findViewById(R.id.tvEmail);
        tvCompany = findViewById(R.id.tvCompany);
        imgLogo = findViewById(R.id.imgLogo);
        // The logo extra is read once at startup and is not replaced from the network response.
        AndroidUtil.setImageView(this, imgLogo, getIntent().getStringExtra("logo"));
        getAbout();
    }
    private void getAbout() {
        showProgressDialog();
            // The company id is read from shared preferences with 0 as the fallback, so a missing
            // id still sends a request, with id 0.
            NetHelper.getInstance().getNetModule(CompanyModule.class)
                    .getCompanyDetail(getSharedPreferences().getInt("companyId", 0))
                    .enqueue(new MyCallBack<String>(TAG) {
                        @Override
                        public void onMyResponse(MyCallBack.MyResponse<String> response) {
                            dismissProgressDialog();
                            final CompanyInfoModel companyInfoModel = response.getInstance(CompanyInfoModel.class);
                            // Code 0 is success. Any other code shows the server's message as a
                            // toast and leaves every field unset, the phone included.
                            if (companyInfoModel.getCode()==0) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Only the first brand's contact details are used; a company
                                        // without brands has none, and the phone stays null.
                                        List<BrandInfoModel> brands = companyInfoModel.getDatas().getBrands();
                                        BrandInfoModel brandInfoModel = brands == null || brands.isEmpty() ? new BrandInfoModel() : brands.get(0);
                                        tvCompanyIntroduce.setText(brandInfoModel.getContactDesc());
                                        tvCompany.setText(companyInfoModel.getDatas().getName());
                                        tvEmail.setText(brandInfoModel.getContactEmail());
                                        // phone is written on the main thread, which is the same
                                        // thread where the click handlers below read it.
                                        phone =brandInfoModel.getContactPhone();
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
    /**
     * This is a click target that takes a View. Until the detail arrives, or for a company without
     * brands, phone is null and a tap does nothing.
     */
    public void callPhone(View view) {
        if (phone == null) {
            return;
        }

        // The dialog's confirm action calls the String overload, so dialing only starts after the
        // user confirms.
        showMsgDialog(getString(R.string.call_phone),
                getString(R.string.About_to_call) + phone, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callPhone(phone);
                    }
                });
    }
    /**
     * ACTION_DIAL opens the dialer with the number from the tel: URI already filled in. The user
     * still places the call, so no call permission is involved.
     */
    public void callPhone(String phone) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        Uri data = Uri.parse("tel:" + phone);
        intent.setData(data);
        startActivity(intent);
    }
    /**
     * A wrapper that takes a View, so a layout click can close the screen.
     */
    public void finish(View view){
        finish();
    }
}
