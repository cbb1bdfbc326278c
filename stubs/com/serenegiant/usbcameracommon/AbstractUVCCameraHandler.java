/*
 * Stand-in for the UVC camera library's AbstractUVCCameraHandler (com.serenegiant.usbcameracommon)
 * and the camera it drives, which no registry or machine here has: the stand-in camera sends a
 * still frame 15 times a second to the preview view, and records those frames through the 003
 * encoder classes into an MP4 under DCIM/RefitCam/Video. The frame comes from the image file the
 * system property "refitcam.usb.frame" names, else it is a plain grey-blue frame.
 */
package com.serenegiant.usbcameracommon;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.serenegiant.encoder.MediaMuxerWrapper;
import com.serenegiant.encoder.MediaVideoBufferEncoder;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.widget.UVCCameraTextureView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractUVCCameraHandler {
    private static final int FRAME_INTERVAL_MS = 1000 / 15;

    public interface CameraCallback {
        void onOpen();

        void onClose();

        void onStartPreview();

        void onStopPreview();

        void onStartRecording();

        void onStopRecording();

        void onError(Exception e);
    }

    private final UVCCameraTextureView mCameraView;
    private final int mWidth;
    private final int mHeight;
    private final List<CameraCallback> mCallbacks = new ArrayList<>();

    private Bitmap mFrame = null;
    private ByteBuffer mFrameYuv = null;
    private Thread mPreviewThread = null;
    private MediaMuxerWrapper mMuxer = null;
    private MediaVideoBufferEncoder mVideoEncoder = null;

    protected AbstractUVCCameraHandler(UVCCameraTextureView cameraView, int width, int height) {
        mCameraView = cameraView;
        mWidth = width;
        mHeight = height;
    }

    public void addCallback(CameraCallback callback) {
        if (callback != null) mCallbacks.add(callback);
    }

    public synchronized boolean isOpened() {
        return mFrame != null;
    }

    public void open(USBMonitor.UsbControlBlock controlBlock) {
        // Runs on the caller's thread and calls back before returning, where the library's handler
        // posts each request to its own camera thread.
        synchronized (this) {
            // The control block is ignored: the frame comes from an image file or a plain colour,
            // where the library's handler opens the UVC camera over the block's USB connection.
            mFrame = loadFrame();
            mFrameYuv = toYuv420sp(mFrame);
        }
        for (CameraCallback callback : mCallbacks) callback.onOpen();
    }

    /**
     * The frames go to the camera view; the surface only has to exist.
     */
    public void startPreview(Object surface) {
        synchronized (this) {
            if (mFrame == null || surface == null || mPreviewThread != null) return;
            mPreviewThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    sendFrames();
                }
            }, "UVCCameraPreview");
            mPreviewThread.start();
        }
        for (CameraCallback callback : mCallbacks) callback.onStartPreview();
    }

    public void stopPreview() {
        Thread thread;
        synchronized (this) {
            thread = mPreviewThread;
            mPreviewThread = null;
        }
        if (thread == null) return;
        thread.interrupt();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (CameraCallback callback : mCallbacks) callback.onStopPreview();
    }

    public void startRecording() {
        try {
            synchronized (this) {
                mMuxer = new MediaMuxerWrapper(".mp4");
                mVideoEncoder = new MediaVideoBufferEncoder(mMuxer, mWidth, mHeight, null);
                mMuxer.prepare();
                mMuxer.startRecording();
            }
            for (CameraCallback callback : mCallbacks) callback.onStartRecording();
        } catch (Exception e) {
            synchronized (this) {
                mMuxer = null;
                mVideoEncoder = null;
            }
            for (CameraCallback callback : mCallbacks) callback.onError(e);
        }
    }

    public void stopRecording() {
        MediaMuxerWrapper muxer;
        synchronized (this) {
            muxer = mMuxer;
            mMuxer = null;
            mVideoEncoder = null;
        }
        if (muxer == null) return;
        muxer.stopRecording();
        for (CameraCallback callback : mCallbacks) callback.onStopRecording();
    }

    public synchronized boolean isRecording() {
        return mMuxer != null;
    }

    public void release() {
        stopRecording();
        stopPreview();
        boolean wasOpen;
        synchronized (this) {
            wasOpen = mFrame != null;
            mFrame = null;
        }
        if (wasOpen) for (CameraCallback callback : mCallbacks) callback.onClose();
        mCallbacks.clear();
    }

    private void sendFrames() {
        while (!Thread.currentThread().isInterrupted()) {
            synchronized (this) {
                if (mFrame == null) return;
                mCameraView.updateFrame(mFrame);
                if (mVideoEncoder != null) {
                    mVideoEncoder.frameAvailableSoon();
                    mVideoEncoder.encode(mFrameYuv);
                }
            }
            try {
                Thread.sleep(FRAME_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private Bitmap loadFrame() {
        String path = System.getProperty("refitcam.usb.frame");
        Bitmap image = path == null ? null : BitmapFactory.decodeFile(path);
        if (image != null) return Bitmap.createScaledBitmap(image, mWidth, mHeight, true);
        Bitmap plain = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        plain.eraseColor(Color.rgb(70, 90, 120));
        return plain;
    }

    /**
     * The frame as a camera sends it for encoding: a Y plane, then a U/V pair for each 2x2 block.
     */
    private static ByteBuffer toYuv420sp(Bitmap frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] argb = new int[width * height];
        frame.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] yuv = new byte[width * height * 3 / 2];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int color = argb[row * width + col];
                int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
                yuv[row * width + col] = (byte) Math.max(0, Math.min(255, ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
                if (row % 2 == 0 && col % 2 == 0) {
                    int uv = width * height + (row / 2) * width + col;
                    yuv[uv] = (byte) Math.max(0, Math.min(255, ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                    yuv[uv + 1] = (byte) Math.max(0, Math.min(255, ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
                }
            }
        }
        return ByteBuffer.wrap(yuv);
    }
}
