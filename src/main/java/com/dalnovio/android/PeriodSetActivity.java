/*
 * Builds one row per day from the 1st of the previous month to today, newest first, then asks the
 * server which of those days are marked. onCreate binds the adapter to modelList and calls
 * getPeriodList, which refills the list and sends two independent requests: the marked days in the
 * range, and whether any period was ever set, which drives the prompt. A row tap calls setPeriod,
 * which picks mark or unmark from the row's current tick. On success setPeriod calls getPeriodList
 * again, so ticks always come from the server rather than being flipped locally.
 */
package com.dalnovio.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnovio.android.myview.MyViewHolder;
import com.dalnovio.android.net.MyCallBack;
import com.dalnovio.android.net.NetHelper;
import com.dalnovio.android.net.model.DefaultModel;
import com.dalnovio.android.net.model.MenstrualCycleModel;
import com.dalnovio.android.net.model.PeriodListModel;
import com.dalnovio.android.net.module.MenstrualCycleModule;
import com.dalnovio.android.utils.DateUtils;
import com.dalnovio.android.utils.UIUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Period settings: the days from the 1st of last month to today, newest first, each ticked when it
 * is a period day. A tap marks or unmarks the day; after any change the result is RESULT_OK, so the
 * cycle calendar reloads. The prompt shows while no period has been recorded.
 */
public class PeriodSetActivity extends BaseAppCompatActivity {

    /**
     * The adapter's backing list; getPeriodList clears and refills this same object, so the
     * adapter never needs a new reference.
     */
    private final List<PeriodListModel> modelList = new ArrayList<>();
    private RecyclerView.Adapter adapter;
    private TextView tvPrompt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_period_set);
        setTitle(getString(R.string.period_settings));
        tvPrompt = findViewById(R.id.tvPrompt);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RecyclerView.Adapter() {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new MyViewHolder(layoutInflater.inflate(R.layout.item_period_set, parent, false));
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // The row model is captured for the click listener; when a recycled holder is
                // rebound, this listener is replaced, so a tap always acts on the row currently
                // shown.
                final PeriodListModel model = modelList.get(position);
                ((TextView) holder.itemView.findViewById(R.id.tvDate)).setText(DateUtils.getDateConversion(model.getDate(), "yyyy.MM.dd"));
                ((CheckBox) holder.itemView.findViewById(R.id.cbPeriod)).setChecked(model.isSelect());
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setPeriod(model);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return modelList.size();
            }
        };
        recyclerView.setAdapter(adapter);
        getPeriodList();
    }

    private void getPeriodList() {
        // Dates go out as yyyy-MM-dd and are matched by string equality, so the server's dates
        // must use exactly this form.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        Calendar day = Calendar.getInstance();
        final String end = format.format(day.getTime());
        // Moving back a month and then setting the day to 1 gives the 1st of last month; the
        // clamping of a 31st by the month step is undone by the day step.
        day.add(Calendar.MONTH, -1);
        day.set(Calendar.DAY_OF_MONTH, 1);
        final String start = format.format(day.getTime());
        // Rows start unticked; ticks are set only when the range reply arrives.
        modelList.clear();
        // Walks from start up to but not including today, comparing formatted strings; each day
        // goes in at index 0 so later days come first. If today is the 3rd and last month had 30
        // days, the loop adds 32 rows and today makes 33.
        for (; !format.format(day.getTime()).equals(end); day.add(Calendar.DAY_OF_MONTH, 1)) {
            PeriodListModel model = new PeriodListModel();
            model.setDate(format.format(day.getTime()));
            modelList.add(0, model);
        }
        PeriodListModel today = new PeriodListModel();
        today.setDate(end);
        modelList.add(0, today);
        showProgressDialog();
        // Only this request shows the progress dialog; the prompt request below runs alongside it
        // without one.
        NetHelper.getInstance().getNetModule(MenstrualCycleModule.class).getPeriodList(start, end).enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {
                dismissProgressDialog();
                PeriodListModel periodListModel = response.getInstance(PeriodListModel.class);
                if (periodListModel.getCode() == 0) {
                    // Only period days ("1") are ticked; an ovulation mark ("4") is the calendar's.
                    for (PeriodListModel marked : periodListModel.getDatas()) {
                        // Matches each marked entry against every row, which is fine for the few
                        // dozen rows here; an entry outside the range matches nothing.
                        for (PeriodListModel model : modelList) {
                            if (model.getDate().equals(marked.getDate()) && "1".equals(marked.getDayStatus())) {
                                model.setSelect(true);
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    UIUtil.showToast(periodListModel.getMsg());
                }
            }

            @Override
            public void onMyFailure(Throwable t) {
                dismissProgressDialog();
            }
        });
        // A failure or non-zero code here leaves the prompt as the layout set it.
        NetHelper.getInstance().getNetModule(MenstrualCycleModule.class).getIsUserSetPeriod().enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {
                MenstrualCycleModel model = response.getInstance(MenstrualCycleModel.class);
                if (model.getCode() == 0) {
                    tvPrompt.setVisibility(model.getDatas().isUserSettedPeriod() ? View.GONE : View.VISIBLE);
                }
            }

            @Override
            public void onMyFailure(Throwable t) {
            }
        });
    }

    /**
     * Marks an unticked day as a period day, or unmarks a ticked one, then reloads the list.
     */
    private void setPeriod(PeriodListModel model) {
        showProgressDialog();
        // A ticked row sends cancelPeriodOrOvulation with status "1"; an unticked row sends
        // setPeriod with "1".
        MenstrualCycleModule module = NetHelper.getInstance().getNetModule(MenstrualCycleModule.class);
        (model.isSelect() ? module.cancelPeriodOrOvulation(model.getDate(), "1") : module.setPeriod(model.getDate(), "1"))
                .enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {
                dismissProgressDialog();
                DefaultModel defaultModel = response.getInstance(DefaultModel.class);
                if (defaultModel.getCode() == 0) {
                    // RESULT_OK is set on any successful change, even if a later change reverts
                    // it, so the caller reloads whenever something was sent.
                    setResult(RESULT_OK);
                    getPeriodList();
                } else {
                    UIUtil.showToast(defaultModel.getMsg());
                }
            }

            @Override
            public void onMyFailure(Throwable t) {
                // On failure the dialog closes and the row keeps its old tick, since nothing was
                // changed locally.
                dismissProgressDialog();
            }
        });
    }
}
