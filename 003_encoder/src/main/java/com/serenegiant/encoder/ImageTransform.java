package com.serenegiant.encoder;

public class ImageTransform {

    private final String TAG = ImageTransform.class.getSimpleName();

    private int mRotate = 0;
    private float mScaleX = 1.0f, mScaleY = 1.0f;

    public ImageTransform() {
    }

    public int getRotate() {
        return mRotate;
    }

    public float getScaleX() {
        return mScaleX;
    }

    public float getScaleY() {
        return mScaleY;
    }

    public void setRotateRight() {
        mRotate += 90;
        if (mRotate >= 360) {
            mRotate = 0;
        }
    }

    public void setRotateLeft() {
        mRotate -= 90;
        // Left turns stay negative down to -270, then wrap to 0, so the angle can be anywhere from
        // -270 to 270; 270 and -90 are the same turn.
        if (mRotate <= -360) {
            mRotate = 0;
        }
    }

    public void setRotateReverse() {
        mRotate += 180;
        if (mRotate >= 360) {
            mRotate -= 360;
        }
    }

    public void setVerticalReverse() {
        mScaleY *= -1.0f;
    }

    public void setHorizontalReverse() {
        mScaleX *= -1.0f;
    }

    /**
     * Zooming grows each scale's magnitude by 0.2 but keeps its sign, so a mirrored axis stays
     * mirrored.
     */
    public void setZoomIn() {
        if (mScaleX > 0)
            mScaleX += 0.2f;
        else
            mScaleX -= 0.2f;
        if (mScaleY > 0)
            mScaleY += 0.2f;
        else
            mScaleY -= 0.2f;
    }

    /**
     * Zooming out never takes a magnitude below 1.0.
     */
    public void setZoomOut() {
        if (mScaleX > 0) {
            mScaleX -= 0.2f;
            if (mScaleX < 1.0f)
                mScaleX = 1.0f;
        } else {
            mScaleX += 0.2f;
            if (mScaleX > -1.0f)
                mScaleX = -1.0f;
        }
        if (mScaleY > 0) {
            mScaleY -= 0.2f;
            if (mScaleY < 1.0f)
                mScaleY = 1.0f;
        } else {
            mScaleY += 0.2f;
            if (mScaleY > -1.0f)
                mScaleY = -1.0f;
        }
    }

}
