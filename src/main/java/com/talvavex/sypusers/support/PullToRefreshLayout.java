/*
 * Turns vertical drags over its first child into refresh and load-more calls on a
 * BaseRefreshListener. onInterceptTouchEvent records where the finger went down. It takes the
 * gesture once a drag passes the touch slop toward an edge the child can no longer scroll past.
 * onTouchEvent then decides at finger-up, using three times the slop, and calls the listener. The
 * refreshing and loadingMore flags stop repeat calls until the owner calls finishRefresh or
 * finishLoadMore.
 */
package com.talvavex.sypusers.support;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Wraps one scrolling child. Pulling down when the child is at its top calls refresh(); pulling
 * up when it is at its end calls loadMore(), unless load-more is turned off.
 */
public class PullToRefreshLayout extends FrameLayout {

    private BaseRefreshListener refreshListener;
    private boolean canLoadMore = true;
    /**
     * Set when a call fires and cleared only by the finish methods; while set, a new pull in that
     * direction calls nothing.
     */
    private boolean refreshing, loadingMore;
    private float downY;
    private final int touchSlop, pullDistance;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // If the slop were 8 px, a release would need more than 24 px of travel.
        pullDistance = touchSlop * 3;
    }

    public void setRefreshListener(BaseRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    public void setCanLoadMore(boolean canLoadMore) {
        this.canLoadMore = canLoadMore;
    }

    public void finishRefresh() {
        refreshing = false;
    }

    public void finishLoadMore() {
        loadingMore = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Taken at the touch slop, before the child claims the gesture for its own scrolling.
            return isPull(ev.getY() - downY, touchSlop);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && refreshListener != null) {
            float dy = ev.getY() - downY;
            boolean pull = isPull(dy, pullDistance);
            if (pull && dy > 0 && !refreshing) {
                refreshing = true;
                refreshListener.refresh();
            } else if (pull && dy < 0 && !loadingMore) {
                loadingMore = true;
                refreshListener.loadMore();
            }
        }
        // Returning true keeps the rest of each gesture coming here once this view has it.
        return true;
    }

    private boolean isPull(float dy, int distance) {
        View child = getChildAt(0);
        if (dy > distance) {
            return child == null || !child.canScrollVertically(-1);
        }
        return dy < -distance && canLoadMore && (child == null || !child.canScrollVertically(1));
    }
}
