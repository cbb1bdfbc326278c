package com.dalnevel.refitcam.main;

import android.graphics.Bitmap;

public class CaptureData {
	
	public static final int TYPE_IMAGE = 100;
	public static final int TYPE_VIDEO = 101;
	
	/**
	 * TYPE_IMAGE or TYPE_VIDEO; the no-argument constructor leaves 0, which is neither.
	 */
	public int mType;
	public Bitmap mImage;
	public String mPath;
	public String mName;
	
	public CaptureData() {
		mType = 0;
		mImage = null;
		mPath = "Sample";
		mName = "Sample";
	}
	public CaptureData(int type, Bitmap bitmap, String path, String name) {
		mType = type;
		mImage = bitmap;
		mPath = path;
		mName = name;
	}
	
	/**
	 * A second call does nothing because the field is cleared.
	 */
	public void destroy() {
		if (mImage != null) {
			mImage.recycle();
			mImage = null;
		}
	}
	
}
