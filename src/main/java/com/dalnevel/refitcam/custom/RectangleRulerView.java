/*
 * Draws a resizable rectangle with one draggable circle handle above its top-left corner and one
 * below its bottom-right corner, and labels its width and height in millimetres or micrometres.
 * onSizeChanged and reset place a 200-pixel square at the view centre and set the handle
 * positions; onSizeChanged also sets the drag limits. onTouchEvent picks a handle on press, and
 * onTouchMove moves the matching corner, clamped to those limits. onDraw reads the shared
 * rectangle and handle positions on every frame. No lengths are shown until setPixelsIn1mm gives a
 * non-zero scale, and setZoomScale and setRulerUnit change only the labels.
 */
package com.dalnevel.refitcam.custom;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.dalnevel.refitcam.R;
import com.dalnevel.refitcam.main.DataDefine;

public class RectangleRulerView extends View {

    private final String TAG = RectangleRulerView.class.getSimpleName();
    private Context mContext = null;

    private float mViewWidth = 0;
    private float mViewHeight = 0;

    private Paint mRectanglePaint = null;
    private Paint mGuideCirclePaint = null;
    private Paint mGuideLinePaint = null;
    private Paint mTextPaint = null;
    private Paint mTextBackgroundPaint = null;
    private RectF mRectangleRect = null;
    /**
     * The handles share the X of the rectangle's left and right edges, so only their Y is stored;
     * each handle sits mGuideLineInterval beyond its edge.
     */
    private float mLeftTopCircleCenterY = 0;
    private float mRightBottomCircleCenterY = 0;

    private int mRulerLineColor = 0;
    private float mRulerLineSize = 0;
    private int mGuideCircleColor = 0;
    private float mGuideCircleRadius = 0;
    private int mGuideLineColor = 0;
    private float mGuideLineSize = 0;
    private float mGuideLineInterval = 0;
    private int mTextColor = 0;
    private float mTextSize = 0;
    private float mTextMargin = 0;
    private float mTextBackgroundMargin = 0;
    private int mTextBackgroundColor = 0;

    /**
     * onTouchDown sets these on press and the release clears them; at most one is true, and it
     * picks the corner that onTouchMove drags.
     */
    boolean mIsLeftTopCircleTouch = false;
    boolean mIsRightBottomCircleTouch = false;

    /**
     * This is the scale from screen pixels to millimetres; while it is 0 both length labels are
     * skipped.
     */
    private int mPixelsIn1mm = 0;
    private DataDefine.RulerUnit mRulerUnit = DataDefine.RulerUnit.MILLIMETER;
    private float mZoomScale = 1.0f;

    /**
     * These are the limits for a handle centre while dragging, set in onSizeChanged from the
     * orientation, the handle radius and the line interval.
     */
    private float mMinX = 0;
    private float mMaxX = 0;
    private float mMinY = 0;
    private float mMaxY = 0;

    /**
     * This chooses which set of limit formulas onSizeChanged uses, and only setScreenOrientation
     * changes it.
     */
    private int mNowOrientation = Configuration.ORIENTATION_LANDSCAPE;

    public RectangleRulerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        // The attributes must be read first, since initComponent copies the colours and sizes into
        // the paints.
        initFromAttributes(attrs);
        initComponent();
    }

    private void initComponent() {
        mRectanglePaint = new Paint();
        mRectanglePaint.setAntiAlias(true);
        mRectanglePaint.setColor(mRulerLineColor);
        mRectanglePaint.setStyle(Paint.Style.STROKE);
        mRectanglePaint.setStrokeWidth(mRulerLineSize);

        mGuideCirclePaint = new Paint();
        mGuideCirclePaint.setAntiAlias(true);
        mGuideCirclePaint.setColor(mGuideCircleColor);

        mGuideLinePaint = new Paint();
        mGuideLinePaint.setAntiAlias(true);
        mGuideLinePaint.setColor(mGuideLineColor);
        mGuideLinePaint.setStyle(Paint.Style.STROKE);
        mGuideLinePaint.setStrokeWidth(mGuideLineSize);

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setColor(mTextColor);
        mTextPaint.setTextSize(mTextSize);

        mTextBackgroundPaint = new Paint();
        mTextBackgroundPaint.setAntiAlias(true);
        mTextBackgroundPaint.setColor(mTextBackgroundColor);
    }

    private void initFromAttributes(AttributeSet attrs) {

        // Each attribute falls back to a colour resource, or to a dp default converted to pixels,
        // when the layout does not set it.
        TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.RulerView);
        mRulerLineColor = a.getColor(R.styleable.RulerView_rulerline_color, getResources().getColor(R.color.RED));
        mRulerLineSize = a.getDimensionPixelSize(R.styleable.RulerView_rulerline_size, dipToPixel(2));
        mGuideCircleColor = a.getColor(R.styleable.RulerView_guidecircle_color, getResources().getColor(R.color.GREEN));
        mGuideCircleRadius = a.getDimensionPixelSize(R.styleable.RulerView_guidecircle_radius, dipToPixel(15));
        mGuideLineColor = a.getColor(R.styleable.RulerView_guideline_color, getResources().getColor(R.color.GREENYELLOW));
        mGuideLineSize = a.getDimensionPixelSize(R.styleable.RulerView_guideline_size, dipToPixel(2));
        mGuideLineInterval = a.getDimensionPixelSize(R.styleable.RulerView_guideline_interval, dipToPixel(30));
        mTextColor = a.getColor(R.styleable.RulerView_text_color, getResources().getColor(R.color.BLACK));
        mTextSize = a.getDimensionPixelSize(R.styleable.RulerView_text_size, dipToPixel(10));
        mTextMargin = a.getDimensionPixelSize(R.styleable.RulerView_text_margin, dipToPixel(2));
        mTextBackgroundMargin = a.getDimensionPixelSize(R.styleable.RulerView_text_background_margin, dipToPixel(1));
        mTextBackgroundColor = a.getColor(R.styleable.RulerView_text_background_color, getResources().getColor(R.color.whitegray2));

        // This returns the typed array to the system, so it must not be read after this point.
        a.recycle();
    }

    /**
     * Converts dp to pixels and truncates the result, so 15dp at density 2.625 is 39.375, which
     * gives 39.
     */
    private int dipToPixel(float dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mViewWidth = w;
        mViewHeight = h;

        // The initial rectangle is a 200-pixel square whose top-left corner is the view centre,
        // and any previous rectangle is discarded.
        float left = mViewWidth / 2;
        float top = mViewHeight / 2;
        float right = left + 200;
        float bottom = top + 200;
        mRectangleRect = new RectF(left, top, right, bottom);

        mLeftTopCircleCenterY = mRectangleRect.top - mGuideLineInterval;
        mRightBottomCircleCenterY = mRectangleRect.bottom + mGuideLineInterval;

        // In landscape the handle centres stay one radius from the left and right edges, and Y
        // ranges from mGuideLineInterval down to interval plus radius above the bottom.
        if(mNowOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            mMinX = mGuideCircleRadius;
            mMaxX = mViewWidth - mGuideCircleRadius;
            mMinY = mGuideLineInterval;
            mMaxY = mViewHeight - mGuideLineInterval - mGuideCircleRadius;

        } else {
            float calValue;
            if (oldw == 0 && oldh == 0) {
                // This is half the difference of the sides, in integer arithmetic: 1080 by 1920
                // gives 840 / 2 = 420. On first layout it narrows the X range by this amount on
                // both sides and raises the Y maximum by it.
                calValue = Math.abs(w - h) / 2;
                mMinX = Math.abs(mGuideCircleRadius + calValue);
                mMaxX = Math.abs(mViewWidth - mGuideCircleRadius - calValue);
                mMinY = mGuideLineInterval;
                mMaxY = Math.abs(mViewHeight - mGuideLineInterval - mGuideCircleRadius + calValue);

            } else {
                // portrait --> Landscape or Landscape --> Portrait
                calValue = Math.abs(w - h) / 2;
                // Here oldw and oldh are non-zero, as when setScreenOrientation calls in, so the X
                // and Y maximums move by calValue in the opposite direction from the first-layout
                // branch.
                mMinX = Math.abs(mGuideCircleRadius + calValue);
                mMaxX = Math.abs(mViewWidth - mGuideCircleRadius + calValue);
                mMinY = mGuideLineInterval;
                mMaxY = Math.abs(mViewHeight - mGuideLineInterval - mGuideCircleRadius - calValue);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(Color.TRANSPARENT);

        //Left Top Guide Line
        canvas.drawLine(mRectangleRect.left, mRectangleRect.top,
                mRectangleRect.left, mLeftTopCircleCenterY + mGuideCircleRadius, mGuideLinePaint);
        //Right Bottom Guide Line
        canvas.drawLine(mRectangleRect.right, mRectangleRect.bottom,
                mRectangleRect.right, mRightBottomCircleCenterY - mGuideCircleRadius, mGuideLinePaint);

        // The handle circles are centred on the rectangle's left and right edges, and the guide
        // lines drawn above stop at the circles' near edges.
        canvas.drawCircle(mRectangleRect.left, mLeftTopCircleCenterY, mGuideCircleRadius, mGuideCirclePaint);
        canvas.drawCircle(mRectangleRect.right, mRightBottomCircleCenterY, mGuideCircleRadius, mGuideCirclePaint);
        drawRuler(canvas, mRectangleRect, mRectanglePaint);

        drawWidthText(canvas);
        drawHeightText(canvas);
    }

    /**
     * Draws the measured shape inside its bounds; EllipseRulerView draws an ellipse there instead.
     */
    protected void drawRuler(Canvas canvas, RectF bounds, Paint paint) {
        canvas.drawRect(bounds, paint);
    }

    /**
     * Places the height label just right of the rectangle and centres it vertically on it, over a
     * background box padded by mTextBackgroundMargin.
     */
    private void drawHeightText(Canvas canvas) {
        if(mPixelsIn1mm == 0) {
            return;
        }

        String text = "";
        // Pixels converted to mm, then divided by the zoom as LineRulerView does. For example,
        // 200px at 10px/mm is 20mm; a zoom of 2 shows "10.00mm" or "10000µm".
        float length = mRectangleRect.height() / mPixelsIn1mm;

        switch (mRulerUnit) {
            case MILLIMETER:
                text = String.format("%.2fmm", length / mZoomScale);
                break;

            case MICROMETER:
                text = String.format("%.0f\u00b5m", length / mZoomScale * 1000);
                break;
        }

        Rect bounds = new Rect();
        mTextPaint.getTextBounds(text, 0, text.length(), bounds);

        RectF backgroundRect = new RectF();
        float posX = backgroundRect.left = mRectangleRect.right + mTextMargin;
        backgroundRect.right = backgroundRect.left + bounds.width();

        // drawText takes the baseline, so half the text height is added to the centre: 20px-tall
        // text on a centre at 300 gets baseline 310 and a box from 290 to 310 before padding.
        float textCenterY = mRectangleRect.top + (mRectangleRect.height() / 2);
        backgroundRect.top = textCenterY - (bounds.height() / 2.0f);
        float posY = textCenterY + (bounds.height() / 2.0f);
        backgroundRect.bottom = backgroundRect.top + bounds.height();

        // The padding is added after the text position is taken, so it grows the box without
        // moving the text.
        backgroundRect.left = backgroundRect.left - mTextBackgroundMargin;
        backgroundRect.right = backgroundRect.right + mTextBackgroundMargin;
        backgroundRect.top = backgroundRect.top - mTextBackgroundMargin;
        backgroundRect.bottom = backgroundRect.bottom + mTextBackgroundMargin;

        canvas.drawRect(backgroundRect, mTextBackgroundPaint);
        canvas.drawText(text, posX, posY, mTextPaint);
    }

    private void drawWidthText(Canvas canvas) {
        if(mPixelsIn1mm == 0) {
            return ;
        }

        String text = "";
        // Math.abs keeps the value non-negative whatever the order of left and right.
        float length = Math.abs(mRectangleRect.width() / mPixelsIn1mm);

        switch (mRulerUnit) {
            case MILLIMETER:
                text = String.format("%.2fmm", length / mZoomScale);
                break;

            case MICROMETER:
                text = String.format("%.0f\u00b5m", length / mZoomScale * 1000);
                break;
        }

        Rect bounds = new Rect();
        mTextPaint.getTextBounds(text, 0, text.length(), bounds);

        RectF backgroundRect = new RectF();
        // Centres the label under the rectangle with its baseline one text height plus mTextMargin
        // below the bottom edge: bottom 500, height 20 and margin 5 give baseline 525 and a box
        // from 505 to 525 before padding.
        float posX = backgroundRect.left = mRectangleRect.left + (mRectangleRect.width() / 2) - (bounds.width() / 2.0f);
        backgroundRect.right =  backgroundRect.left + bounds.width();

        float posY = backgroundRect.bottom = mRectangleRect.bottom + bounds.height() + mTextMargin;
        backgroundRect.top = backgroundRect.bottom - bounds.height();

        backgroundRect.left = backgroundRect.left - mTextBackgroundMargin;
        backgroundRect.right = backgroundRect.right + mTextBackgroundMargin;
        backgroundRect.top = backgroundRect.top - mTextBackgroundMargin;
        backgroundRect.bottom = backgroundRect.bottom + mTextBackgroundMargin;

        canvas.drawRect(backgroundRect, mTextBackgroundPaint);
        canvas.drawText(text, posX, posY, mTextPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {

        float targetX = e.getX();
        float targetY = e.getY();

        // A handle is grabbed only on press; returning true while one is held keeps the later move
        // and up events coming to this view, and every other touch goes to View's default
        // handling.
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(targetX, targetY);
                if(mIsLeftTopCircleTouch || mIsRightBottomCircleTouch) {
                    return true;
                } else {
                    return super.onTouchEvent(e);
                }

            case MotionEvent.ACTION_MOVE:
                onTouchMove(targetX, targetY);
                // This redraws on every move, even when no handle is held.
                invalidate();

                if(mIsLeftTopCircleTouch || mIsRightBottomCircleTouch) {
                    return true;
                } else {
                    return super.onTouchEvent(e);
                }

            // The release clears the grabbed handle and redraws, and the rectangle keeps its last
            // size.
            case MotionEvent.ACTION_UP:
                if(mIsLeftTopCircleTouch) {
                    mIsLeftTopCircleTouch = false;
                    invalidate();
                    return true;

                } else if(mIsRightBottomCircleTouch) {
                    mIsRightBottomCircleTouch = false;
                    invalidate();
                    return true;
                } else {
                    return super.onTouchEvent(e);
                }
        }

        return super.onTouchEvent(e);
    }

    /**
     * Clamps the touch point into the limits, then moves the grabbed handle's centre there and
     * places the matching edge mGuideLineInterval beyond it. A move that would put the top below
     * the bottom, or the bottom above the top, is dropped entirely, including its X.
     */
    private void onTouchMove(float touchX, float touchY) {
        if (touchX < mMinX) {
            touchX = mMinX;
        }

        if (touchX > mMaxX) {
            touchX = mMaxX;
        }

        if (touchY < mMinY) {
            touchY = mMinY;
        }

        if (touchY > mMaxY) {
            touchY = mMaxY;
        }

        if (mIsLeftTopCircleTouch) {
            // With an interval of 78, a touch at y=200 makes the top 278, so if the bottom is at
            // 250 this move is dropped.
            float top = touchY + mGuideLineInterval;
            if (top > mRectangleRect.bottom) {
                return;
            }

            mRectangleRect.left = touchX;
            mRectangleRect.top = top;
            mLeftTopCircleCenterY = touchY;

        } else if (mIsRightBottomCircleTouch) {
            float bottom = touchY - mGuideLineInterval;
            if (bottom < mRectangleRect.top) {
                return;
            }

            mRectangleRect.right = touchX;
            mRectangleRect.bottom = bottom;
            mRightBottomCircleCenterY = touchY;
        }
    }

    private void onTouchDown(float x, float y) {
        mIsLeftTopCircleTouch = getIsTouchInRange(mRectangleRect.left, mLeftTopCircleCenterY, mGuideCircleRadius, x, y);
        mIsRightBottomCircleTouch = getIsTouchInRange(mRectangleRect.right, mRightBottomCircleCenterY, mGuideCircleRadius, x, y);

        // When both handles are hit, which can happen on a small rectangle, the bottom-right
        // handle wins.
        if(mIsLeftTopCircleTouch && mIsRightBottomCircleTouch) {
            mIsLeftTopCircleTouch = false;
        }
    }

    /**
     * Tests a square of side 2×radius around the centre, so touches in that square's corners,
     * outside the circle, also count.
     */
    private boolean getIsTouchInRange(float circleCenterX, float circleCenterY, float radius, float x, float y) {
        if((x >= circleCenterX - radius && x <= circleCenterX + radius) && (y >= circleCenterY - radius && y <= circleCenterY + radius)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reruns onSizeChanged with the current size as the old size, which also resets the rectangle.
     * In portrait it swaps width and height, and because the old sizes are non-zero after layout,
     * the rotation branch is taken.
     */
    public void setScreenOrientation(int screenOrientation) {
        mNowOrientation = screenOrientation;

        int viewWidth = getWidth();
        int viewHeight = getHeight();

        if(mNowOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            onSizeChanged(viewWidth, viewHeight, viewWidth, viewHeight);

        } else {
            // In portrait the width and height are passed swapped
            onSizeChanged(viewHeight, viewWidth, viewWidth, viewHeight);
        }
        invalidate();
    }

    /**
     * Restores the same initial square as onSizeChanged but leaves the drag limits unchanged.
     */
    public void reset() {
        float left = mViewWidth / 2;
        float top = mViewHeight / 2;
        float right = left + 200;
        float bottom = top + 200;
        mRectangleRect = new RectF(left, top, right, bottom);

        mLeftTopCircleCenterY = mRectangleRect.top - mGuideLineInterval;
        mRightBottomCircleCenterY = mRectangleRect.bottom + mGuideLineInterval;

        invalidate();
    }

    public void setPixelsIn1mm(int pixelsIn1mm) {
        this.mPixelsIn1mm = pixelsIn1mm;
        invalidate();
    }

    public void setRulerUnit(DataDefine.RulerUnit unit) {
        this.mRulerUnit = unit;
        invalidate();
    }

    /**
     * This scales only the displayed lengths, not the drawn rectangle. The absolute value keeps a
     * mirrored (negative) zoom from flipping the sign of the shown lengths.
     */
    public void setZoomScale(float zoomScale) {
        this.mZoomScale = Math.abs(zoomScale);
        invalidate();
    }
}
