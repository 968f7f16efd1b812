/*
 * Shows one brand's products in a two-column grid, with a brand header and a name search that runs
 * over the already-loaded list. onCreate reads the brand from the Intent extras and closes the
 * screen if the id is 0 or the name is missing. Otherwise it wires the views and calls
 * getCompanyProducts, whose response fills datas and hands it to the adapter. Pressing Enter
 * filters datas into searchList and shows that list instead, and the clear button puts datas back.
 * The adapter keeps a reference to whichever list it was last given, so changing that list in
 * place changes what the grid draws at its next refresh.
 */
package com.dalnovio.android;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnovio.android.net.MyCallBack;
import com.dalnovio.android.net.NetHelper;
import com.dalnovio.android.net.model.ProductInfoModel;
import com.dalnovio.android.net.model.ProductListForBrandModel;
import com.dalnovio.android.net.module.ProductModule;
import com.dalnovio.android.utils.AndroidUtil;
import com.dalnovio.android.utils.LogUtil;
import com.dalnovio.android.utils.UIUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 品牌的产品信息列表
 */
public class BrandProductInfosActivity extends BaseAppCompatActivity implements View.OnClickListener, View.OnKeyListener, TextWatcher {
    /**
     * Read once from the "brandId" extra with a default of 0, so 0 stands for a missing extra and
     * makes the screen close.
     */
    Integer brandId;
    String brandName;
    String brandLogo;
    EditText editSearch;
    ImageView imgClear;
    TextView tvComprehensive;//综合
    TextView tvHot;//热度

    /**
     * Full product list from the server. It is cleared and refilled in place rather than replaced,
     * so the adapter can keep holding this same object.
     */
    List<ProductInfoModel> datas = new ArrayList<>();
    /**
     * Result of the latest search, rebuilt on each Enter press.
     */
    List<ProductInfoModel> searchList = new ArrayList<>();

    LayoutInflater inflater;
    MyRecyclerViewAdapter adapter;
    /**
     * Used in onKey to hide the keyboard once a search runs.
     */
    private InputMethodManager manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brand_product_infos);

        manager = (InputMethodManager) getActivity().getSystemService(INPUT_METHOD_SERVICE);
        tvComprehensive = findViewById(R.id.tvComprehensive);
        editSearch = findViewById(R.id.editSearch);
        imgClear = findViewById(R.id.imgClear);
        tvHot = findViewById(R.id.tvHot);

        imgClear.setOnClickListener(this);
        tvComprehensive.setOnClickListener(this);
        tvHot.setOnClickListener(this);
        editSearch.setOnKeyListener(this);
        editSearch.addTextChangedListener(this);

        brandId = getIntent().getIntExtra("brandId", 0);
        brandName = getIntent().getStringExtra("brandName");
        brandLogo = getIntent().getStringExtra("brandLogo");

        // These checks run after the listeners are attached but before the grid is set up and the
        // network call is made, so an invalid launch finishes without requesting anything.
        if (brandId == 0) {
            LogUtil.e(TAG, "brandId is 0");
            finish();
            return;
        }

        if (brandName == null) {
            LogUtil.e(TAG, "brandName is null");
            finish();
            return;
        }

        inflater = getLayoutInflater();
        RecyclerView rcCompanyProduct = findViewById(R.id.rcCompanyProduct);
        // Even adapter positions, the left column, get 10dp on the left and 5dp on the right; odd
        // positions get the reverse; every item gets 10dp below. For example, items 0 and 1 sit
        // 10dp from the edges with 5 + 5 = 10dp between them.
        rcCompanyProduct.addItemDecoration(new RecyclerView.ItemDecoration() {
            // Converted to pixels once, when the decoration is built, not on every layout pass.
            int dip5 = UIUtil.dip2px(5);
            int dip10 = UIUtil.dip2px(10);

            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                int childAdapterPosition = parent.getChildAdapterPosition(view);
                if (childAdapterPosition % 2 == 0) {
                    //如果是double数，那么他是左侧，左侧的左边距大点
                    outRect.left = dip10;
                    outRect.right = dip5;
                } else {
                    outRect.left = dip5;
                    outRect.right = dip10;
                }
                outRect.bottom = dip10;
            }
        });
        // The even/odd rule in the decoration above matches the columns only while the span count
        // stays at 2.
        rcCompanyProduct.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        rcCompanyProduct.setAdapter(adapter = new MyRecyclerViewAdapter());

        ImageView ivBrandLogo = findViewById(R.id.ivBrandLogo);
        AndroidUtil.setImageView(getActivity(), ivBrandLogo, brandLogo, UIUtil.dip2px(60), UIUtil.dip2px(60));

        TextView tvCompanyName = findViewById(R.id.tvCompanyName);
        tvCompanyName.setText(brandName);

        findViewById(R.id.topContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the same brand id on to the brand detail screen.
                startActivity(new Intent(getActivity(), BrandInfoActivity.class)
                        .putExtra("brandId", brandId));
            }
        });

        // Called last, so the adapter already exists when a response arrives.
        getCompanyProducts();
    }

    /**
     * 拉取产品列表
     */
    private void getCompanyProducts() {
        // Shows a progress dialog and asks ProductModule for this brand's products, parsing the
        // body as ProductListForBrandModel. The dialog is dismissed on both success and failure.
        showProgressDialog();
        NetHelper.getInstance().getNetModule(ProductModule.class)
                .getProductListByBrand(brandId).enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {
                dismissProgressDialog();
                ProductListForBrandModel productListModel = response.getInstance(ProductListForBrandModel.class);

                // Only code 0 is handled; any other code leaves the grid as it was, with no
                // message.
                if (productListModel.getCode() == 0) {
                    // This local shadows the field of the same name, which is why the field is
                    // reached below as BrandProductInfosActivity.this.datas.
                    List<ProductInfoModel> datas = productListModel.getDatas();
                    if (datas == null || datas.size() == 0) {
                        LogUtil.e(TAG, "company products is null or size=0");
                    } else {
                        // The field is cleared and refilled in place, and the adapter is pointed
                        // at it again so notifyDataSetChanged redraws the grid. All of this runs
                        // through runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                BrandProductInfosActivity.this.datas.clear();
                                BrandProductInfosActivity.this.datas.addAll(datas);
                                adapter.setData(BrandProductInfosActivity.this.datas);
                            }
                        });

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
    public void onClick(View v) {
        // tvComprehensive and tvHot only swap which of the two shows the white highlighted style;
        // neither changes the order or content of the list.
        switch (v.getId()) {
            case R.id.tvComprehensive: {
                tvComprehensive.setBackgroundResource(R.drawable.bt_white_round);
                tvComprehensive.setTextColor(getResources().getColor(R.color.mainColor));
                tvHot.setBackgroundResource(R.drawable.bt_transparent_round);
                tvHot.setTextColor(getResources().getColor(R.color.white));
            }
            break;
            case R.id.tvHot: {
                tvHot.setBackgroundResource(R.drawable.bt_white_round);
                tvHot.setTextColor(getResources().getColor(R.color.mainColor));
                tvComprehensive.setBackgroundResource(R.drawable.bt_transparent_round);
                tvComprehensive.setTextColor(getResources().getColor(R.color.white));
            }
            break;
            case R.id.imgClear: {
                // Setting empty text also fires afterTextChanged, which hides this button. The
                // full list then replaces any search result.
                editSearch.setText("");
                adapter.setData(datas);
            }
            break;
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // A search runs only on Enter's ACTION_DOWN, so the ACTION_UP of the same press does not
        // search a second time.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                String s = editSearch.getText().toString();

                // An empty query is consumed here by returning true and leaves the current list on
                // screen.
                if (s.isEmpty()) {
                    UIUtil.showToast(getString(R.string.search_empty));
                    return true;
                }

                if (manager.isActive()) {
                    manager.hideSoftInputFromWindow(editSearch.getApplicationWindowToken(), 0);
                }
                // A new list each time: the adapter may still show the last one, which a search
                // that finds nothing leaves on screen.
                searchList = new ArrayList<>();
                for (int i = 0; i < datas.size(); i++) {
                    ProductInfoModel productInfoModel = datas.get(i);

                    // Matching is a case-sensitive substring test on the product name: the query
                    // "Pro" matches "ProMax" but not "promax".
                    if (productInfoModel.getProductName().contains(s)) {
                        searchList.add(productInfoModel);
                    }
                }

                // With no match, the grid keeps whatever it showed before and only a toast
                // appears.
                if (searchList.size() > 0) {
                    adapter.setData(searchList);
                } else {
                    UIUtil.showToast(getString(R.string.search_not_found));
                }
            }
        }
        // Returning false lets the EditText go on handling the key itself.
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The clear button is visible only while the search box holds text.
        if (s.toString().length() > 0) {
            imgClear.setVisibility(View.VISIBLE);
        } else {
            imgClear.setVisibility(View.GONE);
        }
    }

    /**
     * Binds ProductInfoModel items to search_grid_item cards. It reads from the exact list object
     * last passed to setData.
     */
    public class MyRecyclerViewAdapter extends RecyclerView.Adapter {
        private List<ProductInfoModel> productInfoModelList = new ArrayList<>();
        /**
         * Cover image size, 150dp converted to pixels.
         */
        int dip150 = UIUtil.dip2px(150);

        public void setData(List<ProductInfoModel> productInfoModelList) {
            // No copy is made, so later in-place changes to the passed list reach the grid on its
            // next notify.
            this.productInfoModelList = productInfoModelList;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.search_grid_item, parent, false);
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is created.
            // Child views are looked up again on each bind instead of being cached in the holder.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ImageView ivProductConver = holder.itemView.findViewById(R.id.ivProductConver);
            TextView tvMainTitle = holder.itemView.findViewById(R.id.tvMainTitle);
            TextView tvSubTitle = holder.itemView.findViewById(R.id.tvSubTitle);

            ProductInfoModel productInfoModel = productInfoModelList.get(position);
            AndroidUtil.setImageView(getActivity(), ivProductConver, productInfoModel.getCoverImageUrl(), dip150, dip150);
            tvMainTitle.setText(productInfoModel.getProductName());
            tvSubTitle.setText(productInfoModel.getProductSimpleDesc());

            // The model is stored as the card's tag so the click listener can read it back from
            // the clicked view.
            holder.itemView.setTag(productInfoModel);

            // A new listener is set on every bind, replacing the one left on a recycled card.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProductInfoModel tag = (ProductInfoModel) v.getTag();
                    // Opens the detail screen with the product's table id and name.
                    startActivity(new Intent(getActivity(), ProductDetailActivity.class)
                            .putExtra("productId", tag.getTableId())
                            .putExtra("productName", productInfoModel.getProductName()));
                }
            });
        }

        @Override
        public int getItemCount() {
            return productInfoModelList.size();
        }
    }
}
