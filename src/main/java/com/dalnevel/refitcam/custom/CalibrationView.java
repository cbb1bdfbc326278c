/*
 * Draws a calibration target: a black dot one millimetre across on the display, on a white square,
 * with a message string centred above it on a tinted box. The constructor reads the styled sizes
 * and colours first and only then builds the paints from them. onSizeChanged lays out the dot and
 * the square from the view size and the pixels-per-millimetre value, and onDraw uses both.
 */
package com.dalnevel.refitcam.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.Nullable;

import com.dalnevel.refitcam.R;

public class CalibrationView extends View {
    private final String TAG = CalibrationView.class.getSimpleName();

    private float mPixelsIn1mm = 0;
    private Context mContext = null;
    private float mViewWidth = 0;
    private float mViewHeight = 0;
    private Paint mPointPaint = null;
    private Paint mPointBackgroundPaint = null;
    private Paint mTextPaint = null;
    private Paint mTextBackgroundPaint = null;
    private RectF mPointRect = null;
    private RectF mPointBackgroundRect = null;

    private int mTextColor = 0;
    private float mTextSize = 0;
    private float mTextMargin = 0;
    private float mTextBackgroundMargin = 0;
    private int mTextBackgroundColor = 0;

    public CalibrationView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        // Must run before initComponent, which copies mTextColor, mTextSize and
        // mTextBackgroundColor into the text paints; in the other order the paints would get the
        // zero defaults.
        initFromAttributes(attrs);

        initComponent();
    }

    private void initComponent() {
        mPointPaint = new Paint();
        mPointPaint.setAntiAlias(true);         // Anti-alias
        mPointPaint.setColor(Color.BLACK);
        mPointPaint.setStyle(Paint.Style.FILL);      // Fill

        mPointBackgroundPaint = new Paint();
        mPointBackgroundPaint.setAntiAlias(true);         // Anti-alias
        mPointBackgroundPaint.setColor(Color.WHITE);
        mPointBackgroundPaint.setStyle(Paint.Style.FILL);      // Fill

        // Pixels per millimetre
        mPixelsIn1mm = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1,
                getResources().getDisplayMetrics());

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setColor(mTextColor);
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        mTextBackgroundPaint = new Paint();
        mTextBackgroundPaint.setAntiAlias(true);
        mTextBackgroundPaint.setColor(mTextBackgroundColor);
    }

    private void initFromAttributes(AttributeSet attrs) {
        TypedArray attrArray = mContext.obtainStyledAttributes(attrs, R.styleable.RulerView);

        mTextColor = attrArray.getColor(R.styleable.RulerView_calibration_textColor, getResources().getColor(R.color.BLACK));
        // The sizes fall back to 10, 2 and 1 dp, converted through dipToPixel and so truncated to
        // whole pixels.
        mTextSize = attrArray.getDimensionPixelSize(R.styleable.RulerView_calibration_textSize, dipToPixel(10));
        mTextMargin = attrArray.getDimensionPixelSize(R.styleable.RulerView_calibration_textMargin, dipToPixel(2));
        mTextBackgroundMargin = attrArray.getDimensionPixelSize(R.styleable.RulerView_calibration_textBackgroundMargin, dipToPixel(1));
        mTextBackgroundColor = attrArray.getColor(R.styleable.RulerView_calibration_textBackgroundColor, getResources().getColor(R.color.whitegray2));

        attrArray.recycle();
    }

    /**
     * The int cast drops the fraction: 10 dp at a density of 2.75 gives 27.5, returned as 27.
     */
    private int dipToPixel(float dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                getResources().getDisplayMetrics());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mViewWidth = w;
        mViewHeight = h;

        // Example with 10 px per mm on a 1000 by 2000 view: the dot box spans x 495 to 505 and y
        // 200 to 210, centred horizontally with its top at a tenth of the height.
        mPointRect = new RectF();
        mPointRect.left = mViewWidth/2 - mPixelsIn1mm/2;
        mPointRect.top = mViewHeight*0.1f;
        mPointRect.right = mPointRect.left + mPixelsIn1mm;
        mPointRect.bottom = mPointRect.top + mPixelsIn1mm;

        // The white square is the dot box grown by a fixed 50 pixels on every side, not scaled
        // with density; in the example it spans x 445 to 555 and y 150 to 260.
        mPointBackgroundRect = new RectF();
        mPointBackgroundRect.left = mPointRect.left - 50;
        mPointBackgroundRect.top = mPointRect.top - 50;
        mPointBackgroundRect.right = mPointRect.right + 50;
        mPointBackgroundRect.bottom = mPointRect.bottom + 50;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(Color.TRANSPARENT);

        canvas.drawRect(mPointBackgroundRect, mPointBackgroundPaint);
        float cx = mPointRect.left + mPointRect.width()/2f;
        float cy = mPointRect.top + mPointRect.height()/2f;
        canvas.drawCircle(cx, cy, mPointRect.width()/2f, mPointPaint);

        // Draw text message
        drawText(canvas, cx, cy);

    }

    private void drawText(Canvas canvas, float cx, float cy) {
        String message = getResources().getString(R.string.calibrationMessage);

        // Get text width and height
        Rect textBound = new Rect();
        mTextPaint.getTextBounds(message, 0, message.length(), textBound);
        // Half the square's height above the dot centre is the square's top edge, so the baseline
        // sits mTextMargin above the square; in the example 205 - 55 - margin gives 150 - margin.
        float baseline = cy - mPointBackgroundRect.height()/2f - mTextMargin;

        RectF textBackgroundRect = new RectF();
        // The box takes the measured text size, centred on cx to match the centre-aligned text and
        // ending at the baseline, then grows by mTextBackgroundMargin on all four sides.
        textBackgroundRect.left = cx - textBound.width()/2f;
        textBackgroundRect.right = textBackgroundRect.left + textBound.width();
        textBackgroundRect.top = baseline - textBound.height();
        textBackgroundRect.bottom = baseline;
        textBackgroundRect.left -= mTextBackgroundMargin;
        textBackgroundRect.right += mTextBackgroundMargin;
        textBackgroundRect.top -= mTextBackgroundMargin;
        textBackgroundRect.bottom += mTextBackgroundMargin;
        canvas.drawRect(textBackgroundRect, mTextBackgroundPaint);

        canvas.drawText(message, cx, baseline, mTextPaint);
    }
}
