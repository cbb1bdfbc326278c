package com.dalnevel.refitcam.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;

import com.serenegiant.encoder.ImageTransform;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageSaveThread extends Thread{
	
	private final String TAG = ImageSaveThread.class.getSimpleName();
	
	private Context mContext;
	private File mPath;
	private Bitmap mCaputeImage;
	private ImageTransform mTransform;
	
	public ImageSaveThread(Context context, File path, Bitmap orgImage, ImageTransform trf) {
		mContext = context;
		mPath = path;
		mCaputeImage = orgImage;
		mTransform = trf;
	}
	
	@Override
	public void run() {
		try {
			FileOutputStream fos = new FileOutputStream(mPath);
			// Rotation comes first, then scale: rotate 90 with scale (-1, 1) mirrors the already
			// rotated image.
			Matrix matrix = new Matrix();
			matrix.setRotate(mTransform.getRotate());
			matrix.postScale(mTransform.getScaleX(), mTransform.getScaleY());			
			Bitmap saveImage =
				Bitmap.createBitmap(mCaputeImage, 0, 0, mCaputeImage.getWidth(),
									mCaputeImage.getHeight(), matrix, false);
			
			saveImage.compress(Bitmap.CompressFormat.PNG, 90, fos);
			saveImage.recycle();
			// The source bitmap is recycled, so the caller must not use it after starting this
			// thread.
			mCaputeImage.recycle();
			mCaputeImage = null;			
			
			fos.close();
			// Sent only after close, so the scanner sees the finished file; after an exception
			// nothing is sent.
			mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(mPath)));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
}
