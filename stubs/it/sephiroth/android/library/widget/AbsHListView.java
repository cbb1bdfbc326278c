/*
 * Stand-in for the HListView library's AbsHListView (it.sephiroth.android.library.widget), which
 * no registry serves: the scrolling part of a horizontal list, reporting its scroll states.
 */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;

public abstract class AbsHListView extends AdapterView<ListAdapter> {

    public interface OnScrollListener {
        int SCROLL_STATE_IDLE = 0;
        int SCROLL_STATE_TOUCH_SCROLL = 1;
        int SCROLL_STATE_FLING = 2;

        void onScrollStateChanged(AbsHListView view, int scrollState);

        void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    private OnScrollListener mOnScrollListener;
    private final int mTouchSlop;
    private float mDownX;
    private float mLastX;
    private boolean mIsDragging;

    public AbsHListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    public abstract int getLastVisiblePosition();

    /**
     * Moves the content left by dx pixels, within its ends.
     */
    abstract void scrollContentBy(int dx);

    /**
     * The adapter position of a child, or -1.
     */
    abstract int positionOf(View child);

    void reportScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mOnScrollListener != null) mOnScrollListener.onScroll(this, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    private void reportScrollState(int state) {
        if (mOnScrollListener != null) mOnScrollListener.onScrollStateChanged(this, state);
    }

    /**
     * A drag past the touch slop scrolls (TOUCH_SCROLL, then IDLE when lifted); a tap reports the
     * item under it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = event.getX();
                mIsDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mIsDragging && Math.abs(event.getX() - mDownX) > mTouchSlop) {
                    mIsDragging = true;
                    reportScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                }
                if (mIsDragging) {
                    scrollContentBy((int) (mLastX - event.getX()));
                    mLastX = event.getX();
                }
                return true;
            // Lifting ends a drag straight in IDLE: this stub never flings, so SCROLL_STATE_FLING
            // is never reported, unlike the library, which follows a fast lift with a fling.
            case MotionEvent.ACTION_UP:
                if (mIsDragging) {
                    mIsDragging = false;
                    reportScrollState(OnScrollListener.SCROLL_STATE_IDLE);
                } else {
                    for (int i = 0; i < getChildCount(); i++) {
                        View child = getChildAt(i);
                        if (event.getX() >= child.getLeft() && event.getX() < child.getRight()) {
                            int position = positionOf(child);
                            // The position is passed as the item id too, where the library takes
                            // the id from the adapter.
                            performItemClick(child, position, position);
                            break;
                        }
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mIsDragging) reportScrollState(OnScrollListener.SCROLL_STATE_IDLE);
                mIsDragging = false;
                return true;
        }
        return false;
    }
}
