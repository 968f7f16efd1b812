/*
 * Shows a searchable list of brands fetched from the server, with an A–Z side bar that jumps to
 * the first brand under a letter. The fetch fills brandData, sorts it and hands it to the inner
 * adapter; an Enter-key search swaps in a filtered searchList, and the clear button restores
 * brandData. The side-bar panel (linearSortByLetter) and the search box are kept mutually
 * exclusive: while the panel is visible the search box is disabled, and back first closes the
 * panel before finishing.
 */
package com.dalnovio.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnovio.android.net.MyCallBack;
import com.dalnovio.android.net.NetHelper;
import com.dalnovio.android.net.model.BrandInfoListModel;
import com.dalnovio.android.net.model.BrandInfoModel;
import com.dalnovio.android.net.module.BrandModule;
import com.dalnovio.android.utils.AndroidUtil;
import com.dalnovio.android.utils.LogUtil;
import com.dalnovio.android.utils.UIUtil;
import com.dalnovio.android.view.SideBarView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as its own listener for keys, text changes, clicks and side-bar touches, so every callback
 * shares the fields below.
 */
public class MoreBrandsActivity extends BaseAppCompatActivity implements View.OnKeyListener, TextWatcher, View.OnClickListener, SideBarView.OnItemTouchListener {

    private EditText editSearch;
    private ImageView imgClear;
    private TextView tvWhole;
    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    private MyRecyclerViewAdapter adapter;
    /**
     * Full server list, kept sorted; the clear button shows it again after a search replaced the
     * adapter's list.
     */
    List<BrandInfoModel> brandData = new ArrayList<>();
    private InputMethodManager manager;
    private TextView tvSortByLetter;
    private LinearLayout linearSortByLetter;
    private ImageView tvOnBack;
    private TextView tvSideGone;
    private SideBarView sideBraView;
    private TextView tvShowSide;
    /**
     * Replaced by a new list on each Enter search, so earlier results never carry over.
     */
    List<BrandInfoModel> searchList = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_brand);
        init();
    }

    private void init() {
        manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        setTitle(getString(R.string.show_brand));
        editSearch = findViewById(R.id.editSearch);
        imgClear = findViewById(R.id.imgClear);
        tvWhole = findViewById(R.id.tvWhole);
        recyclerView = findViewById(R.id.recyclerView);
        tvSortByLetter = findViewById(R.id.tvSortByLetter);
        linearSortByLetter = findViewById(R.id.linearSortByLetter);
        tvOnBack = findViewById(R.id.tvOnBack);
        sideBraView = findViewById(R.id.sideBraView);
        tvShowSide = findViewById(R.id.tvShowSide);
        //增加定点消失按钮
        tvSideGone = findViewById(R.id.tvSideGone);
        // Letters come from addSideBraView, so the bar shows exactly A through Z.
        sideBraView.setContentDataList(addSideBraView());
        //设置默认未点击的颜色
        sideBraView.setTextColor(Color.parseColor("#959DA8"));
        tvSideGone.setOnClickListener(this);
        sideBraView.setEqualItemSpace(true);
        sideBraView.setTextSize(15);
        sideBraView.setOnItemTouchListener(this);
        tvOnBack.setOnClickListener(this);
        editSearch.setOnKeyListener(this);
        editSearch.addTextChangedListener(this);
        imgClear.setOnClickListener(this);
        tvWhole.setOnClickListener(this);
        tvSortByLetter.setOnClickListener(this);

        linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new MyRecyclerViewAdapter(this);
        recyclerView.setAdapter(adapter);

        getBrandDataFromNetwork();
    }

    /**
     * A successful response (code 0) rebuilds brandData on the main thread, since it and the
     * adapter are used by UI callbacks; any other code only shows the server's message as a toast.
     */
    private void getBrandDataFromNetwork() {
        NetHelper.getInstance().getNetModule(BrandModule.class)
                .getAllBrand().enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {
                BrandInfoListModel brandInfoModel = response.getInstance(BrandInfoListModel.class);
                if (brandInfoModel.getCode() == 0) {
                    UIUtil.postRunOnMain(new Runnable() {
                        @Override
                        public void run() {
                            brandData.clear();
                            for (BrandInfoModel brandModel : brandInfoModel.getDatas()) {
                                // Each entry is copied into a new BrandInfoModel through its
                                // constructor rather than kept as parsed.
                                BrandInfoModel model = new BrandInfoModel(brandModel.getTableId(), brandModel.getBrandName(), brandModel.getCompanyId(), brandModel.getCompanyName(), brandModel.getContactPhone(), brandModel.getContactEmail(), brandModel.getLogoFileName(), brandModel.getContactDesc(), brandModel.getBrandDesc(), brandModel.getQrcodeFileName(), brandModel.getTempOffset());
                                brandData.add(model);
                            }
                            // Order comes from BrandInfoModel's own comparison;
                            // getFirstPositionByChar returns the first match, so each letter's
                            // entries are expected to sit together.
                            Collections.sort(brandData);
                            // The adapter keeps this same list object, not a copy.
                            adapter.setData(brandData);
                        }
                    });
                } else {
                    UIUtil.showToast(brandInfoModel.getMsg());
                }
            }

            @Override
            public void onMyFailure(Throwable throwable) {

            }
        });
    }

    /**
     * Builds the 26 single-letter labels "A" to "Z" in order.
     */
    private List<String> addSideBraView() {
        List<String> data = new ArrayList<>();
        String[] alphet = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
        for (int i = 0; i < 26; i++) {
            data.add(alphet[i]);
        }
        return data;
    }

    /**
     * Acts only on the Enter key-down; always returns false, so the EditText still receives every
     * key, Enter included.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        String strings = editSearch.getText().toString();
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (manager.isActive()) {
                    // Hides the soft keyboard only if the input method is currently active.
                    manager.hideSoftInputFromWindow(editSearch.getApplicationWindowToken(), 0);
                }
                // 每次搜索使用新的结果列表，避免累积上一次的结果
                searchList = new ArrayList<>();
                for (BrandInfoModel brandModel : brandData) {
                    // String.contains is case-sensitive and matches anywhere in the name: "ot"
                    // matches "Lotus" but not "OTTO", and an empty query matches every brand.
                    if (brandModel.getBrandName().contains(strings)) {
                        searchList.add(brandModel);
                    }
                }
                // With no match the adapter keeps showing whatever it showed before, and only a
                // toast appears.
                if (searchList.size() > 0) {
                    adapter.setData(searchList);
                } else {
                    UIUtil.showToast(getString(R.string.search_not_found));
                }
            }
            return false;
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
        // Shows the clear icon only while the box holds at least one character.
        if (s.toString().length() > 0) {
            imgClear.setVisibility(View.VISIBLE);
        } else {
            imgClear.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvOnBack:
                // isShown is true only when the panel and all its ancestors are visible;
                // onBackPressed applies the same rule.
                if (linearSortByLetter.isShown()) {
                    linearSortByLetter.setVisibility(View.GONE);
                    editSearch.setEnabled(true);
                } else {
                    finish();
                }
                break;
            case R.id.imgClear:
                // Emptying the text also hides the clear icon via afterTextChanged.
                editSearch.setText("");
                // Brings back the full list after a search replaced it.
                adapter.setData(brandData);
                break;
            case R.id.tvSortByLetter:
                linearSortByLetter.setVisibility(View.VISIBLE);
                // The search box stays disabled until the panel is closed by back or tvSideGone.
                editSearch.setEnabled(false);
                break;
            case R.id.tvSideGone:
                //点击关闭SideBarView
                linearSortByLetter.setVisibility(View.GONE);
                editSearch.setEnabled(true);
                break;
        }

    }

    /**
     * Any mode other than 1 or 2 schedules the letter bubble to hide after 1000 ms; any pending
     * hide is removed first, so only the last one runs.
     */
    @Override
    public void onItemTouchChangeListener(int sideNum, String sideName, int touchMode) {
        LogUtil.e("side", sideName);
        tvShowSide.setText(sideName);
        if (touchMode == 1 || touchMode == 2) {
            tvShowSide.setVisibility(View.VISIBLE);
            tvShowSide.setText(sideName);

        } else {
            UIUtil.handler.removeCallbacks(runnable);
            UIUtil.postRunDelayOnMain(runnable, 1000);
        }
        // Searches whatever list the adapter holds now, which may be search results; if no entry
        // starts with the letter, the list does not move.
        int pos = adapter.getFirstPositionByChar(sideName.charAt(0));
        if (pos == -1) {
            return;
        }
        // Offset 0 places the matching item at the top of the list.
        linearLayoutManager.scrollToPositionWithOffset(pos, 0);
    }

    /**
     * Posted through UIUtil.handler, which MyApplication binds to the main looper.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            tvShowSide.setVisibility(View.GONE);
            tvShowSide.setText("");
        }
    };

    /**
     * Binds brand rows from adapterList, which setData replaces by reference.
     */
    public class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.RecyclerHolder> {
        private List<BrandInfoModel> adapterList = new ArrayList<>();
        private Context mContext;
        private LayoutInflater inflater;

        public MyRecyclerViewAdapter(Context mContext) {
            this.mContext = mContext;
            inflater = LayoutInflater.from(mContext);
        }

        public void setData(List<BrandInfoModel> adapterList) {
            this.adapterList = adapterList;
            notifyDataSetChanged();
        }

        /**
         * 获取同一个开头
         */
        public int getFirstPositionByChar(char p) {
            // Linear scan from the top, so the first brand with that head letter wins; returns -1
            // when none matches or the list is empty.
            for (int i = 0; i < adapterList.size(); i++) {
                if (adapterList.get(i).getHeadLetter() == p) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public RecyclerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_more_brand, parent, false);
            return new RecyclerHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerHolder holder, int position) {
            final BrandInfoModel itemData = adapterList.get(position);
            holder.tvCompanyName.setText(itemData.getCompanyName());
            holder.tvBrandName.setText(itemData.getBrandName());
            AndroidUtil.setImageView(getActivity(),holder.imgBrandPic,itemData.getLogoFileName());
            // The listener is set again on every bind, so a recycled row opens the brand it now
            // shows.
            holder.tvGoStore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the brand's table id, company name and logo file name as extras.
                    startActivity(new Intent(getActivity(), BrandProductInfosActivity.class).putExtra("brandId", itemData.getTableId()).putExtra("brandName", itemData.getCompanyName()).putExtra("brandLogo",itemData.getLogoFileName()));
                }
            });

        }

        @Override
        public int getItemCount() {
            return adapterList.size();
        }

        /**
         * Looks up a row's four views once, when the row is created.
         */
        class RecyclerHolder extends RecyclerView.ViewHolder {
            TextView tvCompanyName;
            TextView tvBrandName;
            ImageView imgBrandPic;
            TextView tvGoStore;

            private RecyclerHolder(View itemView) {
                super(itemView);
                tvCompanyName = itemView.findViewById(R.id.tvCompanyName);
                tvBrandName = itemView.findViewById(R.id.tvBrandName);
                imgBrandPic = itemView.findViewById(R.id.imgBrandPic);
                tvGoStore = itemView.findViewById(R.id.tvGoStore);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (linearSortByLetter.isShown()) {
            linearSortByLetter.setVisibility(View.GONE);
            editSearch.setEnabled(true);
        } else {
            finish();
        }

    }
}
