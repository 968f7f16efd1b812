/*
 * Shows the current brand's name, description and QR code, and lets the user save that QR code as
 * an image and share the saved file. init reads brandName and companyId from shared preferences,
 * and getAbout loads the company detail, using only the first brand's QR code and description.
 * share cuts the QR code area out of a capture of the whole page into imgBitmap, then opens a
 * bottom dialog. Its save button writes imgBitmap to storage and records the file name in
 * fileName, and the share buttons refuse to act until that name is set, so saving must come before
 * any share.
 */
package com.dalnovio.android;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnovio.android.dialog.DialogTools;
import com.dalnovio.android.net.MyCallBack;
import com.dalnovio.android.net.NetHelper;
import com.dalnovio.android.net.model.BrandInfoModel;
import com.dalnovio.android.net.model.CompanyInfoModel;
import com.dalnovio.android.net.module.CompanyModule;
import com.dalnovio.android.utils.AndroidUtil;
import com.dalnovio.android.utils.DateUtils;
import com.dalnovio.android.utils.UIUtil;
import com.dalnovio.android.utils.WechatShareUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 关于设备
 */
public class AboutDeviceActivity extends BaseAppCompatActivity {
    /**
     * The inflated root is kept so getBitmap can capture the whole page and then crop the QR code
     * out of it.
     */
    private View screenView;
    private TextView tvTitle;
    private TextView tvIntroduce;
    private ImageView imgQRCode;
    String title;
    String url;
    private Bitmap imgBitmap;
    View dialogView;

    /**
     * Stays empty until drawingCache saves an image; the share handlers test isEmpty to refuse
     * sharing before a save.
     */
    String fileName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenView = getLayoutInflater().inflate(R.layout.activity_about_device, null, false);
        setContentView(screenView);

        init();
    }

    private void init() {
        tvTitle = findViewById(R.id.tvTitle);
        tvIntroduce = findViewById(R.id.tvIntroduce);
        imgQRCode = findViewById(R.id.imgQRCode);

        title = getSharedPreferences().getString("brandName", "");
        tvTitle.setText(title);

        // 0 is sent when no company id has been stored.
        int companyId = getSharedPreferences().getInt("companyId", 0);
        getAbout(companyId);
    }

    /**
     * 获取设备信息
     */
    private void getAbout(int companyId){
        // Both callbacks call dismissProgressDialog, so the indicator closes on success, on an
        // error code and on failure.
        showProgressDialog();
        NetHelper.getInstance().getNetModule(CompanyModule.class).getCompanyDetail(companyId).enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {
                dismissProgressDialog();

                final CompanyInfoModel companyInfoModel = response.getInstance(CompanyInfoModel.class);
                if (companyInfoModel.getCode() == 0){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CompanyInfoModel obj = companyInfoModel.getDatas();
                            // Only the first brand is shown; a company without brands shows none.
                            List<BrandInfoModel> brands = obj.getBrands();
                            BrandInfoModel model = brands == null || brands.isEmpty() ? new BrandInfoModel() : brands.get(0);
                            url = model.getQrcodeFileName();
                            AndroidUtil.setImageView(getActivity(), imgQRCode, url);
                            tvIntroduce.setText(model.getBrandDesc());
                        }
                    });
                } else {
                    // A nonzero code shows the server message and leaves the page without a QR
                    // code or description.
                    UIUtil.showToast(companyInfoModel.getMsg());
                }
            }

            @Override
            public void onMyFailure(Throwable t) {
                dismissProgressDialog();
            }
        });
    }

    public void finish(View view) {
        finish();
    }


    /**
     * The capture is taken before the dialog opens, so the dialog is not in the image; if
     * getBitmap throws, imgBitmap keeps its previous value, which is null on the first try.
     */
    public void share(View view) {
        try {
            //需要截屏的控件
            imgBitmap = getBitmap(imgQRCode);
        } catch (Exception e) {
            e.printStackTrace();
        }

        shareDialog();
    }

    /**
     * 分享
     */
    private void shareDialog(){
        DialogTools dialogTools = new DialogTools();
        dialogTools.ShowDialog(this, R.layout.dialog_share, Gravity.BOTTOM);
        dialogView = dialogTools.getDialogView();
        LinearLayout btSave = dialogView.findViewById(R.id.btSave);
        LinearLayout btShareFriends = dialogView.findViewById(R.id.btShareFriends);
        LinearLayout btShareWechatMoments = dialogView.findViewById(R.id.btShareWechatMoments);
        LinearLayout btWeibo = dialogView.findViewById(R.id.btWeibo);
        LinearLayout btQQ = dialogView.findViewById(R.id.btQQ);
        // 保存到本地
        btSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawingCache();
            }
        });

        // 分享微信好友
        btShareFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing sends the saved file rather than imgBitmap, so the user has to press
                // save first.
                if (fileName.isEmpty()){
                    UIUtil.showToast(getString(R.string.Please_save_the_picture_first));
                    return;
                }

                List<String> fileList = new ArrayList<String>();
                fileList.add(fileName);

                WechatShareUtil.sharePicToWechatNoSDK(getActivity(), fileList, title);
            }
        });


        // 朋友圈
        btShareWechatMoments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fileName.isEmpty()){
                    UIUtil.showToast(getString(R.string.Please_save_the_picture_first));
                    return;
                }
                WechatShareUtil.sharePicsToWXFriendCircle(getActivity(), fileName, title);
            }
        });

        // 微博
        btWeibo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // QQ
        btQQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fileName.isEmpty()){
                    UIUtil.showToast(getString(R.string.Please_save_the_picture_first));
                    return;
                }

                List<String> fileList = new ArrayList<String>();
                fileList.add(fileName);

                WechatShareUtil.sharePicToQQNoSDK(getActivity(), fileList, title);
            }
        });
    }

    private void drawingCache(){
        // The file name is the current time in yyyy-MM-dd HH:mm:ss form followed by "share".
        if (WechatShareUtil.saveBitmap(getActivity(), imgBitmap, DateUtils.getStringDate("yyyy-MM-dd HH:mm:ss") + "share")){
            UIUtil. showToast(getString(R.string.Image_saved_successfully));
            // saveBitmap leaves the saved name in WechatShareUtil.fileName; ".jpg" is appended
            // only when that name lacks it, so the extension is never doubled.
            if ( ! WechatShareUtil.fileName.contains(".jpg")){
                fileName = WechatShareUtil.fileName + ".jpg";
            } else {
                fileName = WechatShareUtil.fileName;
            }
        } else {
            UIUtil. showToast(getString(R.string.Failed_to_save_picture));
        }
    }

    /**
     * 从页面截图中截取指定控件所在区域
     * @param view 需要截屏的控件
     */
    private Bitmap getBitmap( View view) throws Exception{
        screenView.setDrawingCacheEnabled(true);
        screenView.buildDrawingCache();
        Bitmap screenShot = screenView.getDrawingCache();
        // With no capture available, null is returned and share stores null in imgBitmap.
        if(screenShot == null){
            return screenShot;
        }

        int width = view.getWidth();
        int height = view.getHeight();
        //得到控件在整个窗口中的位置
        int location[] = new int[2];
        view.getLocationOnScreen( location);
        // getLocationOnScreen measures from the top of the screen, while the capture starts at the
        // top of the page, which the code takes to sit directly under the status bar, so the
        // status bar height is subtracted from y. For example, a QR code at screen y 400 with a 60
        // px status bar is cut from y 340 of the capture.
        screenShot = Bitmap.createBitmap(screenShot,location[0],location[1]- getStatusBarHeight(),width,height);
        //关闭视图的缓存
        view.setDrawingCacheEnabled(false);

        return screenShot;
    }

    //获取手机状态栏高度
    public int getStatusBarHeight(){
        int statusBarHeight = 0;
        Resources res = getResources();
        // Looks up the platform's status_bar_height dimension by name; getDimensionPixelSize
        // returns it in pixels.
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        statusBarHeight = res.getDimensionPixelSize(resourceId);
        return statusBarHeight;
    }
}
