/*
 * Extends the pull-to-refresh layout so that, once a WebView is registered through
 * setScrollableView, refresh can start only while that WebView's scroll offset is zero. Other
 * views use the default check.
 */
package fun.braronix.mls.webview_core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * 智能下拉刷新布局。
 * 当设置的可滚动视图是 WebView 时，仅在其滚动到顶部时才允许下拉刷新。
 */
public class SmartSwipeRefreshLayout extends SwipeRefreshLayout {

    private View scrollableView;

    public SmartSwipeRefreshLayout(Context context) {
        super(context);
    }

    public SmartSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollableView(View view) {
        this.scrollableView = view;
    }

    @Override
    public boolean canChildScrollUp() {
        // With scrollY 0 this returns false and a pull can refresh; with scrollY 120 it returns
        // true and the page scrolls instead.
        if (scrollableView instanceof WebView) {
            // 使用 getScrollY() > 0 判断是否可以向上滚动
            return scrollableView.getScrollY() > 0;
        }
        return super.canChildScrollUp();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // 防止多点触控等情况下崩溃
            return false;
        }
    }
}
