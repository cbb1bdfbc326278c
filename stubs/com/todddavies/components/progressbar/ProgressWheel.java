/*
 * Stand-in for the ProgressWheel widget library (com.todddavies.components.progressbar), which
 * no registry serves: a rim with a spinning bar and a text in its middle.
 */
package com.todddavies.components.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class ProgressWheel extends View {
    private static final int FRAME_DELAY_MS = 16;
    private static final int STEP_DEGREES = 6;
    private static final int BAR_LENGTH_DEGREES = 60;

    private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private String mText = "";
    private boolean mIsSpinning = false;
    private int mAngle = 0;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The colours, stroke widths and text size are fixed here and any custom XML attributes in
        // attrs are ignored, unlike the library's widget, which reads them from its styled
        // attributes.
        float density = getResources().getDisplayMetrics().density;
        mRimPaint.setStyle(Paint.Style.STROKE);
        mRimPaint.setStrokeWidth(8 * density);
        mRimPaint.setColor(0xFF37474F);
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStrokeWidth(8 * density);
        mBarPaint.setColor(0xFF29B6F6);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(14 * density);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setText(String text) {
        mText = text;
        invalidate();
    }

    /**
     * The path names a font file in the app's assets.
     */
    public void setTextTypeface(String assetPath) {
        mTextPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), assetPath));
        invalidate();
    }

    public void spin() {
        mIsSpinning = true;
        invalidate();
    }

    public void stopSpinning() {
        mIsSpinning = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = mRimPaint.getStrokeWidth();
        mBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(mBounds, 0, 360, false, mRimPaint);
        if (mIsSpinning) {
            canvas.drawArc(mBounds, mAngle - 90, BAR_LENGTH_DEGREES, false, mBarPaint);
            mAngle = (mAngle + STEP_DEGREES) % 360;
            postInvalidateDelayed(FRAME_DELAY_MS);
        }
        float textY = getHeight() / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
        canvas.drawText(mText, getWidth() / 2f, textY, mTextPaint);
    }
}
