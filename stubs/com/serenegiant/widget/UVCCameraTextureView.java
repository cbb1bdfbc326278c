/*
 * Stand-in for the UVC camera library's UVCCameraTextureView (com.serenegiant.widget), which no
 * registry serves: a TextureView kept at a given aspect ratio that shows the stand-in camera's
 * latest frame, reports whether a frame arrived and hands copies of it out.
 */
package com.serenegiant.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.TextureView;

public class UVCCameraTextureView extends TextureView {
    private double mRequestedAspect = -1.0;
    private Bitmap mFrame = null;
    private boolean mIsPaused = false;
    private volatile boolean mIsSurfaceTextureUpdated = false;

    public UVCCameraTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Width divided by height; the view then takes the largest such size within its bounds.
     */
    public void setAspectRatio(double aspectRatio) {
        mRequestedAspect = aspectRatio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mRequestedAspect > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            if (width > height * mRequestedAspect) {
                width = (int) (height * mRequestedAspect);
            } else {
                height = (int) (width / mRequestedAspect);
            }
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public synchronized void onResume() {
        mIsPaused = false;
    }

    /**
     * Frames that arrive while paused are not shown.
     */
    public synchronized void onPause() {
        mIsPaused = true;
    }

    /**
     * The camera's new frame; it stays the camera's, this view copies it when asked.
     */
    public void updateFrame(Bitmap frame) {
        synchronized (this) {
            if (mIsPaused) return;
            mFrame = frame;
        }
        mIsSurfaceTextureUpdated = true;
        postInvalidate();
    }

    public void initSurfaceTextureUpdated() {
        mIsSurfaceTextureUpdated = false;
    }

    public boolean getIsSurfaceTextureUpdated() {
        return mIsSurfaceTextureUpdated;
    }

    /**
     * A copy of the frame shown, or null before the first one.
     */
    @Override
    public synchronized Bitmap getBitmap() {
        return mFrame == null ? null : mFrame.copy(Bitmap.Config.ARGB_8888, true);
    }

    public Bitmap captureBitmap() {
        return getBitmap();
    }

    /**
     * The frame as the camera gives it; the caller turns it for the orientation.
     */
    public Bitmap getBitmap(int orientation) {
        return getBitmap();
    }

    /**
     * Zoom and mirroring, as scale factors of the view.
     */
    public void setViewScale(float scaleX, float scaleY) {
        setScaleX(scaleX);
        setScaleY(scaleY);
    }
}
