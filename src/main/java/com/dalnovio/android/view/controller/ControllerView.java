/*
 * Draws a ring of sectors, one per data item, with a label for each, a center bitmap that switches
 * between two images, and ripple circles that grow out from the center. setData passes the list to
 * initData, which turns each item's value into a sweep angle in degrees so that the sweeps add up
 * to 360. onSizeChanged derives the radii and bounding rectangles from the view size and starts a
 * sweep animation. onDraw moves the origin to the center, rotates by the start angle to draw the
 * sectors and labels, then draws the bitmap and ripples unrotated. Touch handling relies on
 * pieAngles, which drawPieChart fills, so at least one draw must follow setData before a tap can
 * be matched to a sector; ripples run from startWave until stopWave through a self-reposting
 * Runnable.
 */
package com.dalnovio.android.view.controller;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.dalnovio.android.R;
import com.dalnovio.android.utils.UIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * All rectangles are centered on (0,0) because onDraw translates the canvas to (centerX, centerY)
 * before any drawing.
 */
public class ControllerView extends View {

    public static final int PiePath = 2;//饼状图文
    public static final int VERTICAL = 1;//竖排
    public static final int HORIZONTAL = 0;//横排
    /**
     * The list passed to setData is stored as it is, not copied; while it is empty nothing is
     * drawn in the ring and onTouchEvent defers to View.
     */
    private ArrayList<ControllerViewBean> mDatas = new ArrayList<>();//数据集

    /**
     * Index of the highlighted sector; tapping that same sector again neither recolors nor
     * notifies the listener.
     */
    private int selectItem = 0;//被选中的item

    private int mHeight;//整个view的高度
    private int mWidth;//整个view的宽度

    /**
     * Index of the sector under the current press, or -1 for none; the draw methods give that
     * index the enlarged touch rectangles, and ACTION_UP resets it.
     */
    private int angleTag = -1;//按下view的标示

    /**
     * Sweep progress in degrees (0 to 360). drawPieChart and drawText compare it with each
     * sector's start angle, and it is fixed at 360 when isAnimation is false at size change.
     */
    private float animatedValue;//进度动画执行过程
    private TimeInterpolator timeInterpolator = new AccelerateDecelerateInterpolator();//时间插值器，默认先加速后减速
    private long animaDuration = 2000;//动画时间

    private Paint arcPaint;//饼状图画笔
    private Paint inCriclePaint;//饼状图中间画笔
    private Paint textPaint;//饼状图字体画笔
    /**
     * Half of (ascent height minus descent), taken from textPaint in onSizeChanged, so it reflects
     * whatever text size textPaint holds at that moment; drawText is the only place that sets that
     * size.
     */
    private float textPaintHeight;//字体高度
    private Paint alphaPait;//饼状图透明线画笔

    private RectF outRecF;//外边矩形
    private RectF inRecF;//内边矩形
    private RectF alphaRecf;//透明线矩形
    private RectF outTextRecF;//外边字体矩形

    /**
     * The attribute value only sizes wrap_content in onMeasure; onSizeChanged overwrites it with
     * half the smaller padded side.
     */
    private int mRadius;//图形的半径
    /**
     * Boundary between the center area and the ring for touches; also the side length the center
     * bitmap is scaled to and the largest ripple radius.
     */
    private float inRadius;//中心图片半径
    /**
     * Centerline of the ring stroke: a stroke of width pieChartWidth on this radius spans from
     * inRadius out to mRadius.
     */
    private float outRadius;//外圆的半径
    private float pieChartWidth;//饼状图的宽度
    /**
     * Subtracted from every drawn arc's sweep, which leaves a gap at the clockwise end of each
     * sector; the sector's angular slot stays the same size.
     */
    private float segmentAngle;//间隙角度


    private float alphaWidth;//执行透明线的宽度
    private int alphaPieColor;//透明线颜色 (默认白色)
    /**
     * Clamped to 0..255 by getAlphaPieTran before it is applied.
     */
    private int alphaPieTran;//透明线透明度，0-255透明度，数字越大透明度越小

    /**
     * A value of 0 (the default) makes drawInCricle return at once, so no filled wedges are drawn.
     */
    private int inCricleColor;//中间扇形的颜色
    private boolean isAnimation;//是否执行动画

    private int nameSize;//中心名称的字体大小
    private int nameColor;//中心名称颜色
    private String pieName;//中心名称
    private int nameOrientation;//名称方向

    /**
     * Read without normalizing; onDraw and onTouchEvent pass it through getStartangle each time it
     * is used.
     */
    private float drawStartAngle;//所有的绘图的开始角度，按正常计算从0度开始算（正ｘ轴方向逆时针为正方向，顺时针为复方向）


    public ControllerView(Context context) {
        this(context, null);
    }

    public ControllerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads the attributes first and then creates the paints; no sizes are derived until
     * onSizeChanged.
     */
    public ControllerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAtrrs(context, attrs, defStyleAttr);
        initView();

    }

    /**
     * 第一步，
     * 初始化自定义属性
     */
    private void initAtrrs(Context context, AttributeSet attrs, int defStyleAttr) {
        // Resolves with defStyleAttr; the array is recycled at the end of this method, so every
        // value must be read before that.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ControllerView, defStyleAttr, 0);
        pieName = typedArray.getString(R.styleable.ControllerView_pieName);
        nameSize = typedArray.getDimensionPixelOffset(R.styleable.ControllerView_nameSize, dp2px(16));
        nameColor = typedArray.getColor(R.styleable.ControllerView_nameColor, 0xff000000);
        nameOrientation = typedArray.getInt(R.styleable.ControllerView_nameOrientation, HORIZONTAL);
        textSize = typedArray.getDimensionPixelOffset(R.styleable.ControllerView_textSize, dp2px(16));
        textColor = typedArray.getColor(R.styleable.ControllerView_textColor, 0xff000000);
        textOrientation = typedArray.getInt(R.styleable.ControllerView_textOrientation, PiePath);
        // A value of 0 for these three dimensions means onSizeChanged works out a default from the
        // radius.
        pieChartWidth = typedArray.getDimensionPixelOffset(R.styleable.ControllerView_pieChartWidth, 0);
        mRadius = typedArray.getDimensionPixelOffset(R.styleable.ControllerView_ProgressBarRadius, 0);
        alphaWidth = typedArray.getDimensionPixelOffset(R.styleable.ControllerView_p_alphaWidth, 0);
        alphaPieColor = typedArray.getColor(R.styleable.ControllerView_p_alphaPieColor, 0xffffffff);
        alphaPieTran = typedArray.getInteger(R.styleable.ControllerView_p_alphaPieTran, 80);
        inCricleColor = typedArray.getColor(R.styleable.ControllerView_inCricleColor, 0x00000000);
        isAnimation = typedArray.getBoolean(R.styleable.ControllerView_isAnimation, true);
        isTouchFlag = typedArray.getBoolean(R.styleable.ControllerView_isTouchFlag, true);
        drawStartAngle = typedArray.getFloat(R.styleable.ControllerView_drawStartAngle, 0);
        segmentAngle = typedArray.getFloat(R.styleable.ControllerView_segmentAngle, 0);
        animaDuration = typedArray.getInteger(R.styleable.ControllerView_animaDuration, 2000);
        typedArray.recycle();
    }

    /**
     * 第二步，
     * 初始化画笔等
     */
    private void initView() {
        //设置饼状图画笔
        arcPaint = new Paint();
        // STROKE style makes drawArc draw a thick band along the oval's edge instead of a filled
        // wedge, which gives the ring look.
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setAntiAlias(true);
        //设置透明线画笔
        alphaPait = new Paint();
        alphaPait.setStyle(Paint.Style.STROKE);
        alphaPait.setAntiAlias(true);
        //饼状图字体画笔
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        //设置中间饼状图画笔
        inCriclePaint = new Paint();
        inCriclePaint.setAntiAlias(true);
        inCriclePaint.setStyle(Paint.Style.FILL);

        // Ripple paint; it keeps the default FILL style until setWaveStyle changes it.
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * 第三步，
     * 测量view的宽高，根据模式判断
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (widthMode != MeasureSpec.EXACTLY) {
            // Without an exact size the content is a square of twice mRadius plus padding; if
            // mRadius is 0, the current width is used (0 before the first layout). Example:
            // mRadius 100 and padding 10 per side under AT_MOST 500 gives 220.
            int wrap_width = mRadius == 0 ? getWidth() : mRadius * 2  + getPaddingLeft() + getPaddingRight();
            if (widthMode == MeasureSpec.AT_MOST)
                width = Math.min(wrap_width, width);
            else
                width = wrap_width;
        }
        if (heightMode != MeasureSpec.EXACTLY) {
            int wrap_height = mRadius == 0 ? getHeight() : mRadius * 2  + getPaddingTop() + getPaddingBottom();
            if (heightMode == MeasureSpec.AT_MOST)
                height = Math.min(wrap_height, height);
            else
                height = wrap_height;
        }
        // If one side comes out as 0 it takes the other side's value, so a view with only one
        // known side becomes square.
        if (width == 0) width = height;
        if (height == 0) height = width;
        setMeasuredDimension(width, height);
    }

    /**
     * 第四步，
     * 当size改变后，
     * 包括从无到有
     * 重新初始化布局参数
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;
        //调整一下,使圆心在正中间
        mRadius = (int) (Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom()) * 1.0f / 2);
        // Midpoint of the padded content area; with paddingLeft 20, paddingRight 0 and w 400,
        // centerX is 210.
        centerX = (w + getPaddingLeft() - getPaddingRight()) / 2;
        centerY = (h + getPaddingTop() - getPaddingBottom()) / 2;
        //设置饼状图圆环的宽度
        pieChartWidth = pieChartWidth == 0 ? mRadius * 0.5f : pieChartWidth;
        //设置透明线宽度
        alphaWidth = alphaWidth == 0 ? pieChartWidth * 0.1f : alphaWidth;
        //计算一下外面矩形
        outRadius = mRadius - pieChartWidth / 2;
        outRecF = new RectF(-outRadius, -outRadius, outRadius, outRadius);
        // Pressed-state rectangles are larger by mRadius/10 (integer division, 15 for radius 150),
        // so a pressed sector is drawn pushed outward.
        touchOutRecF = new RectF(-outRadius-mRadius/10, -outRadius-mRadius/10, outRadius+mRadius/10, outRadius+mRadius/10);
        //计算一下内部矩形，波纹的最大半径与内圆半径相同
        inRadius = mRadius - pieChartWidth;
        mMaxRadius = inRadius;
        inRecF = new RectF(-inRadius, -inRadius, inRadius, inRadius);
        //计算透明线的矩形
        float alphaRadius = inRadius + alphaWidth / 2;
        alphaRecf = new RectF(-alphaRadius, -alphaRadius, alphaRadius, alphaRadius);
        touchAlphaRecF = new RectF(-alphaRadius-mRadius/10, -alphaRadius-mRadius/10, alphaRadius+mRadius/10, alphaRadius+mRadius/10);
        //字体高度
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        textPaintHeight = (-fm.ascent - fm.descent) / 2F;
        //计算一下字体显示的矩形
        outTextRecF = new RectF(-mRadius - textPaintHeight, -mRadius - textPaintHeight, mRadius + textPaintHeight, mRadius + textPaintHeight);
        touchOutTextRecF = new RectF(-mRadius - textPaintHeight-mRadius/10, -mRadius - textPaintHeight-mRadius/10,
                mRadius + textPaintHeight+mRadius/10, mRadius + textPaintHeight+mRadius/10);
        // Runs on every size change, so each resize restarts the sweep from 0.
        if (isAnimation) {
            initAnimator();
        } else {
            animatedValue = 360f;
        }
    }

    /**
     * 第五步
     * 初始化一个属性动画来控制饼状图的绘制
     */
    private void initAnimator() {
        //从0到360度变化的属性动画
        ValueAnimator animator = ValueAnimator.ofFloat(0, 360f);
        //动画的时长
        animator.setDuration(animaDuration);
        //数值变换的插值器,就是进度动画执行过程
        animator.setInterpolator(timeInterpolator);
        //设置变化过程的监听
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            //当数值有改变时的回调，并将改变的这一数值保存下来
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each update stores the current degree value and redraws; onDraw reads it on the
                // next frame.
                animatedValue = (float) animation.getAnimatedValue();
                //刷新界面
                invalidate();
            }
        });
        //开启属性动画
        animator.start();
    }

    /**
     * 开始绘制
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The translate comes before save, so the restore keeps the center origin; only the
        // rotation is undone before the bitmap and ripples are drawn.
        canvas.translate(centerX, centerY);
        canvas.save();
        canvas.rotate(getStartangle(drawStartAngle));
        drawPieChart(canvas);
        drawText(canvas);
        canvas.restore();
        // The bitmap is drawn after the ring so it sits on top, and this step sets mInitialRadius,
        // which drawWave reads for new ripple sizes.
        drawCenterPic(canvas);
        // Ripples come last, over the bitmap, centered at the origin.
        drawWave(canvas);
    }

    private boolean isTouchFlag;//是否执行点击事件
    private RectF touchOutRecF;
    private RectF touchAlphaRecF;
    private RectF touchOutTextRecF;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With touch off or no data the event gets the default View handling, and no sector lookup
        // runs.
        if (!isTouchFlag || mDatas.size() <= 0) {
            return super.onTouchEvent(event);
        }
        float touchAngle;//触摸角度
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //按下在view上的点（event 的x,y坐标原点是自己view的左上角，x向右为正方向，y向下为正方向）
                float x = event.getX() - centerX; //以中心
                float y = event.getY() - centerY; //为原点
                float xRawAngle = 0;
                // atan2 gives (-180, 180]; for y < 0 with x nonzero, adding 360 maps the upper
                // half into (180, 360), so the angle matches the arc angles used for drawing.
                if ((x < 0 && y < 0) || (x > 0 && y < 0)) {
                    xRawAngle = 360;
                }
                //换算成[0,360)的角度，再减去startAngle，得到相对饼图起始位置的角度
                touchAngle = (float) Math.toDegrees(Math.atan2(y, x)) + xRawAngle - getStartangle(drawStartAngle);//([-180,180]):右边水平线向上为负角度，向下为正角度
                // Sectors start at -(90 + 360/n/2) and their sweeps add up to 360, so this
                // threshold is the end of the last sector; for n = 4 it is 225, and a touch at 300
                // becomes -60, inside the first sector (-135 to -45).
                if (touchAngle > 360-((360/mDatas.size()/2)+90)) {
                    //饼图从负角度开始绘制，超过最后一块的角度归到第一块
                    touchAngle = touchAngle - 360.0f;
                }
                float distence = (float) Math.sqrt((x * x + y * y)); //到中心点的距离
                // Only the band strictly between inRadius and mRadius counts as a sector tap.
                if (distence < mRadius && distence > inRadius) {
                    // Returning false from ACTION_DOWN also means the rest of this gesture is not
                    // delivered to the view.
                    if(!isBleConn){
                        UIUtil.showToast(R.string.conn_device_first);
                        return false;
                    }
                    //点击的是饼状图区域
                    //binarySearch未找到时返回(-(插入点) - 1)，取反减一得到触摸角度所在的扇形索引
                    int i = -Arrays.binarySearch(pieAngles, touchAngle) - 1;
                    angleTag = i;
                    if (selectItem == angleTag) {
                        // Returning false brings no ACTION_UP, so the pressed mark is cleared here.
                        angleTag = -1;
                        return false;
                    } else {
                        // setTouchColor recolors every item and notifies the listener; the
                        // invalidate then redraws the pressed sector using the enlarged
                        // rectangles.
                        selectItem = angleTag;
                        setTouchColor(i);
                        //刷新view
                        invalidate();
                    }
                } else if(distence < inRadius) {
                    //点击的是中间图标
                    if(!isBleConn){
                        UIUtil.showToast(R.string.conn_device_first);
                        return false;
                    }
                    // Reports the current running state and changes nothing here; the center image
                    // only switches when mIsRunning changes through startWave or stopWave.
                    onClickControllerViewBeanListener.onStartState(mIsRunning);
                    invalidate();
                }
                // Consuming ACTION_DOWN makes sure ACTION_UP arrives to clear the pressed mark.
                return true;
            case MotionEvent.ACTION_UP:
                angleTag = -1;
                invalidate();
                return true;
        }
        // Other actions, such as MOVE, are passed to the default View handling.
        return super.onTouchEvent(event);
    }

    /**
     * Gives index i the highlight colors and every other item the default colors, then passes item
     * i to the listener, which must be set beforehand.
     */
    private void setTouchColor(int i) {

        for (int j = 0; j < mDatas.size(); j++) {
            ControllerViewBean pieData = mDatas.get(j);
            if (i == j) {
                pieData.setPieColor(Color.parseColor("#FF7C90"));
                pieData.setTextColor(Color.parseColor("#ffffff"));
            } else {
                pieData.setPieColor(Color.parseColor("#ffffff"));
                pieData.setTextColor(Color.parseColor("#6A6A6F"));
            }
            mDatas.set(j, pieData);
        }
        Log.e("ControllerView","选择的模式="+i);
        onClickControllerViewBeanListener.onClickControllerViewBean(mDatas.get(i));
    }

    /**
     * Takes a 1-based position: 1 selects index 0. It also fires the listener, just as a tap does.
     */
    public void setSelectItem(int i) {
        selectItem = i - 1;
        setTouchColor(i-1);
        invalidate();
    }

    /**
     * 第七步
     * 开始绘制饼状图
     */
    private void drawPieChart(Canvas canvas) {
        if (mDatas.size() == 0) return;
        //累计角度（这里的0角度就是与x轴正方向的角度，逆时针方向为正，顺时针为负）
        float tempAngle = -(90+(360 / mDatas.size()/2));//饼图开始绘制角度
        // Separate accumulator that writes each sector's end angle into pieAngles for the touch
        // lookup.
        float tempAngles = -(90+(360 / mDatas.size()/2));//同上，用于统计角度数组的

        for (int i = 0; i < mDatas.size(); i++) {//遍历数据集开始绘制饼状图
            ControllerViewBean pieDa = mDatas.get(i);
            //设置画笔颜色
            arcPaint.setColor(pieDa.getPieColor());
            arcPaint.setStrokeWidth(pieChartWidth);

            alphaPait.setStrokeWidth(alphaWidth);
            alphaPait.setColor(alphaPieColor);
            alphaPait.setAlpha(getAlphaPieTran(alphaPieTran));

            float pieAngle = pieDa.getPercentage();
            tempAngles += pieAngle;
            pieAngles[i] = tempAngles;

            // Example with four 90-degree sectors at animatedValue 0: the first (start -135) gets
            // ang 135 and is drawn in full, the second (start -45) gets 45, and the third (start
            // 45) gets -45 and is skipped.
            float ang = animatedValue - tempAngle;//如果动画走了ang角度，这个ang值在小与pieAngle的情况下，就是应该画的角度
            if (Math.min(pieAngle, ang) >= 0) {
                //实际绘制的弧度要减去间隙角度
                float drawArcAngel = Math.min(pieAngle, ang)-segmentAngle;
                // The filled wedge gets the sweep without the gap subtracted.
                drawInCricle(canvas, tempAngle, Math.min(pieAngle, ang), i);
                //用最小的值，动画才能一块一块的绘制出来
                if (angleTag == i){
                    canvas.drawArc(touchOutRecF, tempAngle, drawArcAngel, false, arcPaint);
                    canvas.drawArc(touchAlphaRecF, tempAngle, drawArcAngel, false, alphaPait);
                } else {
                    canvas.drawArc(outRecF, tempAngle, drawArcAngel, false, arcPaint);
                    canvas.drawArc(alphaRecf, tempAngle, drawArcAngel, false, alphaPait);
                }
            }
            // Advances by the full sector sweep whether or not this sector was drawn, so later
            // sectors keep their fixed positions.
            tempAngle += pieAngle;
        }
    }

    /**
     * 绘制饼状图中心圆
     */
    private void drawInCricle(Canvas canvas, float tempAngle, float ang, int i) {
        if (inCricleColor == 0) return;
        inCriclePaint.setColor(inCricleColor);
        if (angleTag == i){
            // useCenter true draws a wedge from the origin; the pressed sector's wedge reaches the
            // enlarged translucent-line radius.
            canvas.drawArc(touchAlphaRecF, tempAngle, ang, true, inCriclePaint);
        } else {
            canvas.drawArc(inRecF, tempAngle, ang, true, inCriclePaint);
        }
    }

    /**
     * 字体绘制
     */
    private void drawText(Canvas canvas) {
        if (mDatas.size() == 0) return;
        // Uses the same starting angle as drawPieChart so each label lines up with its sector.
        float tempAngle = -(90+(360 / mDatas.size()/2));
        for (int j = 0; j < mDatas.size(); j++) {
            ControllerViewBean pieDa = mDatas.get(j);
            float percent = pieDa.getPercentage();
            if (isAnimation) {
                // A label appears once the sweep reaches where its text begins: the middle of the
                // sector minus half the text's angular width. Example: start -135, sweep 90 and
                // text 20 degrees wide give -100, which animatedValue already passes at 0.
                float start = percent / 2 + tempAngle - getTextAngle(pieDa.getPieString()) / 2;
                if (animatedValue >= start) {
                    drawText(tempAngle, pieDa.getTextColor(), pieDa.getPercentage(), canvas, pieDa.getPieString(), j);
                }
            } else {
                drawText(tempAngle, pieDa.getTextColor(), pieDa.getPercentage(), canvas, pieDa.getPieString(), j);
            }
            tempAngle += percent;
        }
    }

    /**
     * 绘制水波圆
     */
    private void drawWave(Canvas canvas) {
        // An explicit Iterator lets expired circles be removed while iterating.
        Iterator<Circle> iterator = mCircleList.iterator();
        while (iterator.hasNext()) {
            Circle circle = iterator.next();
            // Each circle lives for mDuration milliseconds from its creation.
            if (System.currentTimeMillis() - circle.mCreateTime < mDuration) {
                mPaint.setAlpha(circle.getAlpha());
                canvas.drawCircle(0, 0, circle.getCurrentRadius(), mPaint);
            } else {
                // 如果当前的 Circle 已经结束了它的生命周期，就将它移除
                iterator.remove();
            }
        }
        // 如果 mCircleList 不空，就继续绘制
        if (mCircleList.size() > 0) {
            // Redraws every 10 ms while any circle remains, which keeps the ripples moving even
            // after stopWave.
            postInvalidateDelayed(10);
        }
    }

    /**
     * Decoded again on every draw, from the resource that matches mIsRunning.
     */
    private Bitmap mBitmap;
    /**
     * 绘制当下的图片
     */
    private void drawCenterPic(Canvas canvas) {
        if(mIsRunning){
            mBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_open);
        }else{
            mBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_close);
        }
        // Scaled to an inRadius by inRadius square, so the image fills half the inner diameter.
        mBitmap = imageScale(mBitmap, inRadius, inRadius);
        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();
        // Ripples start at half the bitmap width (integer division), the edge of the image.
        mInitialRadius = width/2;

        canvas.drawBitmap(mBitmap, -width/2, -height/2, null);
        // Only the scaled bitmap returned by imageScale is recycled here, after it has been drawn.
        mBitmap.recycle();
    }

    /**
     * Scales each axis on its own, so the aspect ratio is not kept. Example: 200x100 to 75x75 uses
     * factors 0.375 and 0.75.
     */
    public static Bitmap imageScale(Bitmap bitmap, float dst_w, float dst_h) {
        int src_w = bitmap.getWidth();
        int src_h = bitmap.getHeight();
        float scale_w = dst_w / src_w;
        float scale_h = dst_h / src_h;
        Matrix matrix = new Matrix();
        matrix.postScale(scale_w, scale_h);
        return Bitmap.createBitmap(bitmap, 0, 0, src_w, src_h, matrix, true);
    }

    /**
     * 绘制当下的字
     */
    private void drawCenterText(String name, Canvas canvas, Paint textPaint) {
        TextPaint namePaint = new TextPaint();
        namePaint.setTextAlign(Paint.Align.CENTER);
        namePaint.setColor(this.nameColor);
        namePaint.setTextSize(this.nameSize);
        // Side of the square inscribed in the inner circle: sqrt((2r)^2 / 2) = r*sqrt(2), about
        // 106 for r = 75.
        int layoutWidth = (int) Math.sqrt((2 * inRadius) * (2 * inRadius) / 2);
        StaticLayout staticLayout = new StaticLayout(name, namePaint, layoutWidth, Layout.Alignment.ALIGN_NORMAL, 1.1f, 0.0F, false);
        // The name is drawn only when the sweep is exactly 360, meaning after the animation ends
        // or when animation is off.
        if (animatedValue == 360) {
            if (nameOrientation == HORIZONTAL) {
                canvas.save();
                // StaticLayout draws downward from its top, so moving up half its height centers
                // the text vertically.
                canvas.translate(0, -staticLayout.getHeight() / 2);
                staticLayout.draw(canvas);
                canvas.restore();
            } else if (nameOrientation == VERTICAL) {
                drawVTextView(name, canvas, textPaint);
            }
        }
    }

    //设置竖排字体
    private void drawVTextView(String name, Canvas canvas, Paint textPaint) {
        // Changes the paint passed in, so the alignment, color and size set here stay on it
        // afterwards.
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(this.nameColor);
        textPaint.setTextSize(this.nameSize);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float ascent = fm.ascent;  // 获取字符串中字符的基线高度
        float bottom = fm.bottom;
        char[] chars = name.toCharArray();
        int n = chars.length;// 获取字符中个数
        // Line step used to stack the characters, counted from ascent to bottom so line spacing is
        // included.
        float pl = -ascent + bottom;// 获取行高（这里把字符间的行距也算在内）
        float baseline = ((n - 1) * pl + (-fm.ascent + fm.descent)) / 2 - bottom;//设置我们字符串整体居中
        for (int j = 0; j < chars.length; j++) {
            String singleTxt = "" + chars[j];// 每个字符
            // Characters are stacked upward from baseline: the last one sits at baseline and
            // character j sits (n - j - 1) steps above it.
            float y = -(n - j - 1) * pl + baseline;// 根据格式，计算每个字符显示的位置
            canvas.drawText(singleTxt, 0, y, textPaint);
        }
    }

    //得到所有的角度
    private float pieAngles[];
    //弧形文字的路径
    private Path textPath = new Path();

    private void drawText(float tempAngle, int txtColor, float pieAngle, Canvas canvas, String pieString, int tag) {
        if (TextUtils.isEmpty(pieString)) {
            return;
        }
        textPaint.setColor(txtColor);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);

        if (textOrientation == PiePath) {
            //计算字体需要的角度
            float needAngle = getNeedAngle(pieAngle, pieString);
            if (angleTag == tag){
                //字体宽度小于角度，则直接居中显示，反之则平均分配
                textPath.addArc(needAngle == pieAngle?touchOutRecF:touchOutTextRecF, needAngle != pieAngle ? tempAngle + pieAngle / 2 - needAngle / 2 : tempAngle, needAngle != pieAngle ? needAngle : pieAngle);
            } else {
                // If the text fits, it runs along the ring's centerline across the whole sector;
                // if not, it runs on the outer text circle along an arc of needAngle centered on
                // the sector's middle. Center alignment places it at the arc's midpoint.
                textPath.addArc(needAngle == pieAngle?outRecF:outTextRecF, needAngle != pieAngle ? tempAngle + pieAngle / 2 - needAngle / 2 : tempAngle, needAngle != pieAngle ? needAngle : pieAngle);
            }
            canvas.drawTextOnPath(pieString, textPath, 0, 0, textPaint);
            textPath.reset();
        } else if (textOrientation == HORIZONTAL) {
            float y = outRadius;
            float needAngle = getNeedAngle(pieAngle, pieString);
            float temp = textPaintHeight;
            if (needAngle != pieAngle) {
                y = mRadius;//扇形放不下文字时，文字移到外圈
                // Alignment follows the quadrant of the sector's start angle, with 0 to 180 being
                // the lower half because y points down; values at or below 0, at exact multiples
                // of 90, or at 360 or above match no branch and keep CENTER.
                if (tempAngle > 0 && tempAngle < 90) {
                    textPaint.setTextAlign(Paint.Align.LEFT);
                    // In the lower half, temp doubles to two half-heights, which moves the text
                    // further down, away from the ring.
                    temp += temp;
                } else if (tempAngle > 90 && tempAngle < 180) {
                    textPaint.setTextAlign(Paint.Align.RIGHT);
                    temp += temp;
                } else if (tempAngle > 180 && tempAngle < 270) {
                    textPaint.setTextAlign(Paint.Align.RIGHT);
                    temp = 0;
                } else if (tempAngle > 270 && tempAngle < 360) {
                    textPaint.setTextAlign(Paint.Align.LEFT);
                    temp = 0;
                }
            }
            if (angleTag == tag){
                y += mRadius/10;//点击时则 先把字体推出去
            }

            // Places the text at the sector's middle angle, at radius y, with the vertical offset
            // temp added; both coordinates are truncated to whole pixels.
            double countAngle = tempAngle + pieAngle / 2;
            double x = Math.cos(Math.toRadians(countAngle)) * y;
            float yy = (int) (Math.sin(Math.toRadians(countAngle)) * y) + temp;
            canvas.drawText(pieString, (int) x, yy, textPaint);
        }

    }

    /**
     * Sets each item's sweep in degrees from its value. An empty list returns early and leaves
     * pieAngles as it was.
     */
    private void initData(ArrayList<ControllerViewBean> pieDatas) {
        if (pieDatas.size() == 0) {
            return;
        }

        float maxPer = 0;
        pieAngles = new float[pieDatas.size()];
        // Both sums start over for each list, so sumValues and maxPer are computed from this one.
        sumValues = 0;
        sumPercent = 0;
        if (sumValues == 0) {
            for (ControllerViewBean pieData : pieDatas) {
                float pieValue;
                // A value of 0 is weighted as 1, so the item still gets a sector.
                if (pieData.getPieValue() == 0) {
                    pieValue = 1f;
                } else {
                    pieValue = pieData.getPieValue();
                }
                sumValues += pieValue;
                // Tracks the largest raw value; only items equal to it take the rounding
                // correction below.
                maxPer = maxPer > pieData.getPieValue() ? maxPer : pieData.getPieValue();
            }
        }
        for (ControllerViewBean pieData : pieDatas) {

            float pieValue;
            if (pieData.getPieValue() == 0) {
                pieValue = 1f;
            } else {
                pieValue = pieData.getPieValue();
            }

            // Example: values 1, 1 and 5 sum to 7 and round to 51, 51 and 257, for a total of 359.
            float per = Math.round(pieValue / sumValues * 360);
            // A sweep that rounds to 0 or less is raised to minAnge, so each item keeps at least a
            // sliver.
            per = per <= minAnge - 1 && pieValue != 0 ? minAnge : per;
            pieData.setPercentage(per);
            sumPercent += per;
        }

        //角度之和不为360时，由最大值的扇形补齐差值
        if (sumPercent != 360) {
            for (ControllerViewBean pieData : pieDatas) {
                if (pieData.getPieValue() == maxPer) {
                    pieData.setPercentage(pieData.getPercentage() - (sumPercent - 360));
                }
            }
        }
    }

    private float sumPercent = 0;
    private float sumValues = 0;
    /**
     * Smallest sweep in degrees an item can get.
     */
    private float minAnge = 1;

    private float textWidth(String text, Paint paint) {
        return paint.measureText("" + text);
    }

    /**
     * 默认策略
     */
    private float getNeedAngle(float pieAngle, String pieString) {
        float textWidth = textWidth(pieString, textPaint);
//        扇形在外圆半径上的近似弧长
        float arcLength = (float) Math.toRadians(pieAngle) * outRadius;
//        弧长放不下文字时，按文字宽度换算所需角度
        return textWidth(pieString, textPaint) >= arcLength ? (float) (textWidth * 360 / (outRadius * 6.28)) : pieAngle;
    }

    /**
     * Same conversion as getNeedAngle but applied whether the text fits or not; drawText uses it
     * to decide when to reveal a label.
     */
    private float getTextAngle(String text) {
        float textWidth = textWidth(text, textPaint);
        return (float) (textWidth * 360 / (outRadius * 6.28));
    }

    protected int dp2px(int dipValue) {
        // The result is truncated to an int, so fractional pixels are dropped.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, getResources().getDisplayMetrics());
    }


    protected int sp2px(int spValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue, getResources().getDisplayMetrics());
    }

    /**
     * Set in onSizeChanged; both are 0 until the first layout.
     */
    private int centerX = 0;//绘制中心的位置
    private int centerY = 0;
    private int textColor;//字体颜色
    private int textSize;//字体大小
    private int textOrientation;//文字显示方式


    /**
     * 设置数据集
     */
    public void setData(ArrayList<ControllerViewBean> pieDatas) {
        // Recomputes the sweeps and redraws; the redraw is what fills pieAngles. The sweep
        // animation is not restarted.
        this.mDatas = pieDatas;
        initData(pieDatas);
        invalidate();
    }

    /**
     * 设置是否开启动画
     */
    public ControllerView setIsAnimated(boolean animation) {
        // animatedValue is pinned to 360 only in onSizeChanged, so turning animation off after
        // layout affects label reveal but not the sectors still sweeping.
        isAnimation = animation;
        return this;
    }

    /**
     * 设置是否响应点击事件
     */
    public ControllerView setIsTouchFlag(boolean TouchFlag) {
        this.isTouchFlag = TouchFlag;
        return this;
    }

    /**
     * 设置动画的时间插值器
     */
    public ControllerView setTimeInterpolator(TimeInterpolator timeInterpolator) {
        // Used only by animators created afterwards, at the next size change or in startAnimator.
        this.timeInterpolator = timeInterpolator;
        return this;
    }

    /**
     * 设置中间文字的字体颜色
     */
    public ControllerView setNameColor(int color) {
        nameColor = color;
        return this;
    }

    /**
     * 设置中间文字的字体大小（dp）
     */
    public ControllerView setNameSize(int size) {
        // Like the other setters here, it does not redraw; the new value shows on the next draw.
        nameSize = dp2px(size);
        return this;
    }

    /**
     * 设置中间文字的显示方向
     *
     * @param orientation 默认0 横向
     */
    public ControllerView setNameOrientation(int orientation) {
        nameOrientation = orientation;
        return this;
    }

    /**
     * 设置饼状图文字的字体颜色
     */
    public ControllerView setTextColor(int color) {
        textColor = color;
        return this;
    }

    /**
     * 设置饼状图文字的字体大小（dp）
     */
    public ControllerView setTextSize(int size) {
        textSize = dp2px(size);
        return this;
    }

    /**
     * 设置饼状图文字的显示方式
     *
     * @param orientation 默认2 路径显示
     */
    public ControllerView setTextOrientation(int orientation) {
        textOrientation = orientation;
        return this;
    }

    /**
     * 设置整个开始绘画的起始角度，默认就是0度（符合数学体系的）,传入的参数也是数学参数，正负都可以，就按大家习惯的数学坐标系的角度
     */
    public ControllerView setStartAngle(float StartAngle) {
        // Normalizes once when stored. Example: -90 becomes 270, a quarter turn.
        drawStartAngle = getStartangle(StartAngle);
        return this;
    }

    public ControllerView startAnimator() {
        // Each call starts another animator, and any running animators keep updating
        // animatedValue.
        initAnimator();
        return this;
    }

    /**
     * Called without a null check from setTouchColor and from center taps, so it must be set
     * before those can run.
     */
    private onClickControllerViewBeanListener onClickControllerViewBeanListener;

    public void setOnClickControllerViewBeanListener(onClickControllerViewBeanListener listener) {
        onClickControllerViewBeanListener = listener;
    }

    public interface onClickControllerViewBeanListener {
        /**
         * Receives the newly highlighted item after recoloring, whether it came from a tap or from
         * setSelectItem.
         */
        void onClickControllerViewBean(ControllerViewBean pieViewBean);
        void onStartState(boolean isRunning);
    }

    /**
     * False by default; while false, ring and center taps show a toast and are not handled.
     */
    private boolean isBleConn;
    public void setIsBleConn(boolean isBleConn) {
        this.isBleConn = isBleConn;
    }

    /**********************************波纹*********************************************/



    //波纹的最大半径
    private float mMaxRadius;
    private float mMaxRadiusRate = 0.85f;
    //波纹的初始半径，取中心图片的一半宽度
    private float mInitialRadius;
    //Circle 的实际扩散时间
    private long mDuration = 2000;
    //控制是否在run，默认为false
    private boolean mIsRunning = false;
    //绘制波纹的画笔
    private Paint mPaint;
    //创建波纹的间隔时间
    private int mSpeed = 700;
    //波纹扩散的插值器
    private Interpolator mInterpolator = new LinearInterpolator();
    //将 Circle 都放入 ArrayList 中
    private List<Circle> mCircleList = new ArrayList<>();
    //波纹的个数
    private int waveSize = 0;
    //波纹的暂停
    private int pauseTime = 1500;
    /**
     * Time the last circle was added; newCircle skips a request that comes sooner than mSpeed
     * after it.
     */
    private long mLastCreateTime;

    /**
     * With the defaults, this adds a circle every 700 ms; after the tenth it waits 1500 ms and
     * starts counting again. Once mIsRunning is false, the next run posts nothing, which ends the
     * chain.
     */
    private Runnable mCreateCircle = new Runnable() {
        @Override
        public void run() {
            if (mIsRunning) {
                newCircle();
                waveSize++;
                if (waveSize < 10){
                    postDelayed(mCreateCircle, mSpeed);
                }else {
                    postDelayed(mCreateCircle, pauseTime);
                    waveSize = 0;
                }
            }
        }
    };

    //添加一个 Circle
    private void newCircle() {
        long currentTime = System.currentTimeMillis();
        // This throttle keeps closely spaced calls from adding overlapping circles.
        if (currentTime - mLastCreateTime < mSpeed) {
            return;
        }
        Circle mCircle = new Circle();
        mCircleList.add(mCircle);
        invalidate();
        mLastCreateTime = currentTime;
    }

    //设置水波纹颜色
    public void setWaveColor(int color){
        // mPaint exists from construction on, so these wave setters can be called at any time.
        mPaint.setColor(color);
    }
    //设置画笔样式
    public void setWaveStyle(Paint.Style style){
        mPaint.setStyle(style);
    }
    //设置线宽
    public void setWaveStrokeWidth(float width){
        mPaint.setStrokeWidth(width);
    }

    // 设置速度，数值越大，速度越慢
    public void setSpeed(int speed) {
        // Also the minimum gap newCircle allows between circles.
        mSpeed = speed;
    }

    //设置每组波纹之间的暂停时间
    public void setWavePauseTime(int pauseTime){
        this.pauseTime = pauseTime;
    }

    // 设置 Interpolator
    public void setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
        // A null interpolator falls back to linear, so Circle never dereferences null.
        if (mInterpolator == null) {
            mInterpolator = new LinearInterpolator();
        }
    }

    public void startWave() {
        // The guard stops a second call from starting a second chain of posts; the first circle is
        // created at once on the calling thread.
        if (!mIsRunning) {
            mIsRunning = true;
            mCreateCircle.run();
        }
    }

    public boolean getIsRunning(){
        return mIsRunning;
    }

    public void stopWave() {
        // Pending runs then stop posting, and existing circles fade out; the center image switches
        // on the next draw.
        mIsRunning = false;
    }

    // ripple 类，创建时的时间就是它的生命的起始时间
    private class Circle {
        private long mCreateTime;//ripple被创建的时间

        public Circle() {
            mCreateTime = System.currentTimeMillis();
        }

        public int getAlpha() {
            float percent = (System.currentTimeMillis() - mCreateTime) * 1.0f / mDuration;
            // With a linear interpolator, an age of 500 ms out of 2000 gives 0.25 and an alpha of
            // 191.
            return (int) ((1.0f - mInterpolator.getInterpolation(percent)) * 255);
        }

        //随着时间的递增(0--mDuration),半径从mInitialRadius增大到mMaxRadius
        public float getCurrentRadius() {
            float percent = (System.currentTimeMillis() - mCreateTime) * 1.0f / mDuration;
            // Example: initial 37, maximum 75 and halfway through its life gives a radius of 56.
            return mInitialRadius + mInterpolator.getInterpolation(percent) * (mMaxRadius - mInitialRadius);
        }

    }

    /**
     * Keeps the value inside the 0..255 range that Paint.setAlpha takes.
     */
    private int getAlphaPieTran(int tran){
        if (tran < 0){
            tran = 0;
        } else if (tran > 255){
            tran = 255;
        }
        return tran;
    }

    /**
     * Wraps only once, so inputs from -360 to 720 end up in 0..360; -90 becomes 270 and 450
     * becomes 90.
     */
    private float getStartangle(float angle){
        if (angle < 0) angle = angle + 360;
        if (angle > 360) angle = angle - 360;
        return angle;
    }

}
