/*
 * Holds a rotation in degrees, starting at 180, and X and Y scales whose sign marks a mirror flip
 * and whose size is the zoom. Step methods move these by fixed amounts, while setRotate, the scale
 * setters and addRotation store values unchecked.
 */
package com.serenegiant.encoder;

public class ImageTransform {
    private final String TAG = ImageTransform.class.getSimpleName();
    private int mRotate = 180;
    private float mScaleX = 1.0f; // -n ~ -1, 1 ~ n
    private float mScaleY = 1.0f; // -n ~ -1, 1 ~ n

    public int getRotate() { return mRotate; }
    public float getScaleX() { return mScaleX; }
    public float getScaleY() { return mScaleY; }

    public void setRotateRight() {
        mRotate += 90;
        if (mRotate >= 360) mRotate = 0;
    }

    /**
     * Wraps to 0 only at -360, so from 180 it steps 90, 0, -90, -180, -270, 0.
     */
    public void setRotateLeft() {
        mRotate -= 90;
        if (mRotate <= -360) mRotate = 0;
    }

    /**
     * For example 270 gives 450, stored as 90.
     */
    public void setRotateReverse() {
        mRotate += 180;
        if (mRotate >= 360) mRotate -= 360;
    }

    public void setVerticalReverse() {
        mScaleY *= -1f;
    }

    public void setHorizontalReverse() {
        mScaleX *= -1f;
    }

    public void setZoomIn() {
        if(mScaleX>0)
            mScaleX += 0.2f;
        else
            mScaleX -= 0.2f;

        if(mScaleY>0)
            mScaleY += 0.2f;
        else
            mScaleY -= 0.2f;
    }

    /**
     * Keeps each sign and never lets the size drop below 1: 1.2 becomes 1.0, -1.0 stays -1.0.
     */
    public void setZoomOut() {
        if(mScaleX>0) {
            mScaleX -= 0.2f;
            if (mScaleX < 1.0f) mScaleX = 1.0f;
        }
        else {
            mScaleX += 0.2f;
            if (mScaleX > -1.0f) mScaleX = -1.0f;
        }

        if(mScaleY>0) {
            mScaleY -= 0.2f;
            if (mScaleY < 1.0f) mScaleY = 1.0f;
        }
        else {
            mScaleY += 0.2f;
            if (mScaleY > -1.0f) mScaleY = -1.0f;
        }
    }

    public void setRotate(int rotate) { mRotate = rotate; }
    public void setScaleX(float scaleX) { mScaleX = scaleX; }
    public void setScaleY(float scaleY) { mScaleY = scaleY; }
    public void addRotation(int rotation) { mRotate += rotation; }
}
