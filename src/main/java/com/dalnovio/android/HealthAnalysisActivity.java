/*
 * Shows a health analysis for the current cycle. It has two parts: a chart built from three JSON
 * strings passed as intent extras plus a fixed temperature axis, and text summaries fetched from
 * the network. The chart is filled synchronously in onCreate before the request starts, so it
 * never waits on the network. On a success response, the date range, measurement count, abnormal
 * count and the max, min and average figures are written into four text views.
 */
package com.dalnovio.android;

import android.os.Bundle;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalnovio.android.net.MyCallBack;
import com.dalnovio.android.net.NetHelper;
import com.dalnovio.android.net.model.HealthAnalysisModel;
import com.dalnovio.android.net.module.MenstrualCycleModule;
import com.dalnovio.android.utils.UIUtil;
import com.dalnovio.android.view.ChartView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HealthAnalysisActivity extends BaseAppCompatActivity {
    private TextView tvDate;
    private TextView tvTimePrompt;
    private TextView tvTemperaturePrompt;
    private TextView tvOverallAnalysis;
    private ChartView chartView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_analysis);
        setTitle(getString(R.string.Health_analysis));
        tvDate = findViewById(R.id.tvDate);
        tvTimePrompt = findViewById(R.id.tvTimePrompt);
        tvTemperaturePrompt = findViewById(R.id.tvTemperaturePrompt);
        tvOverallAnalysis = findViewById(R.id.tvOverallAnalysis);
        chartView = findViewById(R.id.chartView);

        String value = getIntent().getStringExtra("value");
        // The "value" extra is a JSON object mapping strings to floats. It is decoded with a
        // TypeToken so that Gson keeps the generic Map<String,Float> type. If the extra is absent,
        // Gson returns null for the null string, and that null replaces the empty default map.
        Type valueType = new TypeToken<Map<String,Float>>( ){}.getType();
        this.value = new Gson().fromJson(value,valueType);

        String xValue = getIntent().getStringExtra("xValue");
        // The xValue and barChartValue extras are JSON arrays of strings, decoded the same way,
        // and are also replaced by null when missing.
        Type xValueType = new TypeToken<List<String> >( ){}.getType();
        this.xValue= new Gson().fromJson(xValue,xValueType);

        String barChartValue = getIntent().getStringExtra("barChartValue");
        Type barChartValueType = new TypeToken<List<String> >( ){}.getType();
        this.barChartValue=  new Gson().fromJson(barChartValue,barChartValueType);

        // The y axis has 21 fixed labels that step by 0.1 from 35.5 to 37.5. The first label
        // carries a ≤ mark and the last a ≥ mark.
        this.yValue.add("35.5≤");
        this.yValue.add("35.6");
        this.yValue.add("35.7");
        this.yValue.add("35.8");
        this.yValue.add("35.9");
        this.yValue.add("36");
        this.yValue.add("36.1");
        this.yValue.add("36.2");
        this.yValue.add("36.3");
        this.yValue.add("36.4");
        this.yValue.add("36.5");
        this.yValue.add("36.6");
        this.yValue.add("36.7");
        this.yValue.add("36.8");
        this.yValue.add("36.9");
        this.yValue.add("37");
        this.yValue.add("37.1");
        this.yValue.add("37.2");
        this.yValue.add("37.3");
        this.yValue.add("37.4");
        this.yValue.add("37.5≥");

        // setValue receives all four series at once: three decoded from the intent and yValue
        // built just above.
        chartView.setValue(this.value, this.xValue, this.yValue, this.barChartValue);
        getWxHelperPageData();
    }
    private void getWxHelperPageData() {
        showProgressDialog();
        NetHelper.getInstance().getNetModule(MenstrualCycleModule.class)
                .getWxHelperPageData()
                .enqueue(new MyCallBack<String>(TAG) {
                    @Override
                    public void onMyResponse(MyCallBack.MyResponse<String> response) {
                        dismissProgressDialog();
                        HealthAnalysisModel healthAnalysisModel = response.getInstance(HealthAnalysisModel.class);
                        // Code 0 is success. The start date is joined with a tilde to the
                        // localized "today" label, giving a range shaped like start~today.
                        if (healthAnalysisModel .getCode()==0) {
                            tvDate.setText(getString(R.string.Current_cycle)
                                    + healthAnalysisModel.getDatas().getStartDate()
                                    + "~" + getString(R.string.today_));
                            // Counts and figures are passed as format arguments to string
                            // resources, so where they appear in the text depends on those
                            // resources.
                            tvTimePrompt.setText(getString(R.string.Abnormal_time, healthAnalysisModel.getDatas().getMeasureCount()));
                            int unnormalCount = healthAnalysisModel.getDatas().getUnnormalCount();
                            // Zero abnormal readings selects the normal-state text. Any other
                            // count is inserted into the abnormal-state text.
                            if (unnormalCount == 0) {
                                tvTemperaturePrompt.setText(getString(R.string.Normal_state));
                            } else {
                                tvTemperaturePrompt.setText(getString(R.string.Abnormal_state, unnormalCount));
                            }
                            tvOverallAnalysis.setText(getString(R.string.Overall_analysis
                                    , healthAnalysisModel.getDatas().getMax()
                                    , healthAnalysisModel.getDatas().getMin()
                                    , healthAnalysisModel.getDatas().getAvg()));
                        }else {
                            UIUtil.showToast(healthAnalysisModel.getDatas().getMsg());
                        }
                    }
                    @Override
                    public void onMyFailure(Throwable t) {
                        dismissProgressDialog();
                    }
                });
    }

    /**
     * These fields are initialised when the activity object is constructed, before onCreate runs,
     * even though they are declared after it. onCreate then replaces three of them with decoded
     * values and appends the axis labels to yValue.
     */
    Map<String,Float> value = new HashMap<>();
    List<String > xValue= new ArrayList<>();
    List<String > yValue= new ArrayList<>();
    List<String> barChartValue = new ArrayList<>();

}
