/*
 * Shows the user's weight records from the same day last month through today in a pull-to-refresh
 * list, and lets each row be edited in a dialog. onCreate builds the list and adapter and starts
 * the first load. getWxUserPeriodInfo fetches the records, refills modelList and refreshes the
 * adapter. Tapping a row opens showEditDialog, whose confirm button calls setWeight; on success,
 * setWeight updates the tapped model and marks the activity result OK. Weights are kept as strings
 * scaled by 10000, so the adapter divides by 10000, the dialog strips four trailing digits and
 * setWeight appends four zeros.
 */
package com.dalnovio.android;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalnovio.android.dialog.DialogTools;
import com.dalnovio.android.myview.MyViewHolder;
import com.dalnovio.android.net.MyCallBack;
import com.dalnovio.android.net.NetHelper;
import com.dalnovio.android.net.model.DefaultModel;
import com.dalnovio.android.net.model.UserPeriodInfoModel;
import com.dalnovio.android.net.module.MenstrualCycleModule;
import com.dalnovio.android.utils.CommonUitl;
import com.dalnovio.android.utils.DateUtils;
import com.dalnovio.android.utils.UIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 体重记录
 */
public class WeightSetActivity extends BaseAppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private SwipeRefreshLayout srlContainer;

    /**
     * Rows in display order. The list is cleared and refilled on each successful load, and
     * setWeight changes it through the tapped model; getItemCount and onBindViewHolder read it
     * directly.
     */
    private List<UserPeriodInfoModel> modelList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temperature_set);
        // The title is the weight string resource with its last character cut off; the edit dialog
        // heading trims the label the same way.
        setTitle(getString(R.string.weight).substring(0, getString(R.string.weight).length() - 1));

        srlContainer = findViewById(R.id.srlContainer);
        srlContainer.setColorSchemeResources(R.color.mainColor);
        srlContainer.setOnRefreshListener(this);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        adapter = new RecyclerView.Adapter() {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new MyViewHolder(layoutInflater.inflate(R.layout.item_temperature_set, parent, false));
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                // The click listener captures this exact model object, so a later successful save
                // updates the same object this row displays.
                final UserPeriodInfoModel model = modelList.get(position);
                RelativeLayout relativeWight = holder.itemView.findViewById(R.id.relativeWeight);
                TextView tvDate = holder.itemView.findViewById(R.id.tvDate);
                LinearLayout lineTemp = holder.itemView.findViewById(R.id.lineTemp);
                TextView tvTemp = holder.itemView.findViewById(R.id.tvTemp);
                TextView tvAdd = holder.itemView.findViewById(R.id.tvAdd);
                relativeWight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stored weights carry four extra trailing digits, so cutting them gives
                        // back the value the user typed, e.g. "650000" becomes "65". With no
                        // record the weight stays null and the field starts empty.
                        String weightStr = model.getWeightStr();
                        if (weightStr != null) {
                            weightStr = weightStr.substring(0, weightStr.length() - 4);
                        }
                        // The record date is converted to yyyy-MM-dd form, because that string is
                        // passed on to setWeight as the request date.
                        showEditDialog(DateUtils.getDateConversion(model.getRecordDate(), "yyyy-MM-dd"), weightStr, model);
                    }
                });

                tvDate.setText(DateUtils.getDateConversion(model.getRecordDate(), "yyyy.MM.dd"));
                // A null weight means the day has no record, so the add prompt replaces the value
                // row.
                if (model.getWeightStr() != null) {
                    // Integer division by 10000 gives whole kilograms only, e.g. "655000" shows as
                    // 65kg and the fractional part is dropped.
                    tvTemp.setText(Long.parseLong(model.getWeightStr()) / 10000 + "kg");
                    lineTemp.setVisibility(View.VISIBLE);
                    tvAdd.setVisibility(View.GONE);
                } else {
                    lineTemp.setVisibility(View.GONE);
                    tvAdd.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public int getItemCount() {
                return modelList.size();
            }
        };
        recyclerView.setAdapter(adapter);
        // The progress dialog is shown before the first load, and both callbacks in
        // getWxUserPeriodInfo dismiss it.
        showProgressDialog();
        getWxUserPeriodInfo();
    }

    /**
     * 编辑弹框
     */
    private void showEditDialog(final String date, String oldContent, final UserPeriodInfoModel model) {
        final DialogTools dialog = new DialogTools();
        dialog.ShowDialog(getActivity(), R.layout.dialog_add_weight, Gravity.CENTER);
        View view = dialog.getDialogView();
        TextView tvDate = view.findViewById(R.id.tvDate);
        final EditText editWight = view.findViewById(R.id.editWight);
        TextView btCancel = view.findViewById(R.id.btCancel);
        TextView btOK = view.findViewById(R.id.btOK);

        // The heading joins the day of the month, the R.string.su text and the trimmed weight
        // label.
        tvDate.setText(DateUtils.getDateConversion(date, "dd") + getString(R.string.su) + " " + getString(R.string.weight).substring(0, getString(R.string.weight).length() - 1));
        editWight.setText(oldContent);

        btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = editWight.getText().toString();
                // The dialog closes before the check, so confirming an empty entry just closes it
                // without sending a request.
                dialog.getDialog().dismiss();
                if (!content.isEmpty()) {
                    setWeight(date, content, model);
                }
            }
        });

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.getDialog().dismiss();
            }
        });
    }

    /**
     * 体重列表
     */
    private void getWxUserPeriodInfo() {
        // The start date is the same day of the previous month; in January the year is decremented
        // and the month becomes 12.
        int year = Integer.parseInt(DateUtils.getStringDate("yyyy"));
        int month = Integer.parseInt(DateUtils.getStringDate("MM"));
        int day = Integer.parseInt(DateUtils.getStringDate("dd"));
        int lastMonth = 0;
        if (month == 1) {
            year--;
            lastMonth = 12;
        } else {
            lastMonth = month - 1;
        }
        String startDate = year + "-" + CommonUitl.one2Two(lastMonth);
        int monthLastDay = DateUtils.getMonthLastDay(startDate);
        // Clamp the start day so the date exists, e.g. on the 31st, when the previous month has 30
        // days, the start day becomes 30.
        if (day > monthLastDay) {
            day = monthLastDay;
        }
        String endDate = DateUtils.getStringDate("yyyy-MM-dd");
        startDate = startDate + "-" + CommonUitl.one2Two(day);
        NetHelper.getInstance().getNetModule(MenstrualCycleModule.class).getWxUserPeriodInfo(startDate, endDate).enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {
                // Both callbacks stop the refresh spinner and the progress dialog, whether the
                // load came from onCreate or from onRefresh.
                srlContainer.setRefreshing(false);
                dismissProgressDialog();
                UserPeriodInfoModel model = response.getInstance(UserPeriodInfoModel.class);
                // Code 0 means success; any other code leaves the current list untouched.
                if (model.getCode() == 0) {
                    modelList.clear();
                    modelList.addAll(model.getDatas());
                    // The order returned by the server is reversed before display.
                    Collections.reverse(modelList);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onMyFailure(Throwable t) {
                srlContainer.setRefreshing(false);
                dismissProgressDialog();
            }
        });
    }

    /**
     * 设置体重
     */
    private void setWeight(final String date, final String weight, final UserPeriodInfoModel model) {
        showProgressDialog();
        NetHelper.getInstance().getNetModule(MenstrualCycleModule.class).setWxUserPeriodInfoWeight(date, weight).enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {
                dismissProgressDialog();
                DefaultModel defaultModel = response.getInstance(DefaultModel.class);
                if (defaultModel.getCode() == 0) {
                    // RESULT_OK tells the activity that started this one that a weight was saved;
                    // it is set only when the code is 0.
                    setResult(RESULT_OK);
                    // Appending four zeros matches the scaled format the adapter divides by 10000,
                    // e.g. typed "65" is stored as "650000" and shown as 65kg. The list is redrawn
                    // from this local change rather than reloaded.
                    model.setWeightStr(weight + "0000");
                    adapter.notifyDataSetChanged();
                }
                // The server message is shown as a toast whether the save succeeded or not.
                UIUtil.showToast(defaultModel.getMsg());
            }

            @Override
            public void onMyFailure(Throwable t) {
                // On a network failure there is no toast and the model keeps its old weight.
                dismissProgressDialog();
            }
        });
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reruns the full date-range load.
        getWxUserPeriodInfo();
    }
}
