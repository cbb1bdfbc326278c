/*
 * Holds one captured file's type, thumbnail, path and name. destroy frees the thumbnail bitmap.
 */
package com.dalnevel.refitcam.main;

import android.graphics.Bitmap;

public class CaptureData {
    /**
     * mType is set to one of these values. Its default of 0 matches neither.
     */
    public static final int TYPE_IMAGE  = 100;
    public static final int TYPE_VIDEO  = 101;

    // 파일 영상 구분(100: 영상, 101: 동영상), 썸네일 이미지, 파일 경로, 파일 이름
    public int      mType   = 0;
    public Bitmap   mImage  = null;
    public String   mPath   = "Sample";
    public String   mName   = "Sample";

    public CaptureData() {}

    public CaptureData(int type, Bitmap image, String path, String name) {
        this.mType      = type;
        this.mImage     = image;
        this.mPath      = path;
        this.mName      = name;
    }

    public void destroy() {
        // A second call does nothing, because the bitmap is nulled after recycling.
        if(mImage != null) {
            mImage.recycle();
            mImage = null;
        }
    }
}
