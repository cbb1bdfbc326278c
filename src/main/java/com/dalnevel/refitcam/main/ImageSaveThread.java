package com.dalnevel.refitcam.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.serenegiant.encoder.ImageTransform;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves one JPEG per instance, and callbacks run on this worker thread. Set the path and image
 * before start. A null path throws NullPointerException, which is not caught. run recycles and
 * nulls the bitmaps, so running again fails.
 */
public class ImageSaveThread extends Thread {
    private final String TAG = ImageSaveThread.class.getSimpleName();

    public interface ImageSaveEvent {
        void complete();

        void error(String msg);
    }

    private Context mContext                    = null;
    private File mPath                          = null;

    private Bitmap mCaptureImage                = null;
    private Bitmap mRulerImage                  = null;
    private ImageTransform mTransform           = null;

    private ImageSaveEvent mEventHandler        = null;

    // 세로 모드 여부, USB 카메라 이미지 여부
    private boolean mIsOrientationPortrait   = false;
    private boolean mIsUsbCameraImage           = false;

    public ImageSaveThread(Context context) {
        this.mContext           = context;
    }

    public ImageSaveThread(Context context, File path, Bitmap image, ImageTransform transform) {
        mContext = context;
        mPath = path;
        mCaptureImage = image;
        mTransform = transform;
    }

    public void setIsUsbCameraImage(boolean isUsbCameraImage) {
        this.mIsUsbCameraImage = isUsbCameraImage;
    }

    public void setFilePath(File path) {
        this.mPath = path;
    }

    /**
     * The passed bitmap is recycled here, so the caller must not use it afterwards; a mutable copy
     * is kept, so a ruler can be drawn on it. Null keeps any earlier image.
     */
    public void setSaveImage(Bitmap image) {
        if(image != null) {
            mCaptureImage = image.copy(Bitmap.Config.ARGB_8888, true);
            image.recycle();
        }
    }

    public void setRulerImage(Bitmap rulerImage) {
        if(rulerImage != null) {
            this.mRulerImage = rulerImage.copy(Bitmap.Config.ARGB_8888, true);
            rulerImage.recycle();
        }
    }

    public void setImageTransform(ImageTransform transform) {
        this.mTransform = transform;
    }

    public void setIsOrientationPortrait(boolean isOrientationPortrait) {
        this.mIsOrientationPortrait = isOrientationPortrait;
    }

    public void registerEventHandler(ImageSaveEvent eventHandler) {
        this.mEventHandler   = eventHandler;
    }

    @Override
    public void run() {
        try {
            // Creates or truncates the file. A missing directory throws FileNotFoundException.
            FileOutputStream out = new FileOutputStream(mPath);

            if(mIsUsbCameraImage) {
                saveUsbCameraImage(out);
            } else {
                saveWifiCameraImage(out);
            }

            // 파일 출력 스트림 닫기 및 미디어 스캔 요청
            out.close();
            // The scan is requested only after close, so it sees the whole file.
            MediaScanner.newInstance(mContext).mediaScanning(mPath.getPath());

            if(mEventHandler != null) {
                mEventHandler.complete();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();

            if(mEventHandler != null) {
                mEventHandler.error(e.toString());
            }
        } catch (IOException e) {
            e.printStackTrace();

            if(mEventHandler != null) {
                mEventHandler.error(e.toString());
            }
        }
    }

    /**
     * USB 카메라 이미지를 저장한다.
     * @param out 파일 출력 스트림 객체
     */
    private void saveUsbCameraImage(FileOutputStream out) {
        // 영상 회전 및 반전을 위한 매트릭스 생성
        Matrix matrix = new Matrix();

        if(mIsOrientationPortrait) {
            // 영상 세로 회전
            matrix.postRotate(mTransform.getRotate() + 90);
        } else {
            // 영상 가로 회전
            matrix.postRotate(mTransform.getRotate());
        }

        // 영상 축소/확대 및 반전
        matrix.postScale(mTransform.getScaleX(), mTransform.getScaleY());

        // 영상에 매트릭스를 적용
        Bitmap resultImage = Bitmap.createBitmap(mCaptureImage, 0, 0, mCaptureImage.getWidth(), mCaptureImage.getHeight(), matrix, false);

        // 눈금자 이미지가 있을 경우, 영상에 추가
        if(mRulerImage != null) {
            // The ruler is drawn at (0,0) without scaling, so it must already match the
            // transformed image's size and orientation.
            Canvas canvas = new Canvas(resultImage);
            canvas.drawBitmap(mRulerImage, 0, 0, null);
            mRulerImage.recycle();
            mRulerImage = null;
        }

        // JPEG(100%) 형태로 이미지를 압축 및 출력
        resultImage.compress(Bitmap.CompressFormat.JPEG, 100, out);

        resultImage.recycle();
        mCaptureImage.recycle();
        mCaptureImage = null;
    }

    /**
     * Wi-Fi 카메라 이미지를 저장한다.
     * @param out 파일 출력 스트림 객체
     */
    private void saveWifiCameraImage(FileOutputStream out) {
        // 눈금자 이미지가 있을 경우, 영상에 추가
        if(mRulerImage != null) {
            // This path applies no transform; mCaptureImage is the mutable copy setSaveImage made.
            Canvas canvas = new Canvas(mCaptureImage);
            canvas.drawBitmap(mRulerImage, 0, 0, null);
            mRulerImage.recycle();
            mRulerImage = null;
        }

        // JPEG(100%) 형태로 이미지를 압축 및 출력
        mCaptureImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
        mCaptureImage.recycle();
        mCaptureImage = null;
    }
}
