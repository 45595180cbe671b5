/*
 * A ListView whose first row is a header text and whose last row wraps a footer text. onTouchEvent
 * measures the downward pull at the top of the list, switches the header to "ready" past 60 dp,
 * and on release starts a refresh. The footer starts a load when the list stops scrolling at its
 * last row, or when it is tapped, but only while pull-load is on and no load is running. The
 * listener must call stopRefresh and stopLoadMore when its work ends, or further refreshes and
 * loads stay blocked.
 */
package com.nordemex.mobile.isai.appbabyschool.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nordemex.mobile.isai.appbabyschool.R;
import com.nordemex.mobile.isai.appbabyschool.utils.Tool;

/**
 * A ListView with pull-down refresh (a header showing the last refresh time) and a "load more"
 * footer that loads when it is scrolled to or tapped.
 */
public class XListView extends ListView {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private IXListViewListener mListener;
    private TextView mHeaderTv, mFooterTv;
    private String mRefreshTime = "";
    /**
     * -1 means no pull has started; it is reset on every UP and CANCEL.
     */
    private float mStartY = -1;
    /**
     * mPullReady: pull is past the threshold. mRefreshing and mLoading block a second start until
     * the matching stop call.
     */
    private boolean mPullReady, mRefreshing, mEnablePullLoad, mLoading;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int padding = Tool.transDP2PX(context, 12);

        mHeaderTv = new TextView(context);
        mHeaderTv.setGravity(Gravity.CENTER);
        mHeaderTv.setPadding(0, padding, 0, padding);
        // Added as a non-selectable header, so it is position 0 and item clicks on it are ignored.
        addHeaderView(mHeaderTv, null, false);
        updateHeader(R.string.xlistview_header_hint_normal);

        // The footer text sits in a wrapper so that hiding it leaves a row of no height.
        LinearLayout footer = new LinearLayout(context);
        mFooterTv = new TextView(context);
        mFooterTv.setGravity(Gravity.CENTER);
        mFooterTv.setPadding(0, padding, 0, padding);
        mFooterTv.setText(R.string.xlistview_footer_hint_normal);
        mFooterTv.setVisibility(View.GONE);
        mFooterTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        footer.addView(mFooterTv, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addFooterView(footer, null, false);

        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // getCount includes the header and footer rows, so this is true when the footer
                // row is on screen.
                if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1)
                    startLoadMore();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    public void setRefreshTime(String time) {
        mRefreshTime = time;
        // Keeps the hint that fits the current state and only updates the time line.
        updateHeader(mRefreshing ? R.string.xlistview_header_hint_loading : R.string.xlistview_header_hint_normal);
    }

    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        // Turning it off also hides the footer; startLoadMore then returns early even if the list
        // reaches the footer row.
        mFooterTv.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    public void stopRefresh() {
        mRefreshing = false;
        updateHeader(R.string.xlistview_header_hint_normal);
    }

    public void stopLoadMore() {
        mLoading = false;
        mFooterTv.setText(R.string.xlistview_footer_hint_normal);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mStartY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A row may take the DOWN, and the list may be scrolled down: the pull is measured
                // from the first MOVE at the top.
                if (mStartY < 0 || getFirstVisiblePosition() != 0) mStartY = ev.getRawY();
                float dy = ev.getRawY() - mStartY;
                // The threshold is 60 dp of finger travel, e.g. 158 px at density 2.625. While a
                // refresh runs the pull never becomes ready.
                boolean ready = !mRefreshing && dy > Tool.transDP2PX(getContext(), 60);
                // The header text is only changed when the state flips, not on every move event.
                if (ready != mPullReady) {
                    mPullReady = ready;
                    updateHeader(ready ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mStartY = -1;
                if (mPullReady) {
                    mPullReady = false;
                    // A CANCEL after a ready pull resets the header but starts no refresh; only UP
                    // does.
                    mRefreshing = ev.getAction() == MotionEvent.ACTION_UP;
                    updateHeader(mRefreshing ? R.string.xlistview_header_hint_loading : R.string.xlistview_header_hint_normal);
                    if (mRefreshing && mListener != null) mListener.onRefresh();
                }
                break;
        }
        // The event is always passed on, so the list still scrolls normally during a pull.
        return super.onTouchEvent(ev);
    }

    private void startLoadMore() {
        if (!mEnablePullLoad || mLoading) return;
        mLoading = true;
        mFooterTv.setText(R.string.loading);
        if (mListener != null) mListener.onLoadMore();
    }

    private void updateHeader(int hintResId) {
        // The header has two lines: the state hint, then the last refresh time, which is empty
        // until setRefreshTime is called.
        mHeaderTv.setText(getContext().getString(hintResId) + "\n"
                + getContext().getString(R.string.xlistview_header_last_time_format, mRefreshTime));
    }
}
