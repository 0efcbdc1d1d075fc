/*
 * ViewPager whose paging swipes can be switched off: with swipeable false, onInterceptTouchEvent
 * never claims touches, so they stay with the child views.
 */
package com.elnotra.videoplayer;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 一个自定义的ViewPager, 可以让所有事件都无效
 */
public class VideoViewPager extends ViewPager {
    private boolean swipeable = true;

    public VideoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return swipeable ? super.onInterceptTouchEvent(event) : false;
    }
}
