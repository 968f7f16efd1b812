/*
 * Shows a seven-day bar chart of each day's left and right average temperature, and plays back a
 * page of temperature point readings on the point image view. onCreate wires scroll, popup and
 * seek bar listeners and requests the chart data. The play button fetches page 0 of readings and
 * reports the start. Then the shared runnable, posted on the main handler, shows one reading every
 * delayTime ms and moves the progress bar. playIndex, dataSize, isPlaying, isSuspend and delayTime
 * are shared between that runnable, the play button and the seek bar listeners, and a page of
 * exactly 100 readings is followed by the next page.
 */
package com.dalnovio.android;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.google.gson.Gson;
import com.dalnovio.android.myview.PointImageView;
import com.dalnovio.android.net.MyCallBack;
import com.dalnovio.android.net.NetHelper;
import com.dalnovio.android.net.model.CommonModel;
import com.dalnovio.android.net.model.DeviceDataListModel;
import com.dalnovio.android.net.model.DeviceDataModel;
import com.dalnovio.android.net.model.LeftRightTempListModel;
import com.dalnovio.android.net.model.LeftRightTempModel;
import com.dalnovio.android.net.model.QbraStatisticsModel;
import com.dalnovio.android.net.module.StatisticsModule;
import com.dalnovio.android.net.module.UserModule;
import com.dalnovio.android.utils.LogUtil;
import com.dalnovio.android.utils.UIUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class TempPathActivity extends BaseAppCompatActivity implements SeekBar.OnSeekBarChangeListener{

    /**
     * Readings of the current page, replaced whole on each successful fetch; the runnable reads
     * the entry at playIndex.
     */
    List<DeviceDataModel> deviceDataModels;

    PointImageView pointImageView;
    TextView tvDataTime;
    SeekBar sbProgress;
    ImageView imgPlay;
    /**
     * Returned by the scroll view's touch listener, so while true every touch is consumed there
     * and the page cannot scroll under a pressed point.
     */
    boolean jinzhiScroll=false;

    /**
     * Milliseconds between playback steps; 500 matches the speed bar's starting progress of 5.
     */
    long delayTime=500;

    /**
     * Index of the next reading to show; the runnable advances it and a progress-bar drag
     * overwrites it.
     */
    int playIndex=0;
    /**
     * Size of the page being played, set only in doRealPlay; it stays 0 until the first playback
     * starts, and while it is 0 the progress bar takes no touches.
     */
    int dataSize=0;
    /**
     * isPlaying is true while steps are being scheduled; isSuspend marks a pause, so the next play
     * resumes instead of fetching page 0 again.
     */
    boolean isPlaying=false;
    boolean isSuspend;

    /**
     * Page number of the last successful fetch; the runnable requests mPageIndex+1 after a full
     * page.
     */
    int mPageIndex=0;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temp_path_layout);

        // The screen title comes from the "title" intent extra.
        String title=getIntent().getStringExtra("title");
        setTitle(title);
        tvDataTime=findViewById(R.id.tvDataTime);

        imgPlay=findViewById(R.id.imgPlay);
        final ScrollView scrollView=findViewById(R.id.scrollViewContainer);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return jinzhiScroll;
            }
        });

        pointImageView=findViewById(R.id.ivBraPoint);
        // setPointsData always calls the data-change listener; playback needs no more than that.
        pointImageView.setDataChangeListener(() -> {});
        pointImageView.popWindowOffsetY= UIUtil.dip2px(434);
        // The unscrolled offset is kept so each scroll sets the offset from it, not from the
        // already shifted value.
        final  int originOffSetY=pointImageView.popWindowOffsetY;
        scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // scrollY is the new vertical scroll position. The popup offset starts at 434 dp and
                // moves up by the distance scrolled, and a visible popup is recreated at the new
                // place.
                pointImageView.popWindowOffsetY=originOffSetY-scrollY;
                if(pointImageView.isShowPopupWindow()){
                    pointImageView.createPopupWindow();
                }
            }
        });
        // Pressing a point locks page scrolling, and releasing it or dismissing its popup unlocks
        // it.
        pointImageView.setPointClickListener(new PointImageView.PointClickListener() {
            @Override
            public void onPointDown() {
                jinzhiScroll=true;
            }

            @Override
            public void onPointUP() {
                jinzhiScroll=false;
            }

            @Override
            public void onPopWinDismiss() {
                jinzhiScroll=false;
            }
        });

        sbProgress=findViewById(R.id.sbProgress);

        // While no data is loaded, returning true swallows every touch so the bar cannot be
        // dragged; otherwise returning false lets the SeekBar handle the drag itself.
        sbProgress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(dataSize==0){
                    return true;
                }
                switch (motionEvent.getAction()){
                    case MotionEvent.ACTION_UP:{
                        // The listener is attached only while the finger is down, so the
                        // runnable's own setProgress calls never rewrite playIndex.
                        sbProgress.setOnSeekBarChangeListener(null);
                        // Only a playing run goes on; a paused one resumes from here on play.
                        if(isPlaying)
                            UIUtil.postRunDelayOnMain(runnable,delayTime);
                        break;
                    }
                    case MotionEvent.ACTION_DOWN:{
                        // Pressing holds playback. Lifting the finger resumes it from the dragged
                        // index after one delay, if it was playing.
                        UIUtil.handler.removeCallbacks(runnable);
                        sbProgress.setOnSeekBarChangeListener(TempPathActivity.this);
                        break;
                    }
                    case MotionEvent.ACTION_MOVE:{
                        break;
                    }
                }
                return false;
            }
        });

        SeekBar sbSpeed=findViewById(R.id.sbSpeed);
        // The speed bar runs from 1 to 9.
        sbSpeed.setMin(1);
        sbSpeed.setMax(9);
        sbSpeed.setProgress(5);
        sbSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // Higher progress plays faster: progress 5 gives 1000-500 = 500 ms, 9 gives 100
                // ms, and 1 gives 900 ms.
                delayTime=1000-progress*100;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The chart is requested once here, apart from playback.
        getChartBarDataFromNetwork();
    }

    /**
     * Toggles playback. Pausing cancels the pending step and sets isSuspend. Resuming a paused run
     * reschedules from the current playIndex after one delay. A fresh start only fetches page 0,
     * and isPlaying is set later by doRealPlay when the reply has data.
     */
    public void doPlayBraData(View view){
        if(isPlaying){
            isPlaying=false;
            isSuspend=true;
            UIUtil.handler.removeCallbacks(runnable);

            imgPlay.setImageResource(R.mipmap.play);
        }else{
            imgPlay.setImageResource(R.mipmap.pause);
            pointImageView.setVisibility(View.VISIBLE);
            if(isSuspend){
                isSuspend=false;
                isPlaying=true;

                UIUtil.postRunDelayOnMain(runnable,delayTime);
            }else{
                getPlayBraDataFromNetwork(0);

                // The start report carries the device address from the "macAddress" intent extra.
                QbraStatisticsModel qbraStatisticsModel=new QbraStatisticsModel();
                qbraStatisticsModel.setMacAddress(getIntent().getStringExtra("macAddress"));
                qbraStatisticsModel.setPlayProgress(1);//开始
                qbraReport(qbraStatisticsModel);//上报开始
            }
        }
    }

    /**
     * Starts a fresh run over deviceDataModels. It returns at once if a run is already going or
     * the list is null or empty, so a second reply cannot restart playback mid-run.
     */
    private void doRealPlay() {
        if(isPlaying)
            return;
        if(deviceDataModels==null||deviceDataModels.size()==0)
            return;
        isPlaying=true;
        // Every page is played from its first reading.
        playIndex=0;
        dataSize=deviceDataModels.size();
        sbProgress.setMin(0);
        // The maximum equals the size, so after the last step playIndex reaches dataSize and the
        // bar sits at its end.
        sbProgress.setMax(dataSize);

        imgPlay.setImageResource(R.mipmap.pause);
        // The first reading is shown after one delay, not at once.
        UIUtil.postRunDelayOnMain(runnable,delayTime);
    }

    @Override
    protected void onDestroy() {
        if(pointImageView.isShowPopupWindow()){
            pointImageView.dismissPopupWindow();
        }
        UIUtil.handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    /**
     * Requests one page of readings for the window that starts at midnight six days ago and ends
     * now; a reply with code 0 and data starts playback through doRealPlay.
     */
    private void getPlayBraDataFromNetwork(final int pageIndex){
        showProgressDialog();

        SimpleDateFormat format1 =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat format2=new SimpleDateFormat("yyyy-MM-dd");
        String endTime = format1.format(new Date());
        // 1000*6*3600*24 is 518,400,000 ms, six days, which still fits in an int. Only the date
        // part of that instant is kept, and " 00:00:00" is appended.
        String beginTime=format2.format(new Date(System.currentTimeMillis()-1000*6*3600*24))+" 00:00:00";//start of the day six days ago

        NetHelper.getInstance().getNetModule(UserModule.class)
                .getAllTempData(beginTime,endTime,pageIndex)
                .enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {
                dismissProgressDialog();
                DeviceDataListModel temp=response.getInstance(DeviceDataListModel.class);
                if(temp.getCode()==0){
                    // The page number changes only on a successful reply, so a failed request
                    // leaves mPageIndex as it was.
                    mPageIndex=pageIndex;
                    deviceDataModels=temp.getDatas();
                    if(deviceDataModels==null||deviceDataModels.size()==0){
                        // An empty page only shows a toast, and playback does not start.
                        UIUtil.showToast(R.string.no_data);
                    }else{
                        // doRealPlay changes views, so it is run on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                doRealPlay();
                            }
                        });
                    }

                }else{
                    UIUtil.showToast(temp.getMsg());
                }
            }

            @Override
            public void onMyFailure(Throwable t) {
                dismissProgressDialog();
            }
        });
    }

    /**
     * Requests the per-day average left and right temperatures for the same six-days-ago-to-now
     * window, and draws them with initChartBar on the UI thread.
     */
    private void getChartBarDataFromNetwork(){
        showProgressDialog();

        SimpleDateFormat format1 =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat format2=new SimpleDateFormat("yyyy-MM-dd");
        String endTime = format1.format(new Date());
        String beginTime=format2.format(new Date(System.currentTimeMillis()-1000*6*3600*24))+" 00:00:00";//start of the day six days ago

        NetHelper.getInstance().getNetModule(UserModule.class)
                .getDayEvaTemp(beginTime,endTime)
                .enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {
                dismissProgressDialog();
                LeftRightTempListModel temp=response.getInstance(LeftRightTempListModel.class);
                if(temp.getCode()==0){
                    final List<LeftRightTempModel> leftRightTempModels=temp.getDatas();
                    // The list is used without a null check here and in initChartBar.
                    LogUtil.e(TAG,"leftRightTempModels size "+leftRightTempModels.size());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initChartBar(leftRightTempModels);
                        }
                    });
                }else{
                    UIUtil.showToast(temp.getMsg());
                }
            }

            @Override
            public void onMyFailure(Throwable t) {
                dismissProgressDialog();
            }
        });
    }

    /**
     * Maps Calendar.DAY_OF_WEEK (1 is Sunday through 7 Saturday) to a short day name resource, and
     * returns "?wdn" for any other value.
     */
    private String getWeekDayName(int d){
        switch (d){
            case 2:return getString(R.string.mo);
            case 3:return getString(R.string.tu);
            case 4:return getString(R.string.we);
            case 5:return getString(R.string.th);
            case 6:return getString(R.string.fr);
            case 7:return getString(R.string.sa);
            case 1:return getString(R.string.su);
        }
        return "?wdn";
    }

    /**
     * Draws two bars per day, left and right, at x positions 1, 2, 3 and so on in reply order. It
     * also stores each day's week-day name on its model for the axis labels.
     */
    private void initChartBar(final List<LeftRightTempModel> leftRightTempModels){
        BarChart barChart=findViewById(R.id.barChart);
        barChart.getDescription().setEnabled(false);
        barChart.setPinchZoom(false);
        barChart.setDrawBarShadow(false);
        barChart.setDrawGridBackground(false);
        barChart.setGridBackgroundColor(Color.WHITE);
        //图例
        Legend legend=barChart.getLegend();
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        legend.setDrawInside(false);
        legend.setYOffset(0f);
        legend.setXOffset(10f);
        legend.setYEntrySpace(0f);
        legend.setTextSize(8f);

        //x轴
        XAxis xAxis=barChart.getXAxis();
        xAxis.setGranularity(1f);

        xAxis.setDrawGridLines(true);
        xAxis.setCenterAxisLabels(true);
        xAxis.setAxisMinimum(1);
        // The range 1 to 8 holds seven groups of width 1 that start at x = 1.
        xAxis.setAxisMaximum(8);

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        List<BarEntry> left=new ArrayList<>();
        List<BarEntry> right=new ArrayList<>();
        int k=1;
        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar=Calendar.getInstance();
        for(LeftRightTempModel model:leftRightTempModels){
            // Averages arrive scaled by 10000: a value of 365000 becomes 36.5, inside the 20 to 45
            // axis range set below.
            float l=model.getLeftAvg()/10000f;
            float r=model.getRightAvg()/10000f;
            left.add(new BarEntry(k,l));
            right.add(new BarEntry(k,r));
            try{
                // A dayString that does not parse as yyyy-MM-dd is only logged, and that day's
                // model keeps no week-day name.
                calendar.setTime(simpleDateFormat.parse(model.getDayString()));
                model.setWeekDayName(getWeekDayName(calendar.get(Calendar.DAY_OF_WEEK)));
            }catch (Exception e){
                LogUtil.e(TAG,"initChartBar",e);
            }
            k++;
        }

        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                // Values 1..7 index the list at value-1, as far as the reply has days; a day it
                // lacks is marked like any other value.
                if(value>=1&&value<=7&&value<=leftRightTempModels.size()){
                    return leftRightTempModels.get((int)value-1).getWeekDayName();
                }
                return "?"+value;
            }
        });

        YAxis leftA=barChart.getAxisLeft();
        leftA.setDrawGridLines(false);
        leftA.setAxisMinimum(20);
        leftA.setAxisMaximum(45);
        // The left axis is fixed at 20 to 45 with a step of at least 0.1, so values outside that
        // range fall off the chart.
        leftA.setGranularity(0.1f);

        YAxis rightA=barChart.getAxisRight();
        // Both series use the left axis only.
        rightA.setEnabled(false);

        BarDataSet leftS=new BarDataSet(left,getString(R.string.left));
        leftS.setColor(Color.parseColor("#D79FFF"));
        BarDataSet rightS=new BarDataSet(right,getString(R.string.right));
        rightS.setColor(Color.parseColor("#FF7C90"));

        BarData barData=new BarData(leftS,rightS);

        // The bar width here must agree with the spaces given to groupBars below.
        barData.setBarWidth(0.2f);
        barChart.setData(barData);

        // The group width is (0.2 bar + 0.2 space) × 2 sets + 0.2 group space = 1.0. Each day's
        // pair therefore fills exactly one x unit, and the centered labels sit under each pair.
        barChart.groupBars(1f,0.2f,0.2f);
        barChart.invalidate();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
        if(seekBar.getId()==R.id.sbProgress){
            playIndex=progress;
            // keep the index inside the loaded data
            if(progress >=(dataSize-1))
                playIndex=Math.max(progress-1,0);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * One playback step: it shows the reading at playIndex, advances the index and the bar, and
     * then either schedules the next step or ends the run.
     */
    Runnable runnable=new Runnable() {
        @Override
        public void run() {
            DeviceDataModel model=deviceDataModels.get(playIndex);
            String pointsAvg=model.getDeviceTemperatureData();
            // A reading with no data is skipped, but it still uses up one step.
            if(pointsAvg==null||pointsAvg.trim().length()<=0){
                LogUtil.e(TAG,"pointsAvg is null");
            }else{
                // The temperature data is a comma-separated list of numbers. A field that is not a
                // number makes Float.parseFloat throw NumberFormatException, and nothing here
                // catches it.
                String[] strings=pointsAvg.split(",");
                float[]points=new float[strings.length];
                for(int k=0;k<strings.length;k++){
                    points[k]=Float.parseFloat(strings[k]);
                }
                LogUtil.i(TAG,"playing : "+pointsAvg);
                pointImageView.setPointsData(points,1);
                tvDataTime.setText(getString(R.string.measure_time)+model.getDataTime());
            }
            playIndex++;
            // The progress bar follows playIndex. Its change listener is detached except while a
            // finger is down, so this call does not feed back into playIndex.
            sbProgress.setProgress(playIndex);
            if(playIndex<dataSize){
                UIUtil.postRunDelayOnMain(this,delayTime);
            }else{
                // Only isPlaying is cleared, not isSuspend, so the next play press fetches page 0
                // again.
                isPlaying=false;

                // Exactly 100 readings is taken as a full page, so the next page is fetched, and
                // its reply restarts playback from index 0 through doRealPlay.
                if(deviceDataModels.size()==100)
                    getPlayBraDataFromNetwork(mPageIndex+1);//fetch the next page
            }
        }
    };

    /**
     * Sends the statistics model as a JSON request body. The reply is only logged, and a failed
     * request is ignored.
     */
    private void qbraReport(QbraStatisticsModel qbraStatisticsModel){
        LogUtil.e("开始",new Gson().toJson(qbraStatisticsModel));
        RequestBody requestBody=RequestBody.create(MediaType.parse("application/json;charset=utf-8"),
                new Gson().toJson(qbraStatisticsModel));
        NetHelper.getInstance().getNetModule(StatisticsModule.class)
                .qbraReport(requestBody)
                .enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {
                dismissProgressDialog();
                CommonModel tempModel=response.getInstance(CommonModel.class);
                if(tempModel.getCode()==0){
                    LogUtil.e("上报开始","上报成功");
                }else{
                    LogUtil.e("上报开始","上报失败");
                }
            }

            @Override
            public void onMyFailure(Throwable t) {

            }
        });
    }
}
