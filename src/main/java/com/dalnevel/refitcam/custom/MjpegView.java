/*
 * Shows an MJPEG stream on a SurfaceView and can record it to video. A playback thread waits for
 * the surface. It then loops: it reads a frame from MjpegInputStream, rotates and scales it with
 * ImageTransform, and draws it into a destination rect computed from the display mode, orientation
 * and surface size. While recording, each frame is also converted to YUV420SP and collected into
 * blocks handed off once a second through a shared queue. A RecordingThread feeds those blocks to
 * the encoder and muxer. The volatile flags mIsPlay and mIsRecord end both loops, mWaitObject
 * links the surface callbacks to the playback thread, and mRecordFrameData locks the block being
 * filled.
 */
package com.dalnevel.refitcam.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.serenegiant.encoder.ImageTransform;
import com.serenegiant.encoder.MediaEncoder;
import com.serenegiant.encoder.MediaMuxerWrapper;
import com.serenegiant.encoder.MediaVideoBufferEncoder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The surface callbacks, the playback thread and the recording thread all share this view's
 * fields.
 */
public class MjpegView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Display modes read by the rect and size calculations. Any value other than SIZE_BEST_FIT or
     * SIZE_FULLSCREEN, SIZE_STANDARD included, draws the frame centred at its own size.
     */
    public static final int SIZE_STANDARD = 1;
    public static final int SIZE_BEST_FIT = 2;
    public static final int SIZE_FULLSCREEN = 3;

    private final String TAG = MjpegView.class.getSimpleName();
    /**
     * Every destination rect is laid out for a 640x480 frame, whatever size the stream delivers;
     * drawBitmap stretches each frame into that rect.
     */
    private final int DEFAULT_IMAGE_WIDTH = 640;
    private final int DEFAULT_IMAGE_HEIGHT = 480;

    /**
     * Set by startPlayback and cleared by the thread itself once playback ends and the stream is
     * closed. getBitmap and getSaveImageSize read it without a check, so they need a running
     * thread that has decoded a frame.
     */
    private MjpegViewThread mViewThread = null;
    private MjpegInputStream mJpegInputStream = null;
    /**
     * Cleared by stopPlayback. The playback loop checks it once per pass, so the current frame is
     * finished before the thread stops.
     */
    private volatile boolean mIsPlay = false;
    private int mDisplayWidth = 0;
    private int mDisplayHeight = 0;
    private int mDisplayMode = 0;
    /**
     * Set by startRecord and cleared by stopRecord. It gates the frame capture in the playback
     * thread and ends the recording thread's loop, after which that thread flushes the remaining
     * frames and stops the muxer.
     */
    private volatile boolean mIsRecord = false;

    /**
     * Blocks of YUV frames passed from the playback thread to the recording thread. It is a
     * concurrent queue because one thread offers while the other polls.
     */
    private Queue<ArrayList<ByteBuffer>> mRecordFrameData = null;
    // Frames recorded since the last block was queued; mRecordFrameData is its lock.
    private ArrayList<ByteBuffer> mRecordFrameBlock = new ArrayList<>();
    private RecordingThread mRecordThread = null;
    /**
     * Holds the rotation and scale read by the rect calculations and by getRotationImage. Changing
     * them through setRotation or setViewScale recomputes both rects.
     */
    private ImageTransform mImageTransform = null;
    /**
     * Time of the recording start or of the last block hand-off. A block is queued once a frame
     * arrives 1000 ms or more after it.
     */
    private long mRecordStartTime = 0;
    private MjpegViewEvent mViewEventHandler = null;

    // View
    private RectF mViewDstRect = null;
    /**
     * Only its width and height are used, by getBitmap, as the size of the frame in the saved
     * image. In portrait at 0 or 180 degrees its axes are swapped, because the frame is turned
     * before it is drawn.
     */
    private RectF mSaveDstRect = null;
    /**
     * Swaps the scale axes in getRotationImage and switches the rect layouts. Setting it does not
     * recompute the rects; they follow on the next surfaceChanged, setRotation or setViewScale.
     */
    private boolean mIsOrientationPortrait = false;
    /**
     * Lock and signal shared by the surface callbacks and the playback thread's wait for
     * mIsSurfaceCreated.
     */
    private Object mWaitObject = null;
    private boolean mIsSurfaceCreated = false;



    public MjpegView(Context context) {
        super(context);
        init();
    }

    public MjpegView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    // SurfaceVeiw 생성 시 호출된다
    private void init() {
        // SurfaceHolder 가 변경될 때 변경 사항을 처리한다
        getHolder().addCallback(this);
        setFocusable(true);
        mDisplayMode = SIZE_BEST_FIT;
        // Before layout getWidth and getHeight return 0; the real surface size arrives in
        // surfaceChanged.
        mDisplayWidth = getWidth();
        mDisplayHeight = getHeight();
        mRecordFrameData = new ConcurrentLinkedQueue<>();

        mImageTransform = new ImageTransform();
        mViewDstRect = new RectF();
        mSaveDstRect = new RectF();
        mWaitObject = new Object();
    }

    // 크키 변경 시 호출되는 고오올백. SurfaceView 가 처음 생성될 때도 호출된다
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The size is stored first because both rect calculations read mDisplayWidth and
        // mDisplayHeight.
        mDisplayWidth = width;
        mDisplayHeight = height;

        mViewDstRect = getViewDstRect(DEFAULT_IMAGE_WIDTH, DEFAULT_IMAGE_HEIGHT);
        mSaveDstRect = getSaveDstRect(DEFAULT_IMAGE_WIDTH, DEFAULT_IMAGE_HEIGHT);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The flag is set under the lock before notify, so a playback thread waiting in run wakes,
        // sees it true and leaves its wait loop.
        synchronized (mWaitObject) {
            mIsSurfaceCreated = true;
            mWaitObject.notify();
        }

        // The handler is optional here; nothing is called when none is registered.
        if (mViewEventHandler != null)
            mViewEventHandler.onSurfaceCreated();
    }

    // SurfaceView 파괴 시 호출되는 고오올백
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag is cleared. A playback thread already drawing keeps looping and skips each
        // pass where lockCanvas returns null.
        synchronized (mWaitObject) {
            mIsSurfaceCreated = false;
        }
    }

    /**
     * Overrides View.setRotation without calling super, so the view itself is not rotated. The
     * angle is applied to each decoded frame, and both destination rects are recomputed. It is
     * kept as 0, 90, 180 or 270, the angles the rects are laid out for: -90 is kept as 270.
     */
    @Override
    public void setRotation(float degree) {
        // The cast truncates before the range is wrapped, so 450 becomes 90. 89.9 becomes 89,
        // which matches no special case and is laid out as 0.
        mImageTransform.setRotate(((int) degree % 360 + 360) % 360);

        mViewDstRect = getViewDstRect(DEFAULT_IMAGE_WIDTH, DEFAULT_IMAGE_HEIGHT);
        mSaveDstRect = getSaveDstRect(DEFAULT_IMAGE_WIDTH, DEFAULT_IMAGE_HEIGHT);
    }

    /**
     * A negative scale mirrors the frame in getRotationImage, while the rects use its absolute
     * value, so -1 and 1 give the same rect. In best fit a scale of 2 doubles that side of the
     * rect.
     */
    public void setViewScale(float x, float y) {
        mImageTransform.setScaleX(x);
        mImageTransform.setScaleY(y);

        mViewDstRect = getViewDstRect(DEFAULT_IMAGE_WIDTH, DEFAULT_IMAGE_HEIGHT);
        mSaveDstRect = getSaveDstRect(DEFAULT_IMAGE_WIDTH, DEFAULT_IMAGE_HEIGHT);
    }

    //==============================================================================================
    // Event
    //==============================================================================================

    public void registerEventHandler(MjpegViewEvent eventHandler) {
        mViewEventHandler = eventHandler;
    }

    public void setIsOrientationPortrait(boolean isPortrait) {
        mIsOrientationPortrait = isPortrait;
    }

    //==============================================================================================
    // Playback
    //==============================================================================================

    public void setSource(MjpegInputStream source) {
        // Each call starts a further playback thread on the new stream.
        mJpegInputStream = source;
        startPlayback();
    }

    /**
     * Nothing happens without a stream. Otherwise a new playback thread is created, and it waits
     * for the surface before drawing.
     */
    public void startPlayback() {
        if (mJpegInputStream != null) {
            mIsPlay = true;
            mViewThread = new MjpegViewThread(getHolder());
            mViewThread.start();
        }
    }

    /**
     * Only the flag is cleared. The thread finishes its current pass, closes the stream and clears
     * mViewThread itself.
     */
    public void stopPlayback() {
        if (mIsPlay) {
            mIsPlay = false;
        }
    }

    /**
     * 프리뷰 크기 설정
     *
     * @param mode 프리뷰 크키 설정
     */
    public void setDisplayMode(int mode) {
        // The rects are not recomputed here; they follow the new mode on the next surfaceChanged,
        // setRotation or setViewScale. getBitmap and getSaveImageSize read the mode at once.
        mDisplayMode = mode;
    }

    /**
     * Returns the current frame at the size the view gives it. The size is the display height in
     * best fit, the whole surface in full screen, or the frame's own size otherwise, and the
     * copied frame is drawn centred at mSaveDstRect's size. In landscape at 0 degrees, a 640x480
     * frame on a 1920x1080 display gives ratio 1080 / 480 = 2.25 and a 1440x1080 bitmap.
     */
    public Bitmap getBitmap() {
        Bitmap bmp = mViewThread.getBitmap();
        float width = 0;
        float height = 0;
        int rotate = mImageTransform.getRotate();

        if (mDisplayMode == SIZE_BEST_FIT) {
            // In portrait at 0 or 180 degrees the output width and height are swapped, because the
            // frame is turned 90 degrees below before it is drawn.
            if (mIsOrientationPortrait) {       // 포트레이트
                if (rotate == 180) {
                    float ratio = (float) mDisplayHeight / (float) bmp.getHeight();
                    width = bmp.getHeight() * ratio;
                    height = bmp.getWidth() * ratio;
                } else if (rotate == 0) {
                    float ratio = (float) mDisplayHeight / (float) bmp.getHeight();
                    width = bmp.getHeight() * ratio;
                    height = bmp.getWidth() * ratio;
                } else {
                    float ratio = (float) mDisplayHeight / (float) bmp.getWidth();
                    width = bmp.getWidth() * ratio;
                    height = bmp.getHeight() * ratio;
                }
            } else {                            // 랜드스케이프
                // At 90 or 270 degrees the frame here is already turned, so a 640x480 stream
                // arrives as 480x640. Ratio 1080 / 480 = 2.25 then gives width 640 x 2.25 = 1440
                // and height 1080.
                if (rotate == 270) {
                    float ratio = (float) mDisplayHeight / (float) bmp.getWidth();
                    width = bmp.getHeight() * ratio;
                    height = bmp.getWidth() * ratio;
                } else if (rotate == 90) {
                    float ratio = (float) mDisplayHeight / (float) bmp.getWidth();
                    width = bmp.getHeight() * ratio;
                    height = bmp.getWidth() * ratio;
                } else {
                    float ratio = (float) mDisplayHeight / (float) bmp.getHeight();
                    width = bmp.getWidth() * ratio;
                    height = bmp.getHeight() * ratio;
                }
            }
        } else if (mDisplayMode == SIZE_FULLSCREEN) {
            width = mDisplayWidth;
            height = mDisplayHeight;
        } else {
            width = bmp.getWidth();
            height = bmp.getHeight();
        }

        Bitmap newBitmap = null;
        Canvas canvas = null;

        // In portrait the copy is turned 90 degrees into newBitmap. bmp is then reused for the
        // output bitmap, which is what is returned.
        if (mIsOrientationPortrait) {
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            newBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
            // This frees only the copy made by MjpegViewThread.getBitmap; the frame on screen is a
            // separate bitmap.
            bmp.recycle();
            bmp = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bmp);
            RectF dstRect = new RectF();
            // The rect is centred in the output using only mSaveDstRect's size. A 1440x1080 rect
            // in a 1440x1080 bitmap starts at 0,0, and a smaller one leaves transparent margins.
            dstRect.left = width / 2 - mSaveDstRect.width() / 2;
            dstRect.top = height / 2 - mSaveDstRect.height() / 2;
            dstRect.right = dstRect.left + mSaveDstRect.width();
            dstRect.bottom = dstRect.top + mSaveDstRect.height();
            canvas.drawBitmap(newBitmap, null, dstRect, null);
            newBitmap.recycle();
        } else {
            newBitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(newBitmap);
            RectF dstRect = new RectF();
            dstRect.left = width / 2 - mSaveDstRect.width() / 2;
            dstRect.top = height / 2 - mSaveDstRect.height() / 2;
            dstRect.right = dstRect.left + mSaveDstRect.width();
            dstRect.bottom = dstRect.top + mSaveDstRect.height();
            canvas.drawBitmap(bmp, null, dstRect, null);
            // The copy is recycled once drawn, and the new bitmap is returned in its place.
            bmp.recycle();
            bmp = newBitmap;
        }

        return bmp;
    }

    /**
     * Computes the same output size as getBitmap from the current frame's size alone, without
     * copying pixels; the two must be changed together.
     */
    public float[] getSaveImageSize() {
        int[] size = mViewThread.getBitmapSize();
        float[] result = new float[2];
        int rotate = mImageTransform.getRotate();

        if (mDisplayMode == SIZE_BEST_FIT) {
            if (mIsOrientationPortrait) {       // 포트레이트
                if (rotate == 180) {
                    float ratio = (float) mDisplayHeight / (float) size[1];
                    result[0] = size[1] * ratio;
                    result[1] = size[0] * ratio;
                } else if (rotate == 0) {
                    float ratio = (float) mDisplayHeight / (float) size[1];
                    result[0] = size[1] * ratio;
                    result[1] = size[0] * ratio;
                } else {
                    float ratio = (float) mDisplayHeight / (float) size[0];
                    result[0] = size[0] * ratio;
                    result[1] = size[1] * ratio;
                }
            } else {                            // 랜드스케이프
                if (rotate == 270) {
                    float ratio = (float) mDisplayHeight / (float) size[0];
                    result[0] = size[1] * ratio;
                    result[1] = size[0] * ratio;
                } else if (rotate == 90) {
                    float ratio = (float) mDisplayHeight / (float) size[0];
                    result[0] = size[1] * ratio;
                    result[1] = size[0] * ratio;
                } else {
                    float ratio = (float) mDisplayHeight / (float) size[1];
                    result[0] = size[0] * ratio;
                    result[1] = size[1] * ratio;
                }
            }
        } else if (mDisplayMode == SIZE_FULLSCREEN) {
            result[0] = mDisplayWidth;
            result[1] = mDisplayHeight;
        } else {
            result[0] = size[0];
            result[1] = size[1];
        }

        return result;
    }

    //==============================================================================================
    // Record
    //==============================================================================================

    public void startRecord() {
        try {
            mIsRecord = true;
            // The start time marks the beginning of the first block, which is handed off after the
            // first frame that comes 1000 ms or more later.
            mRecordStartTime = System.currentTimeMillis();

            // The constructor prepares and starts the muxer on the calling thread, so a failure
            // there is caught below and the flag is cleared again.
            mRecordThread = new RecordingThread();
            mRecordThread.start();
        } catch (Exception e) {
            e.printStackTrace();
            mIsRecord = false;
        }
    }

    /**
     * Only the flag is cleared and the reference dropped. The recording thread drains the queued
     * frames, stops the muxer and calls onFinishRecord on its own.
     */
    public void stopRecord() {
        if (mIsRecord) {
            mIsRecord = false;
            mRecordThread = null;
        }
    }

    public boolean isRecording() {
        return mIsRecord;
    }

    //==============================================================================================
    // Private
    //==============================================================================================
    private RectF getViewDstRect(int width, int height) {
        RectF dstRect = null;

        if (mDisplayMode == SIZE_BEST_FIT) {
            int rotate = mImageTransform.getRotate();
            float ratio = (float) mDisplayHeight / (float) height;
            float displayWidth = width * ratio * Math.abs(mImageTransform.getScaleX());
            float displayHeight = height * ratio * Math.abs(mImageTransform.getScaleY());

            if (mIsOrientationPortrait) {
                if (rotate == 180) {
                    float dstRectLeft = mDisplayWidth / 2f - displayWidth / 2;
                    float dstRectTop = mDisplayHeight / 2f - displayHeight / 2;
                    dstRect = new RectF(dstRectLeft, dstRectTop, dstRectLeft + displayWidth, dstRectTop + displayHeight);
                } else if (rotate == 0) {
                    float dstRectLeft = mDisplayWidth / 2f - displayWidth / 2;
                    float dstRectTop = mDisplayHeight / 2f - displayHeight / 2;
                    dstRect = new RectF(dstRectLeft, dstRectTop, dstRectLeft + displayWidth, dstRectTop + displayHeight);
                } else {
                    // For 90/270 the turned frame keeps its aspect: a 1440x1080 scaled frame gives
                    // an 810x1080 rect at left 555 on a 1920x1080 display.
                    ratio = displayHeight / displayWidth;
                    float dstRectWidth = displayHeight * ratio;
                    float dstRectHeight = displayWidth * ratio;
                    float dstRectLeft = mDisplayWidth / 2f - dstRectWidth / 2;
                    float dstRectTop = mDisplayHeight / 2f - dstRectHeight / 2;
                    dstRect = new RectF(dstRectLeft, dstRectTop, dstRectLeft + dstRectWidth, dstRectTop + dstRectHeight);
                }
            } else {
                if (rotate == 270) {
                    ratio = displayHeight / displayWidth;
                    float dstRectWidth = displayHeight * ratio;
                    float dstRectHeight = displayWidth * ratio;
                    float dstRectLeft = mDisplayWidth / 2f - dstRectWidth / 2;
                    float dstRectTop = mDisplayHeight / 2f - dstRectHeight / 2;
                    dstRect = new RectF(dstRectLeft, dstRectTop, dstRectLeft + dstRectWidth, dstRectTop + dstRectHeight);
                } else if (rotate == 90) {
                    ratio = displayHeight / displayWidth;
                    float dstRectWidth = displayHeight * ratio;
                    float dstRectHeight = displayWidth * ratio;
                    float dstRectLeft = mDisplayWidth / 2f - dstRectWidth / 2;
                    float dstRectTop = mDisplayHeight / 2f - dstRectHeight / 2;
                    dstRect = new RectF(dstRectLeft, dstRectTop, dstRectLeft + dstRectWidth, dstRectTop + dstRectHeight);
                } else {
                    float dstRectLeft = mDisplayWidth / 2f - displayWidth / 2;
                    float dstRectTop = mDisplayHeight / 2f - displayHeight / 2;
                    dstRect = new RectF(dstRectLeft, dstRectTop, dstRectLeft + displayWidth, dstRectTop + displayHeight);
                }
            }
        } else if (mDisplayMode == SIZE_FULLSCREEN) {
            // Full screen stretches the frame over the whole surface, whatever its aspect.
            dstRect = new RectF(0, 0, mDisplayWidth, mDisplayHeight);
        } else {
            // Any other mode centres the frame at its own size, so a surface smaller than 640x480
            // cuts off its edges.
            float dstRectLeft = mDisplayWidth / 2f - width / 2f;
            float dstRectTop = mDisplayHeight / 2f - height / 2f;
            dstRect = new RectF(dstRectLeft, dstRectTop, dstRectLeft + width, dstRectTop + height);
        }

        return dstRect;
    }

    /**
     * Computes the size the frame takes in an image saved by getBitmap. It follows getViewDstRect
     * except in portrait, and getBitmap uses only its width and height.
     */
    private RectF getSaveDstRect(int width, int height) {
        RectF dstRect = null;

        // BEST_FIT
        if (mDisplayMode == SIZE_BEST_FIT) {
            int rotate = mImageTransform.getRotate();
            float ratio = (float) mDisplayHeight / (float) height;
            float displayWidth = width * ratio * Math.abs(mImageTransform.getScaleX());
            float displayHeight = height * ratio * Math.abs(mImageTransform.getScaleY());

            if (mIsOrientationPortrait) {
                if (rotate == 180) {
                    // Portrait at 0 or 180 degrees lays the rect out with display width and height
                    // swapped, giving a rect displayHeight wide and displayWidth high.
                    float dstRectLeft = mDisplayHeight / 2f - displayHeight / 2;
                    float dstRectTop = mDisplayWidth / 2f - displayWidth / 2;
                    dstRect = new RectF(dstRectLeft, dstRectTop, dstRectLeft + displayHeight, dstRectTop + displayWidth);
                } else if (rotate == 0) {
                    float dstRectLeft = mDisplayHeight / 2f - displayHeight / 2;
                    float dstRectTop = mDisplayWidth / 2f - displayWidth / 2;
                    dstRect = new RectF(dstRectLeft, dstRectTop, dstRectLeft + displayHeight, dstRectTop + displayWidth);
                } else {
                    // On a 1080x1920 display a 640x480 frame scales by 1920 / 480 = 4 to
                    // 2560x1920, and ratio becomes 1920 / 2560 = 0.75. The rect is then 2560 x
                    // 0.75 = 1920 wide and 1920 x 0.75 = 1440 high.
                    ratio = displayHeight / displayWidth;
                    float dstRectWidth = displayHeight * ratio;
                    float dstRectLeft = mDisplayWidth / 2f - dstRectWidth / 2;
                    float dstRectTop = mDisplayHeight / 2f - dstRectWidth / 2;
                    dstRect = new RectF(dstRectLeft, dstRectTop, dstRectLeft + displayWidth * ratio, dstRectTop + dstRectWidth);
                }
            } else {
                if (rotate == 270) {
                    ratio = displayHeight / displayWidth;
                    float dstRectWidth = displayHeight * ratio;
                    float dstRectHeight = displayWidth * ratio;
                    float dstRectLeft = mDisplayWidth / 2f - dstRectWidth / 2;
                    float dstRectTop = mDisplayHeight / 2f - dstRectHeight / 2;
                    dstRect = new RectF(dstRectLeft, dstRectTop, dstRectLeft + dstRectWidth, dstRectTop + dstRectHeight);
                } else if (rotate == 90) {
                    ratio = displayHeight / displayWidth;
                    float dstRectWidth = displayHeight * ratio;
                    float dstRectHeight = displayWidth * ratio;
                    float dstRectLeft = mDisplayWidth / 2f - dstRectWidth / 2;
                    float dstRectTop = mDisplayHeight / 2f - dstRectHeight / 2;
                    dstRect = new RectF(dstRectLeft, dstRectTop, dstRectLeft + dstRectWidth, dstRectTop + dstRectHeight);
                } else {
                    float dstRectLeft = mDisplayWidth / 2f - displayWidth / 2;
                    float dstRectTop = mDisplayHeight / 2f - displayHeight / 2;
                    dstRect = new RectF(dstRectLeft, dstRectTop, dstRectLeft + displayWidth, dstRectTop + displayHeight);
                }
            }
        } else if (mDisplayMode == SIZE_FULLSCREEN) {
            dstRect = new RectF(0, 0, mDisplayWidth, mDisplayHeight);
        } else {
            float dstRectLeft = mDisplayWidth / 2f - width / 2f;
            float dstRectTop = mDisplayHeight / 2f - height / 2f;
            dstRect = new RectF(dstRectLeft, dstRectTop, dstRectLeft + width, dstRectTop + height);
        }

        return dstRect;
    }

    //==============================================================================================
    // Thread
    //==============================================================================================
    private class MjpegViewThread extends Thread {

        private final String TAG = MjpegViewThread.class.getSimpleName();

        private SurfaceHolder mSurfaceHolder = null;
        /**
         * The latest transformed frame, replaced on every pass. getBitmap, getBitmapSize and
         * encodeYUV420SP lock the bitmap object that is current when they read it.
         */
        private Bitmap mRotateBitmap = null;

        public MjpegViewThread(SurfaceHolder surfaceHolder) {
            mSurfaceHolder = surfaceHolder;
        }

        @Override
        public void run() {
            // The thread blocks here until the surface exists, so no canvas is locked before it;
            // a surface created before this thread started is not waited for.
            synchronized (mWaitObject) {
                try {
                    while (!mIsSurfaceCreated) mWaitObject.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            while (mIsPlay) {
                // When no canvas is available the pass is skipped and retried at once, without
                // reading a frame.
                Canvas canvas = mSurfaceHolder.lockCanvas();
                if (canvas == null)
                    continue;

                try {
                    synchronized (mSurfaceHolder) {
                        Bitmap frameBitmap = mJpegInputStream.readMjpegFrame();
                        mRotateBitmap = getRotationImage(frameBitmap);

                        // 레코드 버퍼 추가
                        if (mIsRecord) {
                            // The frame is converted before the queue lock is taken, so the
                            // recording thread's polling is not held up by the conversion.
                            ByteBuffer frame = encodeYUV420SP();

                            long time = System.currentTimeMillis();
                            // Frames collect in mRecordFrameBlock and are handed to the recording
                            // thread as one block each time 1000 ms have passed since the last
                            // hand-off. A fresh list is started so the queued block is not written
                            // to again by this thread. Once the recording stops, the recording
                            // thread queues the last, shorter block itself.
                            synchronized (mRecordFrameData) {
                                // The flag is checked again under the lock. The recording thread
                                // takes the same lock for its final hand-off after the flag is
                                // cleared, so no frame is added to a block it has already queued.
                                if (mIsRecord) {
                                    mRecordFrameBlock.add(frame);
                                    if (time - mRecordStartTime >= 1000) {
                                        mRecordStartTime = time;
                                        mRecordFrameData.offer(mRecordFrameBlock);
                                        mRecordFrameBlock = new ArrayList<>();
                                    }
                                }
                            }
                        }

                        // 그리기
                        canvas.drawColor(Color.BLACK);
                        // The canvas is first cleared to black, which hides the previous frame
                        // outside mViewDstRect, since that rect need not cover the whole surface.
                        canvas.drawBitmap(mRotateBitmap, null, mViewDstRect, null);
                    }
                } catch (IOException e) {
                    // A read error is reported and the loop goes on to the next pass. Unlike
                    // surfaceCreated, this call has no null check, so a handler must be registered
                    // before playback.
                    mViewEventHandler.updateImageError(e);
                } finally {
                    if (canvas != null) {
                        // The canvas is posted even after an error, since each successful
                        // lockCanvas needs a matching unlockCanvasAndPost.
                        mSurfaceHolder.unlockCanvasAndPost(canvas);
                    }
                }
            }

            try {
                // The stream is closed and mViewThread cleared. If close throws, mViewThread keeps
                // pointing at this finished thread.
                mJpegInputStream.close();
                mViewThread = null;
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }

        /**
         * Rotates first and then scales, with the scale axes swapped in portrait; a negative scale
         * mirrors the frame. The result takes the rotated bounds, so a 640x480 frame turned 90
         * degrees becomes 480x640.
         */
        private Bitmap getRotationImage(Bitmap bitmap) {
            Matrix matrix = new Matrix();
            matrix.postRotate(mImageTransform.getRotate());
            if (mIsOrientationPortrait) {
                matrix.postScale(mImageTransform.getScaleY(), mImageTransform.getScaleX());
            } else {
                matrix.postScale(mImageTransform.getScaleX(), mImageTransform.getScaleY());
            }

            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        }

        /**
         * ARGB를 YUV420SP 형식으로 변환한다.
         */
        private ByteBuffer encodeYUV420SP() {
            // The output size follows the rotated frame, so recording at 90 degrees yields 480x640
            // frames from a 640x480 stream.
            final int width = mRotateBitmap.getWidth();
            final int height = mRotateBitmap.getHeight();
            final int frameSize = width * height;
            final int[] argb = new int[frameSize];

            synchronized (mRotateBitmap) {
                mRotateBitmap.getPixels(argb, 0, width, 0, 0, width, height);
            }

            // A full-size Y plane plus half as many chroma bytes: 640x480 gives 307200 + 153600 =
            // 460800 bytes.
            final byte[] yuv420sp = new byte[frameSize * 3 / 2];
            int yIndex = 0;
            int uvIndex = frameSize;
            int index = 0;

            int r, g, b, y, u, v;
            for (int j = 0; j < height; j++) {
                for (int i = 0; i < width; i++) {
                    // Alpha is dropped; only the red, green and blue bytes are used.
                    r = (argb[index] & 0xff0000) >> 16;
                    g = (argb[index] & 0xff00) >> 8;
                    b = (argb[index] & 0xff) >> 0;

                    // well known RGB to YUV algorithm
                    y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                    // White (255, 255, 255) gives y = ((220 x 255 + 128) >> 8) + 16 = 235, and u =
                    // v = 128 because each chroma coefficient set sums to zero. Black gives y =
                    // 16.
                    u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                    v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;

                    // A Y plane followed by interleaved U and V samples, taken from every other
                    //    pixel on every other scan line.
                    yuv420sp[yIndex++] = (byte) ((y < 0) ? 0 : ((y > 255) ? 255 : y));
                    // index counts pixels over the whole frame, so for an even width its parity
                    // matches the column. U is written before V in each pair.
                    if (j % 2 == 0 && index % 2 == 0) {
                        yuv420sp[uvIndex++] = (byte) ((u < 0) ? 0 : ((u > 255) ? 255 : u));
                        yuv420sp[uvIndex++] = (byte) ((v < 0) ? 0 : ((v > 255) ? 255 : v));
                    }
                    index++;
                }
            }

            return ByteBuffer.wrap(yuv420sp);
        }

        /**
         * Returns a mutable copy taken under the bitmap's lock, so the caller may recycle or draw
         * on it without touching the frame on screen.
         */
        public Bitmap getBitmap() {
            Bitmap bitmap = null;
            synchronized (mRotateBitmap) {
                bitmap = mRotateBitmap.copy(mRotateBitmap.getConfig(), true);
            }
            return bitmap;
        }

        public int[] getBitmapSize() {
            int[] size = new int[2];
            synchronized (mRotateBitmap) {
                size[0] = mRotateBitmap.getWidth();
                size[1] = mRotateBitmap.getHeight();
            }
            return size;
        }
    }

    //==============================================================================================
    // Thread
    //==============================================================================================

    public class RecordingThread extends Thread {

        private final String TAG = RecordingThread.class.getSimpleName();

        private MediaMuxerWrapper mMuxer = null;
        private MediaVideoBufferEncoder mVideoEncoder = null;
        private MediaEncoder.MediaEncoderListener mMediaEncoderListener = null;

        public RecordingThread() throws Exception {
            // Both listener callbacks are empty.
            mMediaEncoderListener = new MediaEncoder.MediaEncoderListener() {
                @Override
                public void onPrepared(MediaEncoder encoder) {

                }

                @Override
                public void onStopped(MediaEncoder encoder) {

                }
            };

            mMuxer = new MediaMuxerWrapper(".mp4");
            // The encoder is set for the size of the frames it is given: the turned and scaled
            // frame now shown, or 640x480 before the first one.
            MjpegViewThread viewThread = mViewThread;
            int[] size = viewThread != null && viewThread.mRotateBitmap != null ? viewThread.getBitmapSize() : new int[] {DEFAULT_IMAGE_WIDTH, DEFAULT_IMAGE_HEIGHT};
            mVideoEncoder = new MediaVideoBufferEncoder(mMuxer, size[0], size[1], mMediaEncoderListener);
            mMuxer.prepare();
            mMuxer.startRecording();
        }

        @Override
        public void run() {
            super.run();

            // poll does not block, so the loop sleeps 20 ms between checks.
            while (mIsRecord) {
                ArrayList<ByteBuffer> frameBlock = mRecordFrameData.poll();

                if (frameBlock != null) {
                    // A block with fewer than 15 frames has each frame doubled. Inserting at i and
                    // stepping by 2 skips the new copy, while the loop bound grows with the list,
                    // so a,b,c,d,e becomes a,a,b,b,c,c,d,d,e,e.
                    if (frameBlock.size() < 15) {
                        for (int i = 0; i < frameBlock.size(); i += 2) {
                            frameBlock.add(i, frameBlock.get(i));
                        }
                    }

                    // At most 15 frames of a block are encoded and the rest are dropped. A block
                    // of 10 grows to 20 and only its first 15 are used, while a block of 5 gives
                    // 10.
                    for (int i = 0; i < 15 && i < frameBlock.size(); i++) {
                        ByteBuffer buffer = frameBlock.get(i);
                        mVideoEncoder.frameAvailableSoon();
                        mVideoEncoder.encode(buffer);
                    }

                    // The playback thread started a new list when it queued this one, so nothing
                    // else writes to the block emptied here.
                    frameBlock.clear();
                }

                try {
                    RecordingThread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Once mIsRecord is cleared, the frames since the last block are queued as the last
            // one, and the blocks still queued are drained with the same doubling and 15-frame
            // cap. Only then is the muxer stopped and onFinishRecord called.
            synchronized (mRecordFrameData) {
                // The lock keeps the playback thread from adding a frame to this block after it is
                // queued; the fresh list takes its place.
                mRecordFrameData.offer(mRecordFrameBlock);
                mRecordFrameBlock = new ArrayList<>();
            }
            while (!mRecordFrameData.isEmpty()) {
                ArrayList<ByteBuffer> frameBlock = mRecordFrameData.poll();
                if (frameBlock != null) {
                    if (frameBlock.size() < 15) {
                        for (int i = 0; i < frameBlock.size(); i += 2) {
                            frameBlock.add(i, frameBlock.get(i));
                        }
                    }

                    for (int i = 0; i < 15 && i < frameBlock.size(); i++) {
                        ByteBuffer buffer = frameBlock.get(i);
                        mVideoEncoder.frameAvailableSoon();
                        mVideoEncoder.encode(buffer);
                    }

                    frameBlock.clear();
                }
            }

            // The muxer is stopped only after every queued block has been encoded, and the handler
            // is told after that.
            mVideoEncoder = null;
            if (mMuxer != null) {
                mMuxer.stopRecording();
                mMuxer = null;
            }
            if (mViewEventHandler != null) {
                mViewEventHandler.onFinishRecord();
            }
        }
    }
}
