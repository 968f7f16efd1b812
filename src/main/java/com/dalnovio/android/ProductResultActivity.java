/*
 * Searches products and brands for a term passed in the launching intent and shows the results in
 * a two-column grid with three tabs: all, type 1 and type 2. getBrandDataFromNetwork fetches pages
 * of size results and, while a page comes back full, chains a request for the next page, appending
 * each page to data. The tabs never refetch: onClick filters data into dataType locally, and each
 * arriving page calls onClick again for the current tab. Pressing Enter in the search box restarts
 * the chain from page 1. The shared index and search fields let a page from an earlier chain be
 * recognised and dropped.
 */
package com.dalnovio.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnovio.android.net.MyCallBack;
import com.dalnovio.android.net.NetHelper;
import com.dalnovio.android.net.model.SearchListModel;
import com.dalnovio.android.net.model.SearchModel;
import com.dalnovio.android.net.module.BrandModule;
import com.dalnovio.android.utils.AndroidUtil;
import com.dalnovio.android.utils.UIUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own key listener for Enter, text watcher for the clear icon and click listener for
 * the three tabs; onClick is also called directly to redraw the current tab after a page arrives.
 */
public class ProductResultActivity extends BaseAppCompatActivity implements View.OnKeyListener, TextWatcher,
        View.OnClickListener {
    private EditText editSearch;
    private ImageView imgClear;
    private TextView tvWhole;
    private TextView tvCommodity;
    private TextView tvBrand;
    private RecyclerView recyclerView;
    private LinearLayout linearEmpty;
    /**
     * Every result fetched so far for the current term, across all pages; it is cleared only when
     * a page 1 is accepted.
     */
    private List<SearchModel> data = new ArrayList<>();
    private InputMethodManager manager;
    /**
     * The page the current chain is at, starting at 1. It is advanced before each follow-up
     * request and reset to 1 when a chain ends, so a response counts as current only if its page
     * equals this value.
     */
    private int index = 1;
    /**
     * The selected tab: 0 for all items, 1 for items of type 1, 2 for items of type 2.
     */
    private int searchType = 0;
    private MyRecyclerViewAdapter adapter;
    private String search;
    /**
     * The page size; a page with exactly this many results is taken to mean that more may follow.
     */
    private int size = 10;
    /**
     * A scratch list for tabs 1 and 2, refilled on every redraw of those tabs. The adapter may be
     * holding this list, so clearing it changes what the grid indexes.
     */
    private List<SearchModel> dataType = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_result);
        init();
    }

    private void init() {
        manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        setTitle(getString(R.string.search_result));
        editSearch = findViewById(R.id.editSearch);
        imgClear = findViewById(R.id.imgClear);
        tvWhole = findViewById(R.id.tvWhole);
        tvCommodity = findViewById(R.id.tvCommodity);
        tvBrand = findViewById(R.id.tvBrand);
        linearEmpty = findViewById(R.id.linearEmpty);
        recyclerView = findViewById(R.id.recyclerView);
        // Registered before the setText below, so that call already shows or hides the clear icon
        // for the initial term.
        editSearch.addTextChangedListener(this);
        imgClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editSearch.setText("");
            }
        });
        tvWhole.setOnClickListener(this);
        tvCommodity.setOnClickListener(this);
        tvBrand.setOnClickListener(this);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        adapter = new MyRecyclerViewAdapter(this);
        // The term comes from the launching intent's "search" extra; the first fetch uses type 0
        // and page 1.
        search = getIntent().getStringExtra("search");
        editSearch.setText(search);
        recyclerView.setAdapter(adapter);
        getBrandDataFromNetwork(search, searchType, index);
        editSearch.setOnKeyListener(this);

    }

    private void getBrandDataFromNetwork(final String search, final int searchType, final int pageIndex) {
        // A progress dialog is shown for every page, including chained ones, and dismissed on each
        // response or failure.
        showProgressDialog();
        NetHelper.getInstance()
                .getNetModule(BrandModule.class)
                .searchKey(search, searchType, pageIndex, size)
                .enqueue(new MyCallBack<String>(TAG) {
                    @Override
                    public void onMyResponse(MyResponse<String> response) {
                        dismissProgressDialog();
                        final SearchListModel brandListModel = response.getInstance(SearchListModel.class);
                        // A non-zero code shows the server message and ends the chain without
                        // touching the list or index.
                        if (brandListModel.getCode() == 0) {
                            UIUtil.postRunOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    // A page of an earlier search, for another term or a page this
                                    // one is not at, is dropped: it ends its chain.
                                    if (pageIndex != index || !TextUtils.equals(search, ProductResultActivity.this.search)) {
                                        return;
                                    }
                                    // Page 1 starts a new result set: the old results are dropped,
                                    // and the empty view is chosen from this page alone.
                                    if (pageIndex == 1) {
                                        data.clear();
                                        if (brandListModel.getDatas().size() == 0) {
                                            linearEmpty.setVisibility(View.VISIBLE);
                                            recyclerView.setVisibility(View.GONE);
                                        } else {
                                            recyclerView.setVisibility(View.VISIBLE);
                                            linearEmpty.setVisibility(View.GONE);
                                        }
                                    }
                                    // An empty page ends the chain without appending anything. For
                                    // example, with size 10 and exactly 20 results, page 3 comes
                                    // back empty, index returns to 1, and the grid keeps the 20
                                    // items already shown.
                                    if (brandListModel.getDatas().size() == 0) {
                                        index = 1;
                                        return;
                                    } else if (brandListModel.getDatas().size() == size) {
                                        // a full page means there may be more results, fetch the next page
                                        index++;
                                        // With the type of the search this chain belongs to; the
                                        // tabs filter only locally.
                                        getBrandDataFromNetwork(search, searchType, index);
                                    } else {
                                        // A short page is the last one. For example, with 25
                                        // results, pages 1 and 2 hold 10 each and each starts the
                                        // next request; page 3 holds 5, index resets to 1, and
                                        // data ends at 25.
                                        index = 1;
                                    }
                                    data.addAll(brandListModel.getDatas());
                                    // Shown through the chosen tab, filtered as its tap filters.
                                    int tab = ProductResultActivity.this.searchType;
                                    onClick(tab == 1 ? tvCommodity : tab == 2 ? tvBrand : tvWhole);
                                }
                            });
                        } else {
                            UIUtil.showToast(brandListModel.getMsg());
                        }

                    }

                    @Override
                    public void onMyFailure(Throwable t) {
                        // A failed page only closes the dialog. index keeps its advanced value and
                        // no further request is sent, so the chain stops there until Enter resets
                        // it.
                        dismissProgressDialog();
                    }
                });
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        // Only the key-down half of Enter triggers, so one press searches once; returning false
        // leaves the key event to the text field as well.
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (manager.isActive()) {
                manager.hideSoftInputFromWindow(editSearch.getApplicationWindowToken(), 0);
            }
            // Enter always returns to the all tab and restarts paging. Setting index and search
            // before the request makes pages still arriving for an earlier term, or for a later
            // page, fail the staleness check.
            setDefTv();
            tvWhole.setTextColor(getResources().getColor(R.color.two_zero_two));
            tvWhole.setTextSize(18);
            tvWhole.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            searchType = 0;
            index = 1;
            search = editSearch.getText().toString();
            getBrandDataFromNetwork(search, 0, 1);
        }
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
        // The clear icon is shown only while the box holds text; tapping it empties the box, which
        // hides the icon again through this method.
        if (s.toString().length() > 0) {
            imgClear.setVisibility(View.VISIBLE);
        } else {
            imgClear.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // All three tabs are reset to the normal style first; then the chosen tab is enlarged to
        // 18 and bolded.
        setDefTv();
        switch (v.getId()) {
            case R.id.tvWhole:
                tvWhole.setTextColor(getResources().getColor(R.color.two_zero_two));
                tvWhole.setTextSize(18);
                tvWhole.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                searchType = 0;
                dataType.clear();
                // The adapter is handed data itself, not a copy, so later clears and appends
                // change what it indexes, though only setData notifies it.
                adapter.setData(data);
                if (data.size() == 0) {
                    linearEmpty.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    linearEmpty.setVisibility(View.GONE);
                }
                break;
            case R.id.tvCommodity:
                tvCommodity.setTextColor(getResources().getColor(R.color.two_zero_two));
                tvCommodity.setTextSize(18);
                tvCommodity.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                searchType = 1;
                dataType.clear();
                // Filters on the item's type field, so items of any other type appear only under
                // the all tab.
                for (SearchModel searchModel : data) {
                    if (searchModel.getType() == 1) {
                        dataType.add(searchModel);
                    }
                }
                if (dataType.size() == 0) {
                    linearEmpty.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    linearEmpty.setVisibility(View.GONE);
                }
                adapter.setData(dataType);
                break;
            case R.id.tvBrand:
                tvBrand.setTextColor(getResources().getColor(R.color.two_zero_two));
                tvBrand.setTextSize(18);
                tvBrand.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                searchType = 2;
                dataType.clear();
                for (SearchModel searchModel : data) {
                    if (searchModel.getType() == 2) {
                        dataType.add(searchModel);
                    }
                }
                if (dataType.size() == 0) {
                    linearEmpty.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    linearEmpty.setVisibility(View.GONE);
                }
                adapter.setData(dataType);
                break;
        }
    }

    /**
     * Resets every tab to size 14, normal weight and the unselected color.
     */
    private void setDefTv() {
        tvWhole.setTextColor(getResources().getColor(R.color.nine_eight_nine));
        tvWhole.setTextSize(14);
        tvWhole.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));

        tvCommodity.setTextColor(getResources().getColor(R.color.nine_eight_nine));
        tvCommodity.setTextSize(14);
        tvCommodity.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));

        tvBrand.setTextColor(getResources().getColor(R.color.nine_eight_nine));
        tvBrand.setTextSize(14);
        tvBrand.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
    }

    /**
     * Grid adapter over whichever list setData last handed it; it keeps that list by reference.
     */
    public class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.RecyclerHolder> {
        private Context mContext;
        private LayoutInflater inflater;
        private List<SearchModel> adapterData = new ArrayList<>();

        public MyRecyclerViewAdapter(Context context) {
            mContext = context;
            inflater = LayoutInflater.from(context);
        }

        public void setData(List<SearchModel> data) {
            this.adapterData = data;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_product_result, parent, false);
            return new RecyclerHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerHolder holder, int position) {
            // The click listener is set again on every bind, so a recycled card opens the item now
            // bound to it.
            final SearchModel model = adapterData.get(position);
            holder.tvProductName.setText(model.getName());
            holder.tvProductPrompt.setText(model.getDesc());
            AndroidUtil.setImageView(getActivity(), holder.imgProductPic, model.getLogo());
            holder.itemClick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Type 1 opens the product page with its table id and name; type 2 opens the
                    // brand page with its table id, company name and logo; any other type does
                    // nothing on tap.
                    if (model.getType() == 1) {
                        startActivity(new Intent(getActivity(), ProductDetailActivity.class)
                                .putExtra("productId", model.getTableid())
                                .putExtra("productName", model.getName()));
                    } else if (model.getType() == 2) {
                        startActivity(new Intent(getActivity(), BrandProductInfosActivity.class)
                                .putExtra("brandId", model.getTableid())
                                .putExtra("brandName", model.getCompanyName())
                                .putExtra("brandLogo", model.getLogo()));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return adapterData.size();
        }

        class RecyclerHolder extends RecyclerView.ViewHolder {
            TextView tvProductName;
            TextView tvProductPrompt;
            CardView itemClick;
            ImageView imgProductPic;


            /**
             * Child views are looked up once per holder and reused on every bind.
             */
            private RecyclerHolder(View itemView) {
                super(itemView);
                imgProductPic = itemView.findViewById(R.id.imgProductPic);
                tvProductName = itemView.findViewById(R.id.tvProductName);
                tvProductPrompt = itemView.findViewById(R.id.tvProductPrompt);
                itemClick = itemView.findViewById(R.id.itemClick);
            }
        }

    }
}
