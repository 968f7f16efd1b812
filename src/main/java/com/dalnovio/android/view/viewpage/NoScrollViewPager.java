package com.dalnovio.android.view.viewpage;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The bra screen's mode pager (general, simple, AI). Nothing in the app turns pages except to the
 * simple mode, so the user reaches the other two by swiping: swiping stays on.
 */
public class NoScrollViewPager extends ViewPager {

    public NoScrollViewPager(Context context) {
        super(context);
    }

    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
