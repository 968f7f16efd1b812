/*
 * Draws 30 coloured dots over an image, colours each from a temperature reading, and shows a small
 * popup with the reading of the dot nearest a press. initPoints waits for layout, places 15 dots
 * and mirrors them to the right half, then sets isInited. Until then, drawing and touch handling
 * ignore the dots, and setPointsData stores nothing. setPointsData turns each reading into a
 * colour through getColorFromTemp and redraws. onDraw paints the dots and refreshes an open popup
 * from the MyPoint it is tagged with. The value -100 marks a missing reading: such a dot is not
 * drawn and gets no popup.
 */
package com.dalnovio.android.myview;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.dalnovio.android.R;
import com.dalnovio.android.utils.LogUtil;
import com.dalnovio.android.utils.UIUtil;

public class PointImageView extends AppCompatImageView {
    static final String TAG = "PointImageView";

    /**
     * The span of getColorFromTemp's type 1 gradient.
     */
    static final float MAX_TEMP = 42, MIN_TEMP = 36;

    /**
     * One dot. x and y are view pixels. A temp of -100 means no reading, a color of -100 means the
     * dot is skipped when drawing, and index matches the dot's slot in pointsXYData.
     */
    public static class MyPoint {
        public float x, y;
        public float temp;
        public int color;
        public int index;

        public MyPoint(int index, float x, float y) {
            this.index = index;
            this.x = x;
            this.y = y;

        }

        public MyPoint(float x, float y, int color, int index) {
            this.x = x;
            this.y = y;
            this.color = color;
            this.index = index;
        }
    }

    /**
     * onPointDown fires only when a press hits a dot, onPointUP fires on each release that reaches
     * this view, and onPopWinDismiss fires when the popup closes.
     */
    public interface PointClickListener {
        void onPointDown();

        void onPointUP();

        void onPopWinDismiss();
    }

    public interface DataChangeListener {
        void onDataChange();
    }

    private PopupWindow popupWindow;
    private View popupWindowView;
    private TextView tvLastTemp;

    /**
     * These offsets are added to a dot's view coordinates when the popup is placed. showAtLocation
     * measures from the window rather than from this view, so callers use them to make up the
     * difference.
     */
    public int popWindowOffsetX = 0;
    public int popWindowOffsetY = 0;

    /**
     * This holds the dot nearest the last press, even when the press missed. createPopupWindow
     * reads it.
     */
    private MyPoint minPoint = null;

    private PointClickListener mPointClickListener;

    private DataChangeListener mDataChangeListener;

    /**
     * When false, scaleAnimation returns at once, so the popup never bounces.
     */
    private boolean isAnimation = true;

    public PointImageView(Context context) {
        super(context);
        initPoints();
    }

    public PointImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPoints();
    }

    public PointImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPoints();
    }

    /**
     * super draws the image first, so the dots sit on top of it.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawPoints(canvas);
    }

    int minColor = Color.parseColor("#A7C5F9");
    int maxColor = Color.parseColor("#FF7C90");
    /**
     * This value is both the dot diameter and the touch hit distance.
     */
    int paintWidth = UIUtil.dip2px(10);

    /**
     * Type 2 picks one of four fixed colours by range and type 1 blends along a gradient. For
     * example, type 1 with 39 gives percent 0.5 and rgb(211,161,197).
     */
    private int getColorFromTemp(float temp, int type) {
        // -100 passes through unchanged as the colour, and drawPoints skips that dot.
        if (temp == -100) return -100;
        if (type == 2) {
            if (temp < 32) {
                return Color.parseColor("#D79FFF");
            } else if (temp >= 32 && temp <= 36) {
                return Color.parseColor("#A8C4F7");
            } else if (temp > 36 && temp <= 37) {
                return Color.parseColor("#FFC29F");
            } else if (temp > 37) {
                return Color.parseColor("#FF7C90");
            }
        } else if (type == 1) {
            // Readings outside 36 to 42 are clamped to the gradient's end colours.
            if (temp < MIN_TEMP) {
                return minColor;
            } else if (temp > MAX_TEMP) {
                return maxColor;
            }
            float rangeTemp = temp - MIN_TEMP;
            // 6 is MAX_TEMP minus MIN_TEMP, so percent runs from 0 at 36 to 1 at 42. The gradient
            // goes from rgb(167,197,249) to rgb(255,124,144), and each channel is cut to an int.
            float percent = rangeTemp / 6;

            int r = (int) ((255 - 167) * percent) + 167;
            int g = 197 - (int) ((197 - 124) * percent);
            int b = 249 - (int) ((249 - 144) * percent);
            LogUtil.e(TAG, "r " + r + ", g " + g + " , b " + b);

            return Color.rgb(r, g, b);
        }
        // Any other type ends here, as does a NaN reading with type 2, and gets opaque black.
        return Color.rgb(0, 0, 0);
    }

    /**
     * This is the same gradient as getColorFromTemp type 1, but the caller passes the 0 to 1
     * fraction directly.
     */
    public static int getColor(float percent) {
        int r = (int) ((255 - 167) * percent) + 167;
        int g = 197 - (int) ((197 - 124) * percent);
        int b = 249 - (int) ((249 - 144) * percent);
        LogUtil.e(TAG, "r " + r + ", g " + g + " , b " + b);
        return Color.rgb(r, g, b);
    }

    /**
     * temps must hold at least 30 values, and temps[i] feeds dot i. Before init, nothing is
     * stored, but the data-change listener is still called.
     */
    public void setPointsData(float[] temps, int type) {
        LogUtil.d(TAG, "setPointsData()");

        if (temps == null) return;
        if (isInited) {
            for (int i = 0; i < 30; i++) {
                int color = getColorFromTemp(temps[i], type);
                pointsXYData[i].color = color;
                pointsXYData[i].temp = temps[i];
            }

            // The redraw also refreshes the open popup's text through drawPoints.
            UIUtil.postRunOnMain(new Runnable() {
                @Override
                public void run() {
                    PointImageView.this.invalidate();

                }
            });
        } else {
            LogUtil.e(TAG, "????");
        }

        mDataChangeListener.onDataChange();

    }


    /**
     * Slots stay null until initPoints fills them. Slots 0 to 14 hold the left half and 15 to 29
     * their mirror images.
     */
    private MyPoint[] pointsXYData = new MyPoint[30];

    /**
     * initPoints sets this once. Drawing, touch handling and setPointsData all check it before
     * touching pointsXYData.
     */
    private boolean isInited = false;

    private void drawPoints(Canvas canvas) {
        if (isInited) {
            // A round cap makes drawPoint paint a filled circle whose diameter is paintWidth.
            Paint paint = new Paint();
            paint.setStrokeWidth(paintWidth);
            paint.setStrokeCap(Paint.Cap.ROUND);
            for (MyPoint point : pointsXYData) {
                if (point.color == -100) {
                    continue;
                }
                paint.setColor(point.color);
                canvas.drawPoint(point.x, point.y, paint);
            }

            // tvLastTemp is non-null while a popup made here is open. Its tag is the same MyPoint
            // held in pointsXYData, so a reading changed by setPointsData shows here on the next
            // draw.
            if (tvLastTemp != null) {
                MyPoint tag = (MyPoint) tvLastTemp.getTag();

                if (tag.temp == -100) {
                    dismissPopupWindow();
                } else {
                    tvLastTemp.setText(tag.temp + "°");
                    // onDraw can run many times in a row, and this flag keeps a running bounce
                    // from being restarted on each pass.
                    if (!isInAnimation) {
                        scaleAnimation();
                    }
                }

            }

        }
    }

    public void isAnimation(boolean isAnimation) {
        this.isAnimation = isAnimation;
    }

    boolean isInAnimation = false;

    /**
     * CycleInterpolator(1) over 100 ms runs one sine cycle. The popup moves 10 px down, then to 10
     * px up, then back to 0.
     */
    private void scaleAnimation() {
        if (!isAnimation) {
            return;
        }
        popupWindowView.animate().translationY(10).setInterpolator(new CycleInterpolator(1)).setDuration(100).setListener(
                new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        isInAnimation = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        isInAnimation = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        isInAnimation = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        isInAnimation = true;
                    }
                }
        ).start();

    }

    /**
     * This returns the live array, so changes made to its points show on the next draw.
     */
    public MyPoint[] getMyPoint() {
        return pointsXYData;
    }

    public void setPointClickListener(PointClickListener mPointClickListener) {
        this.mPointClickListener = mPointClickListener;
    }

    public void setDataChangeListener(DataChangeListener mDataChangeListener) {
        this.mDataChangeListener = mDataChangeListener;
    }

    /**
     * A press looks for the nearest dot. A hit notifies the listener, opens the popup and consumes
     * the press, so the rest of the gesture comes here. A miss goes to the normal ImageView
     * handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Until initPoints has placed the points, a press finds none and falls through below.
        if (event.getAction() == MotionEvent.ACTION_DOWN && isInited) {
            LogUtil.d(TAG, "onTouchEvent ACTION_DOWN");
            float touchX = event.getX();
            float touchY = event.getY();

            // This is the nearest dot by straight-line distance. Because of the strict comparison,
            // a tie keeps the lower index.
            double minDistance = Double.MAX_VALUE;

            for (MyPoint point : pointsXYData) {
                double xDistance = Math.abs(touchX - point.x);
                double yDistance = Math.abs(touchY - point.y);
                double distance = Math.sqrt(Math.pow(xDistance, 2) + Math.pow(yDistance, 2));
                if (distance < minDistance) {
                    minPoint = point;
                    minDistance = distance;
                }
            }

            // 创建悬浮窗
            if (minDistance < paintWidth) {
                // A press counts as a hit when it lands within paintWidth of a dot's centre, which
                // is twice the dot's radius. For example, with paintWidth 30 px, a touch 12 px
                // away hits.
                if (mPointClickListener != null) {
                    mPointClickListener.onPointDown();
                }
                // A dot with no reading still reports onPointDown but opens no popup.
                if (minPoint.temp != -100) {
                    createPopupWindow();
                }

                return true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // A release is reported whether or not its press hit a dot.
            LogUtil.d(TAG, "onTouchEvent ACTION_UP");
            if (mPointClickListener != null) {
                mPointClickListener.onPointUP();
            }
        } else {
            LogUtil.d(TAG, "onTouchEvent ACTION : " + event.getAction());
        }
        return super.onTouchEvent(event);
    }

    /**
     * Nulling the field makes isShowPopupWindow return false and lets createPopupWindow start
     * fresh.
     */
    public void dismissPopupWindow() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    public boolean isShowPopupWindow() {
        if (popupWindow == null) {
            return false;
        }
        return popupWindow.isShowing();
    }

    /**
     * minPoint must already be set by a press. Closing any earlier popup first keeps at most one
     * open from this view.
     */
    public void createPopupWindow() {
        dismissPopupWindow();
        popupWindow = new PopupWindow();
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                LogUtil.d(TAG, "pop win dismiss");
                tvLastTemp = null;
            }
        });
        popupWindow.setWidth(UIUtil.dip2px(60));
        popupWindow.setHeight(UIUtil.dip2px(40));
        popupWindow.setOutsideTouchable(false);
        popupWindowView = LayoutInflater.from(getContext()).inflate(R.layout.pop_layout, null);
        // The tag links the text to its point, so drawPoints can later refresh the reading or
        // close the popup.
        tvLastTemp = popupWindowView.findViewById(R.id.tvTemp);

        tvLastTemp.setTag(minPoint);
        tvLastTemp.setText(minPoint.temp + "°");

        popupWindow.setContentView(popupWindowView);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (mPointClickListener != null) {
                    mPointClickListener.onPopWinDismiss();
                }
            }
        });
        // The popup's top-left goes at the dot's view coordinates plus the public offsets.
        // NO_GRAVITY measures from the window's top-left corner.
        popupWindow.showAtLocation(PointImageView.this, Gravity.NO_GRAVITY, (int) minPoint.x + popWindowOffsetX, (int) minPoint.y + popWindowOffsetY);
    }

    private void initPoints() {
        // The view has no size until layout, so this polls every 100 ms until width and height are
        // non-zero, through the view's own queue, which holds the poll while the view is off its
        // window. It runs once, so later size changes do not move the points.
        UIUtil.postRunDelayOnMain(new Runnable() {
            @Override
            public void run() {

                float w = getWidth();
                float h = getHeight();

                if (w == 0 || h == 0) {
                    PointImageView.this.postDelayed(this, 100);
                    return;
                }
                int thisColor = Color.parseColor("#A8C4F7");

                // offsetX moves the left half 8 dp to the left, and through the mirroring the
                // right half 8 dp to the right. offsetY lowers every dot by 3 dp.
                int offsetX = -UIUtil.dip2px(8);
                int offsetY = UIUtil.dip2px(3);

                int index = 0;

                // 左半边的 15 个点，位置按宽高比例计算

                // 第一个点
                pointsXYData[index] = new MyPoint(offsetX+w / 2.5f, offsetY+h / 1.3f,thisColor,0);

                index++;

                // 第二个点
                float row2_y = h / 1.5f;
                // For example, take w=400 and h=600 px with 8 dp = 16 px. Then dot 1 sits at x =
                // 400/2.4 - 16 ≈ 150.7 and y = 400 + 6 = 406, and its mirror, dot 16, sits at x ≈
                // 249.3.
                pointsXYData[index] = new MyPoint(offsetX+w / 2.4f, offsetY+row2_y,thisColor,1);


                // 第三个点
                float row3_h = h / 1.48f;
                pointsXYData[2] = new MyPoint(offsetX+w / 2.9f, offsetY+row3_h,thisColor,2);

                // 第四个点
                float row4_h = h / 1.7f;
                pointsXYData[3] = new MyPoint(offsetX+w / 2.8f, offsetY+row4_h,thisColor,3);

                // 第五个点
                float row5_h = h / 1.46f;
                pointsXYData[4] = new MyPoint(offsetX+w / 3.5f, offsetY+row5_h,thisColor,4);

                // 第六个点
                float row6_h = h / 1.32f;
                pointsXYData[5] = new MyPoint(offsetX+w / 3.1f, offsetY+row6_h,thisColor,5);

                // 第七个点
                float row7_h = h / 1.29f;
                pointsXYData[6] = new MyPoint(offsetX+w / 3.7f, offsetY+row7_h,thisColor,6);

                // 第8个点
                float row8_h = h / 1.36f;
                pointsXYData[7] = new MyPoint(offsetX+w / 4.8f, offsetY+row8_h,thisColor,7);

                // 9
                float row9_h = h / 1.5f;
                pointsXYData[8] = new MyPoint(offsetX+w / 5.9f, offsetY+row9_h,thisColor,8);


                // 10
                float row10_h = h / 1.74f;
                pointsXYData[9] = new MyPoint(offsetX+w / 5.1f, offsetY+row10_h,thisColor,9);

                // 11
                float row11_h = h / 1.81f;
                pointsXYData[10] = new MyPoint(offsetX+w / 7.8f, offsetY+row11_h,thisColor,10);

                // 12
                float row12_h = h / 1.55f;
                pointsXYData[11] = new MyPoint(offsetX+w / 9.5f, offsetY+row12_h,thisColor,11);

                // 13
                float row13_h = h / 1.33f;
                pointsXYData[12] = new MyPoint(offsetX+w / 8.8f, offsetY+row13_h,thisColor,12);

                // 14
                float row14_h = h / 1.22f;
                pointsXYData[13] = new MyPoint(offsetX+w / 5.9f, offsetY+row14_h,thisColor,13);

                // 15
                float row15_h = h / 1.14f;
                pointsXYData[14] = new MyPoint(offsetX+w / 4.1f, offsetY+row15_h,thisColor,14);

                // 右半边的点由左半边水平镜像得到
                for (int i = 0; i < 15; i++) {
                    // The mirror keeps y and reflects x across the view width, so dot i+15 pairs
                    // with dot i.
                    pointsXYData[i + 15] = new MyPoint(w - pointsXYData[i].x, pointsXYData[i].y,thisColor,i+15);
                }

                // The flag is set only after all 30 slots are filled, so nothing that checks it
                // reads a null entry.
                isInited = true;
                //  数据准备好之后就进行刷新
                PointImageView.this.invalidate();

            }
        }, 100);
    }
}
