/*
 * Stand-in for the HListView library's HListView (it.sephiroth.android.library.widget), which no
 * registry serves: a horizontal list of an adapter's items, all as wide as the first, laid out
 * for the visible part only and scrolled by touch or to a position.
 */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * Lays out only the items that fall inside the view, starting from a scroll offset clamped between
 * zero and the row's total width minus the view's width, and hands removed children back to the
 * adapter for reuse; setSelectionFromLeft and adapter changes take effect at the next layout. In
 * this stub every item is as wide as the first item measured, unlike the library's HListView,
 * which measures each item on its own.
 */
public class HListView extends AbsHListView {
    private ListAdapter mAdapter;
    private final ArrayList<View> mScrapViews = new ArrayList<>();
    private int mScrollOffset = 0;
    private int mItemWidth = 0;
    private int mFirstPosition = 0;
    private int mPendingPosition = -1;
    private int mPendingLeft = 0;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) mAdapter.unregisterDataSetObserver(mObserver);
        mAdapter = adapter;
        if (mAdapter != null) mAdapter.registerDataSetObserver(mObserver);
        mScrollOffset = 0;
        requestLayout();
    }

    @Override
    public int getLastVisiblePosition() {
        return mFirstPosition + getChildCount() - 1;
    }

    /**
     * Scrolls so that the item at position starts x pixels from the left edge.
     */
    public void setSelectionFromLeft(int position, int x) {
        mPendingPosition = position;
        mPendingLeft = x;
        requestLayout();
    }

    @Override
    void scrollContentBy(int dx) {
        mScrollOffset += dx;
        layoutItems();
        invalidate();
    }

    @Override
    int positionOf(View child) {
        int index = indexOfChild(child);
        return index < 0 ? -1 : mFirstPosition + index;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutItems();
    }

    private void layoutItems() {
        for (int i = 0; i < getChildCount(); i++) mScrapViews.add(getChildAt(i));
        removeAllViewsInLayout();

        int count = mAdapter == null ? 0 : mAdapter.getCount();
        if (count == 0 || getWidth() == 0) {
            mFirstPosition = 0;
            return;
        }
        if (mItemWidth == 0) {
            View probe = measureItem(obtainView(0));
            mItemWidth = probe.getMeasuredWidth();
            mScrapViews.add(probe);
            if (mItemWidth == 0) return;
        }
        if (mPendingPosition >= 0) {
            mScrollOffset = mPendingPosition * mItemWidth - mPendingLeft;
            mPendingPosition = -1;
        }

        mScrollOffset = Math.max(0, Math.min(mScrollOffset, count * mItemWidth - getWidth()));
        mFirstPosition = mScrollOffset / mItemWidth;
        for (int position = mFirstPosition; position < count && position * mItemWidth - mScrollOffset < getWidth(); position++) {
            View child = measureItem(obtainView(position));
            int childLeft = position * mItemWidth - mScrollOffset;
            addViewInLayout(child, -1, child.getLayoutParams(), true);
            child.layout(childLeft, 0, childLeft + mItemWidth, getHeight());
        }
        mScrapViews.clear();
        reportScroll(mFirstPosition, getChildCount(), count);
    }

    private View obtainView(int position) {
        View scrap = mScrapViews.isEmpty() ? null : mScrapViews.remove(mScrapViews.size() - 1);
        View child = mAdapter.getView(position, scrap, this);
        if (child.getLayoutParams() == null) child.setLayoutParams(generateDefaultLayoutParams());
        return child;
    }

    private View measureItem(View child) {
        LayoutParams params = child.getLayoutParams();
        int widthSpec = params.width > 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(widthSpec, MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
        return child;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }
}
