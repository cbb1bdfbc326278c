package com.serenegiant.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Writes what its encoders produce into one MP4 file under DCIM/RefitCam/Video. The muxer starts
 * once every encoder has added its track and stops once every one of them has stopped.
 */
public class MediaMuxerWrapper {
    private final String TAG = MediaMuxerWrapper.class.getSimpleName();

    private static final String DIR_NAME = "RefitCam";

    private final MediaMuxer mMediaMuxer;
    private final List<MediaEncoder> mEncoders = new ArrayList<>();
    private int mStartedCount = 0;
    private boolean mIsStarted = false;

    public MediaMuxerWrapper(String ext) throws IOException {
        mMediaMuxer = new MediaMuxer(getCaptureFile("Video", ext).getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public void prepare() throws IOException {
        for (MediaEncoder encoder : mEncoders) encoder.prepare();
    }

    public void startRecording() {
        for (MediaEncoder encoder : mEncoders) encoder.startRecording();
    }

    public void stopRecording() {
        for (MediaEncoder encoder : mEncoders) encoder.stopRecording();
    }

    synchronized void addEncoder(MediaEncoder encoder) {
        mEncoders.add(encoder);
    }

    synchronized int addTrack(MediaFormat format) {
        return mMediaMuxer.addTrack(format);
    }

    /**
     * Starts the muxer when the last encoder is ready.
     */
    synchronized void start() {
        mStartedCount++;
        if (mStartedCount == mEncoders.size()) {
            mMediaMuxer.start();
            mIsStarted = true;
        }
    }

    synchronized void stop() {
        mStartedCount--;
        if (mIsStarted && mStartedCount <= 0) {
            mMediaMuxer.stop();
            mMediaMuxer.release();
            mIsStarted = false;
        }
    }

    synchronized void writeSampleData(int trackIndex, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (mIsStarted) mMediaMuxer.writeSampleData(trackIndex, data, info);
    }

    /**
     * A new file under DCIM/RefitCam/Image named by the time, to the millisecond, so the newest
     * sorts first when the names are sorted in descending order.
     */
    public static File getImageFile(String ext) {
        return getCaptureFile("Image", ext);
    }

    private static File getCaptureFile(String type, String ext) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), DIR_NAME + "/" + type);
        dir.mkdirs();
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return new File(dir, name + ext);
    }
}
