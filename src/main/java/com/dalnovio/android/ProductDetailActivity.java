/*
 * Shows one product's details and lets the user share a snapshot card of it. onCreate reads the
 * product id and name from the launching Intent, builds a header with a paged photo carousel,
 * indicator dots and spec fields, and puts it above a list of further photos.
 * getProductDataFromNet then refills the two photo lists shared with the adapters and fills the
 * header and shareModel. The title-bar button opens a bottom share dialog built from shareModel
 * with a QR code of the product URL. Saving a snapshot of that dialog sets fileName, and the share
 * buttons that act all need it set first.
 */
package com.dalnovio.android;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.dalnovio.android.dialog.DialogTools;
import com.dalnovio.android.myview.MyListView;
import com.dalnovio.android.net.MyCallBack;
import com.dalnovio.android.net.NetHelper;
import com.dalnovio.android.net.model.BrandInfoModel;
import com.dalnovio.android.net.model.CompanyInfoModel;
import com.dalnovio.android.net.model.ProductDetailModel;
import com.dalnovio.android.net.model.ProductInfoModel;
import com.dalnovio.android.net.model.ProductPhotoModel;
import com.dalnovio.android.net.model.ShareModel;
import com.dalnovio.android.net.module.ProductModule;
import com.dalnovio.android.utils.AndroidUtil;
import com.dalnovio.android.utils.DateUtils;
import com.dalnovio.android.utils.LogUtil;
import com.dalnovio.android.utils.QRCodeUtil;
import com.dalnovio.android.utils.UIUtil;
import com.dalnovio.android.utils.WechatShareUtil;

import java.util.ArrayList;
import java.util.List;

public class ProductDetailActivity extends BaseAppCompatActivity implements View.OnClickListener {
    /**
     * The only view in this class given this activity as listener is tvRightTitle, so every click
     * here opens the share dialog.
     */
    @Override
    public void onClick(View view) {
        initShareDialog();
    }
    /**
     * topPhotos feeds the pager and listPhotos feeds the list; the adapters read these same list
     * objects, so they are cleared and refilled in place rather than replaced.
     */
    private List<ProductPhotoModel> topPhotos = new ArrayList<>();
    private List<ProductPhotoModel> listPhotos = new ArrayList<>();
    private MyListView pDetailListView;
    View header;
    private TextView tvAllTitle;
    private ImageView tvRightTitle;
    int productId;
    RecyclerView.Adapter topPhotoAdapter;
    BaseAdapter listAdapter;
    /**
     * View ids of the four indicator dots in the header; its length also bounds how many dots
     * setPointViews can show.
     */
    final int[] inds = new int[]{R.id.indicate0, R.id.indicate1, R.id.indicate2, R.id.indicate3};
    /**
     * Filled by setViews once the detail loads; until then the share dialog reads whatever
     * defaults ShareModel has.
     */
    private ShareModel shareModel = new ShareModel();
    private String productName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_detail);
        // A missing extra yields 0, which the check below treats as no product and closes the
        // activity.
        productId = getIntent().getIntExtra("productId", 0);
        productName = getIntent().getStringExtra("productName");
        tvAllTitle = findViewById(R.id.tvAllTitle);
        tvAllTitle.setText(productName);
        tvRightTitle = findViewById(R.id.tvRightTitle);
        tvRightTitle.setOnClickListener(this);
        // The title is already set from the intent, but nothing else is built or fetched without a
        // product id.
        if (productId == 0) {
            LogUtil.e(TAG, "productId is null");
            finish();
            return;
        }
        int screenWidth = UIUtil.getScreenWidth();
        LayoutInflater layoutInflater = getLayoutInflater();
        // Inflated with no parent because it is added to the list as a header view, not into a
        // layout.
        header = layoutInflater.inflate(R.layout.product_detail_header, null);
        TextView tvPut = header.findViewById(R.id.tvPut);
        LinearLayout linearPut = header.findViewById(R.id.linearPut);
        tvPut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the expandable spec section and swaps the label between "view all" and
                // "retract" to match its state.
                if (linearPut.isShown()) {
                    linearPut.setVisibility(View.GONE);
                    tvPut.setText(getString(R.string.view_all));
                } else {
                    linearPut.setVisibility(View.VISIBLE);
                    tvPut.setText(getString(R.string.retract));
                }
            }
        });
        ViewPager2 pager = header.findViewById(R.id.vp2AD);
        // On each scroll callback the dot at the current position gets the selected drawable and
        // every other dot the plain one; dots are looked up by id each time.
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                for (int i = 0; i < inds.length; i++) {
                    ImageView tv = header.findViewById(inds[i]);
                    if (i == position) {
                        tv.setBackgroundResource(R.drawable.ad_ind_point_s);
                    } else {
                        tv.setBackgroundResource(R.drawable.ad_ind_point);
                    }
                }
            }
        });
        // Binds each page to topPhotos at that position, loading the image as a square of screen
        // width.
        topPhotoAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_item, parent, false);
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ImageView imageView = holder.itemView.findViewById(R.id.ivAdImage);
                ProductPhotoModel model = topPhotos.get(position);
                AndroidUtil.setImageView(getActivity(), imageView, model.getFileName(), screenWidth, screenWidth);
            }

            @Override
            public int getItemCount() {
                // Caps pages at four to match the dots: six photos give four pages, three photos
                // give three.
                return topPhotos.size() > 4 ? 4 : topPhotos.size();
            }
        };
        pager.setAdapter(topPhotoAdapter);
        pDetailListView = findViewById(R.id.listView);
        // Adding the header makes the list show it above the photo rows; getView still receives
        // positions into listPhotos.
        pDetailListView.addHeaderView(header);
        listAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return listPhotos.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are reused when the list supplies one, and the image is rebound on every
                // call so a reused row never keeps an old photo.
                if (convertView == null) {
                    convertView = layoutInflater.inflate(R.layout.product_detail_item, parent, false);
                }
                ProductPhotoModel photoModel = listPhotos.get(position);
                ImageView imageView = convertView.findViewById(R.id.ivList);
                AndroidUtil.setImageView(getActivity(), imageView, photoModel.getFileName(), screenWidth, screenWidth);
                return convertView;
            }
        };
        pDetailListView.setAdapter(listAdapter);
        // Started last so the adapters and header already exist when the response arrives and
        // calls into them.
        getProductDataFromNet();
    }

    private void setPointViews() {
        // Makes a dot visible only for photos present, up to four; with two photos, indicate0 and
        // indicate1 show and the others keep their layout visibility.
        for (int i = 0; i < topPhotos.size() && i < inds.length; i++) {
            View view = header.findViewById(inds[i]);
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the header from the product, company and brand models and prepares shareModel. The
     * logo is loaded as a 50dp square, and the brand name is shown both in the company-name slot
     * and the brand row.
     */
    private void setViews(ProductInfoModel productModel, CompanyInfoModel companyModel, BrandInfoModel brandInfoModel) {
        int companyWidth = UIUtil.dip2px(50);
        ImageView ivLogo = header.findViewById(R.id.ivCompanyLogo);
        TextView tvCompanyName = header.findViewById(R.id.tvCompanyName);
        AndroidUtil.setImageView(getActivity(), ivLogo, companyModel.getCompanyLogo(), companyWidth, companyWidth);
        tvCompanyName.setText(brandInfoModel.getBrandName());
        // Opens the brand page for this product's brand, passing the brand's table id as
        // "brandId".
        header.findViewById(R.id.goCompanyDetail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), BrandInfoActivity.class).putExtra("brandId", brandInfoModel.getTableId()));
            }
        });
        // Product page address built from productId; it becomes the share URL and the content of
        // the QR code in the dialog.
        String url = "https://shop.example/app_product_client/get_product_info?productId=" + productId;
        // 共享模型
        shareModel.setProductName(productModel.getProductName());
        shareModel.setProductSimpleDesc(productModel.getProductSimpleDesc());
        // The first list photo becomes the share image; with no list photos, shareModel keeps its
        // previous file name.
        if (!listPhotos.isEmpty()) {
            shareModel.setFileName(listPhotos.get(0).getFileName());
        }
        shareModel.setUrl(url);
        ((TextView) header.findViewById(R.id.tvBrandName)).setText(brandInfoModel.getBrandName());
        ((TextView) header.findViewById(R.id.tvInterfaceType)).setText(productModel.getInterfaceType());
        ((TextView) header.findViewById(R.id.tvTaocan)).setText(productModel.getTaocanType());
        ((TextView) header.findViewById(R.id.tvProducer)).setText(companyModel.getName());
        ((TextView) header.findViewById(R.id.tvPowerCapacity)).setText(productModel.getTotalPower());
        ((TextView) header.findViewById(R.id.tvXuhangTime)).setText(productModel.getEndurance());
        ((TextView) header.findViewById(R.id.tvColor)).setText(productModel.getDeviceColor());
        ((TextView) header.findViewById(R.id.tvChengse)).setText(productModel.getNewDesc());
        ((TextView) header.findViewById(R.id.tvFangweiCheck)).setText(productModel.getSupportRealCheck());
        ((TextView) header.findViewById(R.id.tvAfterSell)).setText(productModel.getAfterSell());
    }

    private void getProductDataFromNet() {
        // The request runs asynchronously; the callback reads the body as a ProductDetailModel.
        NetHelper.getInstance().getNetModule(ProductModule.class).getProductDetail(productId).enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyCallBack.MyResponse<String> result) {
                ProductDetailModel productDetailModel = result.getInstance(ProductDetailModel.class);
                // A code of 0 means success; any other code hides the list and shows the server
                // message as a toast.
                if (productDetailModel.getCode() == 0) {
                    pDetailListView.setVisibility(View.VISIBLE);
                    // List refills and adapter notifications run on the UI thread, and clearing
                    // first makes a repeated load replace the photos rather than append.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            topPhotos.clear();
                            topPhotos.addAll(productDetailModel.getDatas().getProductPhotoHs());
                            listPhotos.clear();
                            listPhotos.addAll(productDetailModel.getDatas().getProductPhotoVs());
                            topPhotoAdapter.notifyDataSetChanged();
                            listAdapter.notifyDataSetChanged();
                            // Runs after both lists are refilled: setPointViews counts topPhotos
                            // and setViews reads the first item of listPhotos.
                            setPointViews();
                            setViews(productDetailModel.getDatas().getProductInfoEntity(), productDetailModel.getDatas().getCompanyInfoEntity(), productDetailModel.getDatas().getBrandInfoEntity());
                        }
                    });
                } else {
                    pDetailListView.setVisibility(View.GONE);
                    UIUtil.showToast(productDetailModel.getMsg());
                }
            }

            @Override
            public void onMyFailure(Throwable t) {

            }
        });
    }

    /**
     * Path of the last saved snapshot; it stays empty until a save succeeds, and the share actions
     * refuse to run while it is empty.
     */
    String fileName = "";

    /**
     * Snapshots the given area of the share dialog and saves it under a timestamp plus "share". On
     * success it records WechatShareUtil.fileName, adding ".jpg" when absent, so "…share" becomes
     * "…share.jpg".
     */
    private void drawingCache(LinearLayout linearPopuWindow) {
        Bitmap bitmap = null;
        try {
            // A failed snapshot is only printed; bitmap stays null and is still passed to
            // saveBitmap below.
            bitmap = getBitmap(linearPopuWindow);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (WechatShareUtil.saveBitmap(getActivity(), bitmap, DateUtils.getStringDate("yyyy-MM-dd HH:mm:ss") + "share")) {
            UIUtil.showToast(getString(R.string.Image_saved_successfully));
            if (!WechatShareUtil.fileName.contains(".jpg")) {
                fileName = WechatShareUtil.fileName + ".jpg";
            } else {
                fileName = WechatShareUtil.fileName;
            }
        } else {
            UIUtil.showToast(getString(R.string.Failed_to_save_picture));
        }
    }

    /**
     * Shares the saved snapshot as a one-item list, with the product name from the intent as its
     * text.
     */
    private void shareFriends() {
        if (fileName.isEmpty()) {
            UIUtil.showToast(getString(R.string.Please_save_the_picture_first));
            return;
        }
        List<String> list = new ArrayList<>();
        list.add(fileName);
        WechatShareUtil.sharePicToWechatNoSDK(this, list, productName);
    }

    View dialogView;
    /**
     * Each call builds a fresh bottom dialog and replaces dialogView, which getBitmap reads when
     * taking a snapshot.
     */
    private void initShareDialog() {
        DialogTools dialogTools = new DialogTools();
        dialogTools.ShowDialog(this, R.layout.dialog_share_product, Gravity.BOTTOM);
        dialogView = dialogTools.getDialogView();
        ImageView imgProducePic = dialogView.findViewById(R.id.imgProducePic);
        ImageView imgQRCode = dialogView.findViewById(R.id.imgQRCode);
        TextView tvMainTitle = dialogView.findViewById(R.id.tvMainTitle);
        TextView tvSubTitle = dialogView.findViewById(R.id.tvSubTitle);
        LinearLayout linearShare = dialogView.findViewById(R.id.linearShare);
        LinearLayout btSave = dialogView.findViewById(R.id.btSave);
        TextView tvQRCodePrompt = dialogView.findViewById(R.id.tvQRCodePrompt);
        LinearLayout btShareFriends = dialogView.findViewById(R.id.btShareFriends);
        LinearLayout btShareWechatMoments = dialogView.findViewById(R.id.btShareWechatMoments);
        RelativeLayout relativeCancel = dialogView.findViewById(R.id.relativeCancel);
        LinearLayout linearBottom = dialogView.findViewById(R.id.linearBottom);
        LinearLayout btWeibo = dialogView.findViewById(R.id.btWeibo);
        LinearLayout btQQ = dialogView.findViewById(R.id.btQQ);
        tvMainTitle.setText(productName);
        // Overwrites the intent name set just above, so the title shows the name from the loaded
        // product info.
        tvMainTitle.setText(shareModel.getProductName());
        tvSubTitle.setText(shareModel.getProductSimpleDesc());
        AndroidUtil.setImageView(getActivity(), imgProducePic, shareModel.getFileName());
        int width = UIUtil.dip2px(100);
        int height = UIUtil.dip2px(100);
        // QR code of the share URL, black on white, at a size of 100dp by 100dp.
        Bitmap bitmap = QRCodeUtil.createQRCodeBitmap(shareModel.getUrl(), width, height, "UTF-8", "H", "2", Color.BLACK, Color.WHITE);
        imgQRCode.setImageBitmap(bitmap);
        tvQRCodePrompt.setText(getString(R.string.Please_hold_the_QR_code) + "\n" + getString(R.string.View_baby_details));
        btSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves a snapshot of linearShare, the card holding the photo, titles and QR code.
                drawingCache(linearShare);
            }
        });
        btShareFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareFriends();
            }
        });
        btShareWechatMoments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same precondition as shareFriends: a snapshot must be saved before it can be
                // posted.
                if (fileName.isEmpty()) {
                    UIUtil.showToast(getString(R.string.Please_save_the_picture_first));
                    return;
                }
                WechatShareUtil.sharePicsToWXFriendCircle(getActivity(), fileName, productName);
            }
        });
        btWeibo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        btQQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs a saved snapshot too; it is sent as a one-item list with the product name.
                if (fileName.isEmpty()) {
                    UIUtil.showToast(getString(R.string.Please_save_the_picture_first));
                    return;
                }
                List<String> list = new ArrayList<>();
                list.add(fileName);
                WechatShareUtil.sharePicToQQNoSDK(getActivity(), list, productName);
            }
        });
        relativeCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this dialog; a new one is built on the next title-bar click.
                dialogTools.getDialog().dismiss();
            }
        });
        // Setting a listener makes these views clickable, so taps on the card and bottom bar are
        // taken by them.
        linearShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        linearBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Takes the drawing cache of the whole dialog view, then crops out the area of `view` using
     * its screen position less the dialog view's own. For example, a view at screen y=300 in a
     * dialog that starts at y=240 is cropped from y=60.
     */
    private Bitmap getBitmap(View view) throws Exception {
        // Reads the cache of the whole dialog view, since the crop below is measured relative to
        // it.
        View screenView = dialogView;
        screenView.setDrawingCacheEnabled(true);
        screenView.buildDrawingCache();
        Bitmap bitmap = screenView.getDrawingCache();
        // With no cache, null is returned and drawingCache reports a failed save.
        if (bitmap != null) {
            int width = view.getWidth();
            int height = view.getHeight();
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            int[] origin = new int[2];
            screenView.getLocationOnScreen(origin);
            // Crops the area of `view` inside the cached bitmap; its size is the view's own width
            // and height.
            bitmap = Bitmap.createBitmap(bitmap, location[0] - origin[0], location[1] - origin[1], width, height);
            view.setDrawingCacheEnabled(false);
        }
        return bitmap;
    }

    /**
     * 获取状态栏高度
     */
    public int getStatusBarHeight() {
        // Looks up the platform dimension "status_bar_height" by name and returns it in pixels.
        Resources resources = getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        // If the lookup finds nothing the id is 0, and getDimensionPixelSize then throws
        // Resources.NotFoundException.
        return resources.getDimensionPixelSize(resourceId);
    }
}
