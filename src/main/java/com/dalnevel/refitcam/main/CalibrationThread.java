/*
 * Finds one circle in a camera bitmap on a background thread and reports its radius along with an
 * image marked with the circle. run converts the bitmap to an OpenCV Mat and recycles the source.
 * It then makes the image grayscale, blurs it, keeps only dark pixels and runs a Hough circle
 * search. The result goes to the registered callback's complete or error, called on this worker
 * thread.
 */
package com.dalnevel.refitcam.main;

import android.graphics.Bitmap;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class CalibrationThread extends Thread{
    private final String TAG = CalibrationThread.class.getSimpleName();

    public interface CalibrationThreadEvent {
        void complete(int diameter, Bitmap image);

        void error();
    }

    /**
     * May be null, in which case run still does the work but reports nothing. Set it before
     * start() so run sees it.
     */
    private CalibrationThreadEvent mEventHandler = null;

    private Bitmap mSourceBitmap = null;

    public CalibrationThread(Bitmap sourceBitmap) {
        this.mSourceBitmap = sourceBitmap;
    }

    public void registerCalibrationThreadEvent(CalibrationThreadEvent calibrationThreadEvent) {
        this.mEventHandler = calibrationThreadEvent;
    }

    @Override
    public void run() {
        super.run();
        Mat sourceMat = convertBitmapToMat(mSourceBitmap);
        // The source bitmap is recycled here, so the caller must not use it after starting the
        // thread.
        mSourceBitmap.recycle();
        mSourceBitmap = null;

        Mat grayscaleMat = new Mat();
        Imgproc.cvtColor(sourceMat, grayscaleMat, Imgproc.COLOR_BGR2GRAY);

        Mat blurredMat = new Mat();
        Imgproc.GaussianBlur(grayscaleMat, blurredMat, new Size(7, 7), 0, 0);

        Mat binaryMat = new Mat();
        // Inverse threshold: pixels at or below 38 become 255 and brighter ones become 0, so dark
        // areas become white on black.
        Imgproc.threshold(blurredMat, binaryMat, 38, 255, Imgproc.THRESH_BINARY_INV);

        Mat connectedLabelMat = new Mat();
        Imgproc.connectedComponents(binaryMat, connectedLabelMat, 8, CvType.CV_32S);
        int width = binaryMat.cols();
        double[] whitePixel = {255};
        double[] blackPixel = {0};
        for(int row = 0; row < binaryMat.rows(); row++) {
            for(int col = 0; col < width; col++) {
                // Label 0 is background. Every pixel in a labelled component is written as 255,
                // and the rest as 0.
                if(connectedLabelMat.get(row, col)[0] >= 1) {
                    binaryMat.put(row, col, whitePixel);
                } else {
                    binaryMat.put(row, col, blackPixel);
                }
            }
        }

        Mat circles = new Mat();
        // minDist equals the image height, so circle centres must be at least that far apart. 200
        // is the edge threshold and 10 the accumulator threshold, and the radius limits are open
        // (0, 0).
        Imgproc.HoughCircles(binaryMat, circles, Imgproc.HOUGH_GRADIENT, 1, binaryMat.rows(), 200, 10, 0, 0);
        // Takes the first circle found, or null when the search found none.
        double[] circle = circles.get(0, 0);

        if(circle == null) {
            if(mEventHandler == null) {
                return;
            } else {
                mEventHandler.error();
                return;
            }
        }

        if(mEventHandler != null) {
            // 원의 반지름
            int radius = (int)circle[2];

            // 원 그리기
            Point centerPoint = new Point(circle[0], circle[1]);
            // The 3-pixel ring is drawn on the colour source image, not the binary one.
            Imgproc.circle(sourceMat, centerPoint, radius, new Scalar(255), 3, 8, 0);
            Bitmap calibrationImage = convertMatToBitmap(sourceMat);

            // 결과 반환
            mEventHandler.complete(radius, calibrationImage);
        }
    }

    private Mat convertBitmapToMat(Bitmap bitmap) {
        Mat mat = new Mat();
        Bitmap bitmap565 = bitmap.copy(Bitmap.Config.RGB_565, true);
        Utils.bitmapToMat(bitmap565, mat);
        return mat;
    }

    private Bitmap convertMatToBitmap(Mat mat) {
        Bitmap bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.RGB_565);
        Utils.matToBitmap(mat, bitmap);
        return bitmap;
    }
}
