/*
 * Builds a product home screen: a list whose header holds a search box, a four-page ad pager with
 * matching indicator dots, a strip of sell-type tabs and a four-column brand grid, above rows that
 * each show two products. Brand and product data are first restored from JSON cached in shared
 * preferences during onCreateView, then fetched again from the network on every onResume (after a
 * 200 ms delay) and on pull-to-refresh. Successful responses replace the shared lists on the main
 * thread, notify the matching adapters and overwrite the cache. The chosen sell type is kept in
 * sellTypeStr, so later reloads keep the same filter. Pull-to-refresh is enabled only while the
 * list sits at its very top.
 */
package com.dalnovio.android.ui.product;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.gson.Gson;
import com.dalnovio.android.BaseFragment;
import com.dalnovio.android.BrandProductInfosActivity;
import com.dalnovio.android.MoreBrandsActivity;
import com.dalnovio.android.ProductDetailActivity;
import com.dalnovio.android.ProductResultActivity;
import com.dalnovio.android.R;
import com.dalnovio.android.myview.MyListView;
import com.dalnovio.android.myview.MyViewHolder;
import com.dalnovio.android.net.MyCallBack;
import com.dalnovio.android.net.NetHelper;
import com.dalnovio.android.net.model.AppAdModel;
import com.dalnovio.android.net.model.BrandInfoListModel;
import com.dalnovio.android.net.model.BrandInfoModel;
import com.dalnovio.android.net.model.ProductInfoModel;
import com.dalnovio.android.net.model.ProductListModel;
import com.dalnovio.android.net.module.BrandModule;
import com.dalnovio.android.net.module.ProductModule;
import com.dalnovio.android.utils.AndroidUtil;
import com.dalnovio.android.utils.LogUtil;
import com.dalnovio.android.utils.UIUtil;

import java.util.ArrayList;
import java.util.List;

public class ProductFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Sell-type tab adapter; it reads sellTypes directly, so that list is changed right before
     * this adapter is notified.
     */
    PagerAdapter adapter;
    /**
     * Product row adapter that packs two entries of productDatas into each list row.
     */
    BaseAdapter productAdapter;
    RecyclerView.Adapter brandAdapter;

    SwipeRefreshLayout srlContainer;
    RecyclerView.Adapter adAdapter;
    View headerView;

    /**
     * Selected sell type sent with every product request; null until a tab is clicked, and null
     * also keeps the progress dialog hidden in getProductDataFromNetwork.
     */
    private String sellTypeStr = null;

    /**
     * Backing lists shared with the adapters; every change to them happens inside a runnable
     * posted to the main thread and is followed by the matching notifyDataSetChanged.
     */
    List<BrandInfoModel> brandDatas = new ArrayList<>();
    List<ProductInfoModel> productDatas = new ArrayList<>();
    List<ProductListModel.SellType> sellTypes = new ArrayList<>();


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The container is passed only for layout params; the fragment framework attaches the
        // returned view itself.
        View view = inflater.inflate(R.layout.fragment_product,container,false);

        srlContainer = view.findViewById(R.id.srlContainer);
        srlContainer.setColorSchemeResources(R.color.mainColor);
        srlContainer.setOnRefreshListener(this);
        // The activity-based inflater is used by the ad and sell-type adapters, while the product
        // and brand adapters use the onCreateView inflater.
        final LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

        MyListView lvProduct = view.findViewById(R.id.lvProduct);
        // The header is kept in a field because changeIndicate and init look up its child views
        // later, after onCreateView has returned.
        headerView = inflater.inflate(R.layout.product_header_view2, lvProduct,false);

        EditText editSearch = headerView.findViewById(R.id.editSearch);
        final ImageView imgClear = headerView.findViewById(R.id.imgClear);

        // 更多品牌按钮
        TextView tvMoreBrand = headerView.findViewById(R.id.tvMoreBrand);
        tvMoreBrand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(),MoreBrandsActivity.class));
            }
        });



        imgClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text triggers afterTextChanged below, which hides the clear icon
                // again.
                editSearch.setText("");
            }
        });


        final InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        editSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down half of Enter acts, so one press opens the result screen once
                // rather than twice.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (manager.isActive()){
                        manager.hideSoftInputFromWindow(editSearch.getApplicationWindowToken(), 0);
                    }
                    // The typed text goes to the result screen as the "search" extra, even when
                    // empty; clearing the field afterwards also hides the clear icon through the
                    // watcher.
                    startActivity(new Intent(getContext(),ProductResultActivity.class).putExtra("search",editSearch.getText().toString()));
                    editSearch.setText("");
                }
                // Returning false leaves the key event to the EditText's default handling.
                return false;
            }
        });
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon is shown only while the field has at least one character.
                if (s.toString().length() > 0) {
                    imgClear.setVisibility(View.VISIBLE);
                } else {
                    imgClear.setVisibility(View.GONE);
                }
            }
        });
        // ad
        final ViewPager2 vp2ADTopImage = headerView.findViewById(R.id.vp2ADTopImage);
        vp2ADTopImage.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Keeps the indicator dots in step with the ad page the user swiped to.
                changeIndicate(position);
            }
        });
        adAdapter = new RecyclerView.Adapter() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View item = layoutInflater.inflate(R.layout.ad_item,parent,false);
                return new MyViewHolder(item);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Ad data is read from the host activity at bind time; when it is still null the
                // page keeps the layout's default image.
                AppAdModel appInfo = getMainActivity().getAdInfo();
                if (appInfo != null) {
                    ImageView ivAdImage = holder.itemView.findViewById(R.id.ivAdImage);
                    // Page position indexes getAds0() directly, so pages 0 to 3 map to the first
                    // four entries of that list.
                    AndroidUtil.setImageView(getFragment(),ivAdImage,appInfo.getAds0().get(position).getFileName(),UIUtil.getScreenWidth(),UIUtil.dip2px(200));
                }
            }

            @Override
            public int getItemCount() {
                // Fixed at four pages, matching the four dot ids in indicates.
                return 4;
            }
        };
        vp2ADTopImage.setAdapter(adAdapter);
        ViewPager vp = headerView.findViewById(R.id.vpSellType);

        adapter = new PagerAdapter() {
            private List<TextView> textViewList = new ArrayList<>();
            private List<TextView> textViewList2 = new ArrayList<>();
            // Lets tab 0 take the selected colours only the first time it is instantiated, so a
            // recreated first tab does not look selected after another tab was picked.
            boolean flag = true;

            @Override
            public int getCount() {
                return sellTypes.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @NonNull
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                final View view = layoutInflater.inflate(R.layout.sell_type_item, container, false);
                final ProductListModel.SellType entity = sellTypes.get(position);
                TextView tvMainTitle = view.findViewById(R.id.tvMainTitle);
                TextView tvSubTitle = view.findViewById(R.id.tvSubTitle);

                tvMainTitle.setText(entity.getSellTypeName());
                tvSubTitle.setText(entity.getSellTypeSubName());
                if (position == 0 && flag) {
                    flag = false;
                    tvMainTitle.setTextColor(getResources().getColor(R.color.mainColor));
                    tvSubTitle.setTextColor(getResources().getColor(R.color.mainColor));
                }

                // Every title view ever instantiated is collected so a click can reset all of them
                // to unselected colours; the contains check stops the same view instance from
                // being added twice.
                if (!textViewList.contains(tvMainTitle)) {
                    textViewList.add(tvMainTitle);
                }
                if (!textViewList2.contains(tvSubTitle)) {
                    textViewList2.add(tvSubTitle);
                }

                view.setTag(entity);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        for (TextView textView : textViewList) {
                            textView.setTextColor(getResources().getColor(R.color.three_three));
                        }
                        for (TextView textView2 : textViewList2) {
                            textView2.setTextColor(getResources().getColor(R.color.nine));
                        }
                        // The sell type comes from the clicked view's own tag, set when this page
                        // was built.
                        ProductListModel.SellType entity2 = (ProductListModel.SellType) v.getTag();
                        TextView tvMainTitle2 = view.findViewById(R.id.tvMainTitle);
                        TextView tvSubTitle2 = view.findViewById(R.id.tvSubTitle);
                        tvMainTitle2.setTextColor(getResources().getColor(R.color.mainColor));
                        tvSubTitle2.setTextColor(getResources().getColor(R.color.mainColor));

                        // Stored so onResume and pull-to-refresh reload with the same filter.
                        sellTypeStr = entity2.getSellType();
                        // A click sends a new product request filtered by this sell type; the
                        // response replaces both the product rows and the tab list.
                        getProductDataFromNetwork(sellTypeStr);
                    }
                });
                container.addView(view);
                return view;
            }

            @Override
            public float getPageWidth(int position) {
                // Each page takes a quarter of the pager width, so four tabs are visible at once.
                return 0.25f;
            }
        };
        vp.setAdapter(adapter);

        productAdapter = new BaseAdapter() {
            int dip150 = UIUtil.dip2px(150);
            @Override
            public int getCount() {
                // 一行显示两张图片
                int size = productDatas.size();
                if (size % 2 ==0){
                    return size / 2;
                }
                return size / 2 + 1;
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                if (view == null) {
                    view = inflater.inflate(R.layout.product_list_item, viewGroup, false);
                }

                View leftClickContainer = view.findViewById(R.id.leftClickContainer);
                leftClickContainer.setOnClickListener(itemClick);
                View rightClickContainer = view.findViewById(R.id.rightClickContainer);
                rightClickContainer.setOnClickListener(itemClick);

                // Row i shows products 2i and 2i+1; the left one always exists because i is below
                // the rounded-up half of the size.
                ProductInfoModel entity = productDatas.get(i * 2);
                leftClickContainer.setTag(entity);
                ImageView ivLeft = view.findViewById(R.id.ivLeft);
                TextView tvMainTitleLeft = view.findViewById(R.id.mainTitle);
                TextView tvSubTitleLeft = view.findViewById(R.id.subTitle);
                AndroidUtil.setImageView(ProductFragment.this,ivLeft,entity.getCoverImageUrl(),dip150,dip150);
                tvMainTitleLeft.setText(entity.getProductName());
                tvSubTitleLeft.setText(entity.getProductSimpleDesc());

                ImageView ivRight = view.findViewById(R.id.ivRight);
                TextView tvMainTitleRight = view.findViewById(R.id.mainTitle2);
                TextView tvSubTitleRight = view.findViewById(R.id.subTitle2);
                // For 5 products, row 2 checks 2*2+1 = 5 < 5, which fails, so the right slot is
                // hidden and its tag cleared, and a recycled view cannot open the product it
                // showed before.
                if (i * 2 + 1 < productDatas.size()) {
                    ivRight.setVisibility(View.VISIBLE);
                    tvMainTitleRight.setVisibility(View.VISIBLE);
                    tvSubTitleRight.setVisibility(View.VISIBLE);
                    ProductInfoModel entityRight = productDatas.get(i * 2 + 1);
                    AndroidUtil.setImageView(ProductFragment.this,ivRight,entityRight.getCoverImageUrl(),dip150,dip150);
                    tvMainTitleRight.setText(entityRight.getProductName());
                    tvSubTitleRight.setText(entityRight.getProductSimpleDesc());
                    rightClickContainer.setTag(entityRight);
                } else {
                    ivRight.setVisibility(View.GONE);
                    tvMainTitleRight.setVisibility(View.GONE);
                    tvSubTitleRight.setVisibility(View.GONE);
                    rightClickContainer.setTag(null);
                }

                return view;
            }

            // One handler serves both slots of every row: it reads the product from the clicked
            // container's tag and does nothing for a null tag, which marks an empty right slot.
            View.OnClickListener itemClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProductInfoModel tag = (ProductInfoModel) v.getTag();
                    if (tag != null) {
                        // The detail screen receives the product's table id and name as extras.
                        startActivity(new Intent(getActivity(), ProductDetailActivity.class)
                                .putExtra("productId", tag.getTableId())
                                .putExtra("productName", tag.getProductName()));
                    }
                }
            };
        };

        lvProduct.setAdapter(productAdapter);

        int itemDistance = UIUtil.dip2px(14);
        RecyclerView recyclerView = headerView.findViewById(R.id.rvBrand);
        int brandNameViewHeight = UIUtil.dip2px(16);
        // Each brand cell's width is the screen width minus five 14 dp gaps and a further 20 dp,
        // split over four columns; at density 3 on a 1080 px screen: (1080 - 5*42 - 60) / 4 = 202
        // px.
        final int viewWidth = (UIUtil.getScreenWidth() - itemDistance * 5 - UIUtil.dip2px(20)) / 4;
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                // Left and bottom gaps of 14 dp around each cell, one of the five gaps counted in
                // viewWidth.
                outRect.left = itemDistance;
                outRect.bottom = itemDistance;
                // Each cell's height is forced during the offsets pass to the logo size plus 16 dp
                // for the brand name line.
                view.getLayoutParams().height = viewWidth + brandNameViewHeight;
            }
        });
        brandAdapter = new RecyclerView.Adapter() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = inflater.inflate(R.layout.product_header_brand_grid_item, parent, false);
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ImageView ivBrandLogo = holder.itemView.findViewById(R.id.ivBrandLogo);
                TextView tvBrandName = holder.itemView.findViewById(R.id.tvBrandName);
                BrandInfoModel entity = brandDatas.get(position);
                // The logo is drawn as a circle at the square cell width computed above.
                AndroidUtil.setImageViewCircle(getFragment(),ivBrandLogo,entity.getLogoFileName(),viewWidth,viewWidth);
                tvBrandName.setText(entity.getBrandName());
                holder.itemView.setTag(entity);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BrandInfoModel tag = (BrandInfoModel) v.getTag();
                        // The brand screen receives the table id, the company name as "brandName"
                        // and the logo file name.
                        startActivity(new Intent(getActivity(), BrandProductInfosActivity.class)
                                .putExtra("brandId",tag.getTableId())
                                .putExtra("brandName",tag.getCompanyName())
                                .putExtra("brandLogo",tag.getLogoFileName()));
                    }
                });

            }

            @Override
            public int getItemCount() {
                return brandDatas.size();
            }
        };
        recyclerView.setAdapter(brandAdapter);
        // The header becomes the list's first item, so it scrolls away with the products.
        lvProduct.addHeaderView(headerView);

        // JSON of the last successful brand response, written by getBrandDataFromNetwork; an empty
        // string means nothing has been cached yet.
        String productFragment_brandData = AndroidUtil.getSPString("productFragment_brandData");
        if (!productFragment_brandData.isEmpty()){
            Gson gson = new Gson();
            final BrandInfoListModel entity = gson.fromJson(productFragment_brandData, BrandInfoListModel.class);
            // Only code 0 counts as success, the same test the network path applies.
            if (entity.getCode() == 0){
                // Posted to the main thread like the network path, so list changes and adapter
                // notification happen on the UI thread.
                UIUtil.postRunOnMain(new Runnable() {
                    @Override
                    public void run() {
                        brandDatas.clear();
                        brandDatas.addAll(entity.getDatas());
                        brandAdapter.notifyDataSetChanged();
                    }
                });
            }
        }

        // This key holds the whole product response, both product infos and sell types, as written
        // by getProductDataFromNetwork.
        String productFragment_productData = AndroidUtil.getSPString("productFragment_sellTypes");
        if (!productFragment_productData.isEmpty()){
            Gson gson = new Gson();
            final ProductListModel entity = gson.fromJson(productFragment_productData, ProductListModel.class);
            if (entity.getCode() == 0){
                final ProductListModel entity2 = entity.getDatas();
                UIUtil.postRunOnMain(new Runnable() {
                    @Override
                    public void run() {
                        productDatas.clear();
                        productDatas.addAll(entity2.getProductInfos());
                        productAdapter.notifyDataSetChanged();

                        sellTypes.clear();
                        sellTypes.addAll(entity2.getSellTypes());
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }

        // Stays disabled until the scroll listener finds the list at its top.
        srlContainer.setEnabled(false);
        lvProduct.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // With no children, top stays 0, so only the first visible position decides.
                int top = 0;
                if (absListView != null && absListView.getChildCount() != 0){
                    top = absListView.getChildAt(0).getTop();
                }
                // Refresh is allowed only when position 0 is first and its top edge is at 0; a
                // header scrolled up by a few pixels has a negative top and disables the gesture.
                srlContainer.setEnabled(top == 0 && i == 0);
            }
        });

        return view;
    }


    /**
     * Paints the dot at index num in the main colour and the rest white; a num outside 0 to 3
     * leaves every dot white.
     */
    private void changeIndicate(int num) {
        for (int i = 0; i < indicates.length; i++) {
            CardView cvIndicate = headerView.findViewById(indicates[i]);
            if (num == i) {
                cvIndicate.setCardBackgroundColor(getResources().getColor(R.color.mainColor));
            } else {
                cvIndicate.setCardBackgroundColor(Color.WHITE);
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogUtil.i(TAG,"onActivityCreated()");
    }

    /**
     * Fetches all brands; both the response and failure paths stop the refresh spinner. On code 0
     * it replaces brandDatas and stores the response JSON for the next onCreateView, otherwise it
     * shows the server message.
     */
    private void getBrandDataFromNetwork() {
        NetHelper.getInstance().getNetModule(BrandModule.class).getAllBrand().enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {
                srlContainer.setRefreshing(false);
                final BrandInfoListModel entity = response.getInstance(BrandInfoListModel.class);
                if (entity.getCode() == 0){
                    UIUtil.postRunOnMain(new Runnable() {
                        @Override
                        public void run() {
                            brandDatas.clear();
                            brandDatas.addAll(entity.getDatas());
                            brandAdapter.notifyDataSetChanged();
                            Gson gson = new Gson();
                            AndroidUtil.putString("productFragment_brandData",gson.toJson(entity));
                        }
                    });
                }else {
                    UIUtil.showToast(entity.getMsg());
                }
            }

            @Override
            public void onMyFailure(Throwable e) {
                srlContainer.setRefreshing(false);
            }
        });


    }
    /**
     * The progress dialog appears only for a filtered request, so unfiltered loads run silently;
     * the same null test on both callback paths dismisses every dialog shown here.
     */
    private void getProductDataFromNetwork(final String sellType) {
        if (sellType != null){
            getMainActivity().showProgressDialog();
        }
        NetHelper.getInstance().getNetModule(ProductModule.class).getAllProduct(sellType).enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {
                srlContainer.setRefreshing(false);
                if (sellType != null) {
                    getMainActivity().dismissProgressDialog();
                }
                final ProductListModel entity = response.getInstance(ProductListModel.class);
                // On success both the product rows and the sell-type tabs are replaced from one
                // response, and the response is cached for the next onCreateView.
                if (entity.getCode() == 0){
                    final ProductListModel entity2 = entity.getDatas();
                    UIUtil.postRunOnMain(new Runnable() {
                        @Override
                        public void run() {
                            productDatas.clear();
                            productDatas.addAll(entity2.getProductInfos());
                            productAdapter.notifyDataSetChanged();

                            sellTypes.clear();
                            sellTypes.addAll(entity2.getSellTypes());
                            adapter.notifyDataSetChanged();

                            Gson gson = new Gson();
                            AndroidUtil.putString("productFragment_sellTypes",gson.toJson(entity));
                        }
                    });
                }else {
                    UIUtil.showToast(entity.getMsg());
                }
            }

            @Override
            public void onMyFailure(Throwable e) {
                srlContainer.setRefreshing(false);
                if (sellType != null) {
                    getMainActivity().dismissProgressDialog();
                }
            }
        });




    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws the centre banner from the activity's current ad info; init does nothing when it
        // is null.
        init(getMainActivity().getAdInfo());
        getMainActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.product_status_color));

        // Both network loads are delayed by 200 ms and use sellTypeStr as it stands when the
        // runnable runs.
        UIUtil.postRunDelayOnMain(new Runnable() {
            @Override
            public void run() {
                getBrandDataFromNetwork();
                getProductDataFromNetwork(sellTypeStr);
            }
        },200);
    }

    /**
     * Dot ids in ad-page order, so array index equals the ViewPager2 position passed to
     * changeIndicate.
     */
    int[] indicates = new int[]{R.id.cvIndicate0,R.id.cvIndicate1,R.id.cvIndicate2,R.id.cvIndicate3};

    /**
     * Starts three independent requests; each callback turns the spinner off, so it stops as soon
     * as the first of them finishes.
     */
    @Override
    public void onRefresh() {
        getBrandDataFromNetwork();
        getProductDataFromNetwork(sellTypeStr);
        getAllAdInfos();
    }

    private void getAllAdInfos() {
        NetHelper.getInstance().getNetModule(ProductModule.class).getAllAdsInfo().enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {
                srlContainer.setRefreshing(false);
                AppAdModel appAdModel = response.getInstance(AppAdModel.class);
                if (appAdModel.getCode() == 0){
                    // Fresh ad data updates only the centre banner here; the top pager keeps
                    // reading the activity's ad info.
                    ProductFragment.this.init(appAdModel.getDatas());
                }else {
                    LogUtil.e(ProductFragment.this.TAG,"getAllAdInfos fail. code != 0");
                }
            }

            @Override
            public void onMyFailure(Throwable e) {
                srlContainer.setRefreshing(false);
                LogUtil.e(ProductFragment.this.TAG,"getAllAdInfos exception",e);
            }
        });
    }

    /**
     * Loads the getAd1() image into the centre banner at full screen width and 90 dp height; a
     * null model leaves the banner unchanged.
     */
    private void init(AppAdModel appAdModel) {
        if (appAdModel != null ){
            ImageView ivAdCenter = headerView.findViewById(R.id.ivAdCenter);
            AndroidUtil.setImageView(this,ivAdCenter,appAdModel.getAd1().getFileName(),UIUtil.getScreenWidth(),UIUtil.dip2px(90));
        }
    }

}
