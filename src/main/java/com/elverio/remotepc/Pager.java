/*
 * Lays its children side by side in a row and shows one page at a time by scrolling horizontally.
 * scrollToScreen starts a Scroller animation and computeScroll advances it each frame, keeping
 * currentX equal to the scroll position. A new measure pass jumps straight to the current screen
 * without animation.
 */
package com.elverio.remotepc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

public class Pager extends ViewGroup {
    private Scroller scroller;
    private int currentX, currentScreen = 0;

    public Pager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller(context);
    }

    private void initScroller(Context context) {
        scroller = new Scroller(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void scrollToScreen(int whichScreen) {
        currentScreen = whichScreen;
        int newX = whichScreen * getWidth();
        int delta = newX - currentX;
        // Duration is |delta|/4 ms: from screen 0 to 2 at width 1080, delta is 2160 and the slide
        // takes 540 ms.
        scroller.startScroll(currentX, 0, delta, 0, Math.abs(delta) / 4);
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            currentX = scroller.getCurrX();
            scrollTo(currentX, 0);
            // Requests another frame until the Scroller finishes.
            postInvalidate();
        }
    }

    public int getCurrentScreen() {
        return currentScreen;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childLeft = 0;
        final int childCount = getChildCount();

        for (int i=0; i<childCount; i++) {
            final View childView = getChildAt(i);
            // GONE children take no space, so page n is the nth visible child.
            if (childView.getVisibility() != View.GONE) {
                final int childWidth = childView.getMeasuredWidth();
                childView.layout(childLeft, 0, childLeft+childWidth, childView.getMeasuredHeight());
                childLeft += childWidth;
            }
        }
    }

    @Override
    protected void onMeasure(int w, int h) {
        super.onMeasure(w, h);
        final int width = MeasureSpec.getSize(w);

        final int count = getChildCount();
        for (int i=0; i<count; i++) {
            // Each child gets the pager's own measure specs.
            getChildAt(i).measure(w, h);
        }

        currentX = currentScreen*width;
        scrollTo(currentX, 0);
    }

}
