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

/**
 * Two-point ruler drawn over the camera view. Each end has a draggable circle, the measured line
 * runs mGuideLineInterval above the circles, and its length is shown in mm or µm.
 */
public class LineRulerView extends View {
    private final String TAG = LineRulerView.class.getSimpleName();

    private Context mContext = null;
    private float mViewWidth = 0f;
    private float mViewHeight = 0f;
    private Paint mLinePaint = null;
    private Paint mGuideCirclePaint = null;
    private Paint mGuideLinePaint = null;
    private Paint mTextPaint = null;
    private Paint mTextBackgroundPaint = null;

    private float mStartX = 0f;
    private float mStartCircleCenterY = 0f;
    private float mEndX = 0f;
    private float mEndCircleCenterY = 0f;

    private int mRulerLineColor = 0;
    private float mRulerLineSize = 0f;
    private int mGuideCircleColor = 0;
    private float mGuideCircleRadius = 0f;
    private int mGuideLineColor = 0;
    private float mGuideLineSize = 0f;
    private float mGuideLineInterval = 0f;
    private int mTextColor = 0;
    private float mTextSize = 0f;
    private float mTextMargin = 0f;
    private float mTextBackgroundMargin = 0f;
    private int mTextBackgroundColor = 0;

    boolean mIsStartCircleTouch = false; // 좌표 상의 시작 프로브 원
    boolean mIsEndCircleTouch = false; //  좌표 상의 끝 프로브 원

    /**
     * Zero means not calibrated, and drawText then draws no length label.
     */
    private int mPixelsIn1mm = 0; // 1mm 당 픽셀 수
    private DataDefine.RulerUnit mRulerUnit = DataDefine.RulerUnit.MILLIMETER; // Ruler Measure Unit
    private float mZoomScale = 1f; // Now Zoom Scale

    private float mMinX = 0f;
    private float mMaxX = 0f;
    private float mMinY = 0f;
    private float mMaxY = 0f;

    private int mNowOrientation = Configuration.ORIENTATION_LANDSCAPE;

    public LineRulerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initFromAttributes(attrs);
        initComponent();
    }

    // 컴포넌트 초기화
    private void initComponent() {
        mLinePaint = new Paint();
        mLinePaint.setAntiAlias(true); // 부드럽게
        mLinePaint.setColor(mRulerLineColor);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(mRulerLineSize);

        mGuideCirclePaint = new Paint();
        mGuideCirclePaint.setAntiAlias(true); // 부드럽게
        mGuideCirclePaint.setColor(mGuideCircleColor);

        mGuideLinePaint = new Paint();
        mGuideLinePaint.setAntiAlias(true); // 부드럽게
        mGuideLinePaint.setColor(mGuideLineColor);
        mGuideLinePaint.setStyle(Paint.Style.STROKE);
        mGuideLinePaint.setStrokeWidth(mGuideLineSize);

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true); // 부드럽게
        mTextPaint.setColor(mTextColor);
        mTextPaint.setTextSize(mTextSize);

        mTextBackgroundPaint = new Paint();
        mTextBackgroundPaint.setAntiAlias(true); // 부드럽게
        mTextBackgroundPaint.setColor(mTextBackgroundColor);
    }

    // 속성 초기화
    private void initFromAttributes(AttributeSet attrs) {
        TypedArray typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.RulerView);

        // Ruler Line
        mRulerLineColor = typedArray.getColor(R.styleable.RulerView_rulerLineColor, getResources().getColor(R.color.RED)); // 속성 값 가져오기
        // getDimensionPixelSize rounds to whole pixels, so the size fields hold integer values
        // even though they are floats.
        mRulerLineSize = typedArray.getDimensionPixelSize(R.styleable.RulerView_rulerLineSize, dipToPixel(2f)); // 속성 값 가져오기

        // Guide Circle
        mGuideCircleColor = typedArray.getColor(R.styleable.RulerView_guideCircleColor, getResources().getColor(R.color.GREEN)); // 속성 값 가져오기
        mGuideCircleRadius = typedArray.getDimensionPixelSize(R.styleable.RulerView_guideCircleRadius, dipToPixel(15f)); // 속성 값 가져오기

        // Guide Line
        mGuideLineColor = typedArray.getColor(R.styleable.RulerView_guideLineColor, getResources().getColor(R.color.GREENYELLOW)); // 속성 값 가져오기
        mGuideLineSize = typedArray.getDimensionPixelSize(R.styleable.RulerView_guideLineSize, dipToPixel(2f)); // 속성 값 가져오기
        mGuideLineInterval = typedArray.getDimensionPixelSize(R.styleable.RulerView_guideLineInterval, dipToPixel(30f)); // 속성 값 가져오기

        // Text
        mTextColor = typedArray.getColor(R.styleable.RulerView_textColor, getResources().getColor(R.color.BLACK)); // 속성 값 가져오기
        mTextSize = typedArray.getDimensionPixelSize(R.styleable.RulerView_textSize, dipToPixel(10f)); // 속성 값 가져오기
        mTextMargin = typedArray.getDimensionPixelSize(R.styleable.RulerView_textMargin, dipToPixel(2f)); // 속성 값 가져오기

        // Text Background
        mTextBackgroundMargin = typedArray.getDimensionPixelSize(R.styleable.RulerView_textBackgroundMargin, dipToPixel(1f)); // 속성 값 가져오기
        mTextBackgroundColor = typedArray.getColor(R.styleable.RulerView_textBackgroundColor, getResources().getColor(R.color.whitegray2)); // 속성 값 가져오기

        typedArray.recycle();
    }

    // dip 에서 픽셀로 변환하는 함수
    private int dipToPixel(float dip) {
        // The cast truncates: 2dip at density 2.625 gives 5.25, which becomes 5 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);

        mViewWidth = newWidth;
        mViewHeight = newHeight;

        // Start position: the circle sits one guide interval below the vertical centre, so the
        // ruler line itself lies on the centre. The end is 200 raw pixels to the right, not
        // 200dip.
        mStartX = mViewWidth / 2f; // 프로브 중앙
        mStartCircleCenterY = (mViewHeight / 2f) + mGuideLineInterval;
        mEndX = mStartX + 200f;
        mEndCircleCenterY = mStartCircleCenterY;

        // Drag bounds: X keeps the whole circle inside the view. The Y minimum equals the guide
        // interval, so the ruler line never goes above the top edge.
        if (mNowOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            mMinX = mGuideCircleRadius;
            mMaxX = mViewWidth - mGuideCircleRadius;
            mMinY = mGuideLineInterval;
            mMaxY = mViewHeight - mGuideLineInterval - mGuideCircleRadius;
        } else {
            // Portrait bounds are shifted by half the width/height difference. This uses integer
            // division, e.g. 1080 and 1920 give wSum 420.
            if (oldWidth == 0 && oldHeight == 0) { // 초기 Show 시, 계산식
                float wSum = Math.abs(newWidth - newHeight) / 2;
                mMinX = Math.abs(mGuideCircleRadius + wSum);
                mMaxX = Math.abs(mViewWidth - mGuideCircleRadius - wSum);
                mMinY = mGuideLineInterval;
                mMaxY = Math.abs(mViewHeight - mGuideLineInterval - mGuideCircleRadius + wSum);
            } else { // Rotate Event
                // After a rotation, wSum is added to the X maximum and subtracted from the Y
                // maximum, the opposite signs from the first-show branch.
                float wSum = Math.abs(newWidth - newHeight) / 2;
                mMinX = Math.abs(mGuideCircleRadius + wSum);
                mMaxX = Math.abs(mViewWidth - mGuideCircleRadius + wSum);
                mMinY = mGuideLineInterval;
                mMaxY = Math.abs(mViewHeight - mGuideLineInterval - mGuideCircleRadius - wSum);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(Color.TRANSPARENT);
        // Each guide line runs from the ruler line end down to the top edge of its circle.
        float startLineEndY = mStartCircleCenterY - mGuideLineInterval;
        float endLineEndY = mEndCircleCenterY - mGuideLineInterval;

        // 시작 점 가이드 라인
        canvas.drawLine(mStartX, startLineEndY, mStartX, mStartCircleCenterY - mGuideCircleRadius, mGuideLinePaint);
        // 끝 점 가이드 라인
        canvas.drawLine(mEndX, endLineEndY, mEndX, mEndCircleCenterY - mGuideCircleRadius, mGuideLinePaint);
        // 시작 프로브 원
        canvas.drawCircle(mStartX, mStartCircleCenterY, mGuideCircleRadius, mGuideCirclePaint);
        // 끝 프로브 원
        canvas.drawCircle(mEndX, mEndCircleCenterY, mGuideCircleRadius, mGuideCirclePaint);
        // 프로브 원끼리 이은 실제 눈금자 선
        canvas.drawLine(mStartX, startLineEndY, mEndX, endLineEndY, mLinePaint);
        // &&&& mm 텍스트 그려주는 함수
        drawText(canvas, startLineEndY, endLineEndY);
    }

    // &&&mm 텍스트 그려주는 함수
    private void drawText(Canvas canvas, float startLineEndY, float endLineEndY) {
        if (mPixelsIn1mm == 0) {
            return;
        }

        // Pythagorean length in view pixels. With dx 200, dy 0 and 10 px/mm it gives 20mm, shown
        // as 10.00mm at zoom 2.
        double xSum = Math.pow((mEndX - mStartX), 2);
        float yDiff = startLineEndY - endLineEndY;
        double ySum = Math.pow(yDiff, 2);
        double totalPixels = Math.sqrt(xSum + ySum);
        double totalMillimeters = totalPixels / mPixelsIn1mm;

        String unitString = "";
        // Any other unit leaves the label empty, but the background box is still drawn.
        switch (mRulerUnit) {
            case MILLIMETER: // mm
                unitString = String.format("%.2fmm", totalMillimeters / mZoomScale);
                break;
            case MICROMETER:
                // Micrometres are the millimetre value times 1000, rounded to a whole number.
                unitString = String.format("%.0f\u00B5" + "m", (totalMillimeters / mZoomScale) * 1000);
                break;
        }

        Rect rect = new Rect();
        mTextPaint.getTextBounds(unitString, 0, unitString.length(), rect);

        // Both branches place the label's left edge at the X midpoint of the two ends minus half
        // the text width.
        RectF rectF = new RectF();
        {
            // MEMO : 텍스트 가로(X) 좌표 (TextAlignment : Center)
            // Main Ruler Line 의 가로 중앙
            if (mStartX >= mEndX) // 시작 점이 끝 점보다 큰 경우
                rectF.left = mStartX - ((mStartX - mEndX) / 2) - (rect.width() / 2f); // 시작점의 좌표에서 빼줌
            else // 끝 점이 시작 점보다 큰 경우
                rectF.left = mEndX - ((mEndX - mStartX) / 2) - (rect.width() / 2f); // 끝 점의 좌표에서 빼줌

            rectF.right = rectF.left + rect.width();
        }

        {
            // MEMO : 텍스트 세로(Y) 좌표 (TextAlignment : Center)
            // Main Ruler Line 의 세로 중앙
            if (startLineEndY >= endLineEndY) { // 시작 점이 끝 점보다 큰 경우
                // Both branches give the Y midpoint of the line; the label's top sits mTextMargin
                // below it.
                rectF.top = (startLineEndY - (yDiff / 2)) + mTextMargin; // 시작 점의 좌표에서 위로 더해줌
                rectF.bottom = rectF.top + rect.height();
            } else { // 끝 점이 시작 점보다 큰 경우
                rectF.top = (endLineEndY - ((endLineEndY - startLineEndY) / 2)) + mTextMargin; // 끝 점의 좌표에서 위로 더해줌
                rectF.bottom = rectF.top + rect.height();
            }
        }

        // 텍스트 위치는 여백 추가 전 좌표 사용
        float textX = rectF.left;
        // The baseline is the box bottom taken before padding, so the text stays put while only
        // the background grows.
        float textY = rectF.bottom;

        // 배경 백그라운드 영역 여백 추가
        // 크기 조절
        rectF.left -= mTextBackgroundMargin;
        rectF.right += mTextBackgroundMargin;
        rectF.top -= mTextBackgroundMargin;
        rectF.bottom += mTextBackgroundMargin;

        // 백그라운드 그려줌
        canvas.drawRect(rectF, mTextBackgroundPaint);
        // 텍스트 그려줌
        canvas.drawText(unitString, textX, textY, mTextPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float nowX = event.getX(); // 화면을 손가락으로 터치한 지점의 x좌표 값 감지
        float nowY = event.getY(); // 화면을 손가락으로 터치한 지점의 y좌표 값 감지

        // getAction is not masked, so multi-touch pointer actions fall to the default branch. If
        // DOWN is not consumed, this view gets no further events of the gesture.
        int eventAction = event.getAction();
        switch (eventAction) {
            case MotionEvent.ACTION_DOWN: // 터치가 시작되었을 때
                onTouchDown(nowX, nowY);

                // 만약 선택된 것이 아무것도 없으면 Parent 에 드로잉 시킨다!!! (Line 그림 드래그 시 Parent Drawing 하기위해)
                if (mIsStartCircleTouch || mIsEndCircleTouch)
                    return true;
                else
                    return super.onTouchEvent(event);// 매개변수로 넘어오는 event 의 이벤트를 처리하도록 Parent 에 전달
            case MotionEvent.ACTION_MOVE: // 드래그를 통해 터치 지점이 변경되었을 때
                // Only a drag that began on a circle moves anything; the view is redrawn on every
                // move either way.
                onTouchMove(nowX, nowY);

                // 드로잉을 갱신하려면 invalidate() 함수를 호출 해 줘야 한다!!!
                invalidate();

                // 만약 선택된 것이 아무것도 없으면 Parent 에 드로잉 시킨다!!! (Line 그림 드래그 시 Parent Drawing 하기위해)
                if (mIsStartCircleTouch || mIsEndCircleTouch)
                    return true;
                else
                    return super.onTouchEvent(event);// 매개변수로 넘어오는 event 의 이벤트를 처리하도록 Parent 에 전달
            case MotionEvent.ACTION_UP: // 터치가 끝났을 때
                // UP clears whichever circle was held, ending the drag.
                if (mIsStartCircleTouch) {
                    mIsStartCircleTouch = false;
                    // 드로잉을 갱신하려면 invalidate() 함수를 호출 해 줘야 한다!!!
                    invalidate();

                    // Parent Drawing 하기위해
                    return true;
                } else if (mIsEndCircleTouch) {
                    mIsEndCircleTouch = false;
                    // 드로잉을 갱신하려면 invalidate() 함수를 호출 해 줘야 한다!!!
                    invalidate();

                    // Parent Drawing 하기위해
                    return true;
                } else
                    return super.onTouchEvent(event);// 매개변수로 넘어오는 event 의 이벤트를 처리하도록 Parent 에 전달
            // Other actions, cancel included, leave the touch flags set until the next DOWN
            // recomputes them.
            default:
                return super.onTouchEvent(event);// 매개변수로 넘어오는 event 의 이벤트를 처리하도록 Parent 에 전달
        }
    }

    // TouchEvent(Move)가 발생했을 때
    private void onTouchMove(float moveX, float moveY) {
        // 만약 선택된 것이 아무것도 없으면 그냥 리턴해준다!!!
        if (!mIsStartCircleTouch && !mIsEndCircleTouch) {
            return;
        }

        // 최소/최대 안에 들면 그리지만, 그렇지 않다면 최소/최대값으로 변환 시켜서 그려타고 한다!!!(Clipping)
        if (moveX < mMinX)
            moveX = mMinX;
        // The dragged circle centre is clamped to the bounds computed in onSizeChanged.
        if (moveX > mMaxX)
            moveX = mMaxX;
        if (moveY < mMinY)
            moveY = mMinY;
        if (moveY > mMaxY)
            moveY = mMaxY;

        // 시작 프로브 원이 눌렸을 때
        if (mIsStartCircleTouch) {
            mStartX = moveX;
            mStartCircleCenterY = moveY;
        } else if (mIsEndCircleTouch) {
            mEndX = moveX;
            mEndCircleCenterY = moveY;
        }
    }

    // TouchEvent(Down)가 발생했을 때
    private void onTouchDown(float downX, float downY) {
        // Both circles are tested against the same touch point.
        mIsStartCircleTouch = getIsTouchInRange(mStartX, mStartCircleCenterY, mGuideCircleRadius, downX, downY);
        mIsEndCircleTouch = getIsTouchInRange(mEndX, mEndCircleCenterY, mGuideCircleRadius, downX, downY);

        // When the circles overlap, the end circle wins, so stacked ends can be pulled apart and
        // never move together.
        if (mIsStartCircleTouch && mIsEndCircleTouch)
            mIsStartCircleTouch = false;
    }

    // Rotate 했을 때, Package 에서 불러지는 함수
    public void setScreenOrientation(int screenOrientation)
    {
        // Calls onSizeChanged directly, swapping width and height for portrait. This also puts
        // both ends back at their start positions. Old sizes of 0 (not yet laid out) take the
        // first-show branch.
        mNowOrientation = screenOrientation;
        final int eWidth = this.getWidth();
        final int eHeight = this.getHeight();

        if (mNowOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 새가로 = eWidth, 새세로 = eHeight, 구가로 = eWidth, 구세로 = eHeight
            onSizeChanged(eWidth, eHeight, eWidth, eHeight);
        } else // Configuration.ORIENTATION_PORTRAIT
        {
            // 새가로 = eHeight, 새세로 = eWidth, 구가로 = eWidth, 구세로 = eHeight
            onSizeChanged(eHeight, eWidth, eWidth, eHeight);
        }
        invalidate();
    }

    // DualRuler Reset
    public void reset() {
        // Same start positions as onSizeChanged, using the last stored view size.
        mStartX = mViewWidth / 2f; // 프로브 중앙
        mStartCircleCenterY = (mViewHeight / 2f) + mGuideLineInterval;
        mEndX = mStartX + 200f;
        mEndCircleCenterY = mStartCircleCenterY;

        // 드로잉을 갱신하려면 invalidate() 함수를 호출 해 줘야 한다!!!
        invalidate();
    }

    // 1mm 당 픽셀 설정하기
    public void setPixelsIn1mm(int pixelsIn1MM) {
        mPixelsIn1mm = pixelsIn1MM;

        // 드로잉을 갱신하려면 invalidate() 함수를 호출 해 줘야 한다!!!
        invalidate();
    }

    // Ruler Unit 설정하기
    public void setRulerUnit(DataDefine.RulerUnit rulerUnit) {
        mRulerUnit = rulerUnit;

        // 드로잉을 갱신하려면 invalidate() 함수를 호출 해 줘야 한다!!!
        invalidate();
    }

    // ZoomScale 설정하기
    public void setZoomScale(float zoomScale) {
        // The absolute value stops a negative zoom from flipping the sign of the shown length.
        mZoomScale = Math.abs(zoomScale);

        // 드로잉을 갱신하려면 invalidate() 함수를 호출 해 줘야 한다!!!
        invalidate();
    }

    // 터치가 일어났을 때 Range 떨어져 있는지 확인 하는 함수
    private boolean getIsTouchInRange(float x, float y, float r, float downX, float downY) {
        // Tests the circle's bounding square, so corners count too: with r 40, an offset of
        // (35,35) hits although its distance is about 49.5.
        boolean returnValue = false;

        // 만약 원 안에서 터치가 일어났다면...(범위안에 들어왔다면!)
        if ((downX >= x - r && downX <= x + r) && (downY >= y - r && downY <= y + r)) {
            returnValue = true;
        }

        return returnValue;
    }

}
