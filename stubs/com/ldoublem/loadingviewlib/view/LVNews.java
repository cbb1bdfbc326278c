/*
 * Stand-in for the loading-view library's LVNews (com.ldoublem.loadingviewlib), which no registry
 * serves: a news page whose lines are drawn in as its value grows, in the colour it is given.
 */
package com.ldoublem.loadingviewlib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class LVNews extends View {
    private static final int LINES = 4;
    private static final int FRAME_DELAY_MS = 16;
    private static final int STEP = 4;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mValue = 0;
    private int mShownValue = 0;

    public LVNews(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    /**
     * Draws the page in up to value percent, growing towards it frame by frame.
     */
    public void setValue(int value) {
        mValue = Math.max(0, Math.min(100, value));
        invalidate();
    }

    public void setViewColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    /**
     * Ends the growth and shows the page as it stands.
     */
    public void stopAnim() {
        mValue = mShownValue;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = mPaint.getStrokeWidth();
        float width = getWidth() - 2 * inset;
        float height = getHeight() - 2 * inset;
        canvas.drawRect(inset, inset, inset + width, inset + height, mPaint);

        // Each line fills its share of the value: at 50 the first two lines are drawn.
        for (int line = 0; line < LINES; line++) {
            float fill = Math.max(0f, Math.min(1f, (mShownValue - line * 100f / LINES) / (100f / LINES)));
            float y = inset + height * (line + 1) / (LINES + 1);
            canvas.drawLine(inset * 3, y, inset * 3 + (width - inset * 4) * fill, y, mPaint);
        }
        if (mShownValue != mValue) {
            mShownValue = mShownValue < mValue ? Math.min(mValue, mShownValue + STEP) : mValue;
            postInvalidateDelayed(FRAME_DELAY_MS);
        }
    }
}
