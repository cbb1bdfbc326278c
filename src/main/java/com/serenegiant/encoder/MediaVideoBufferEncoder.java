/*
 * Feeds raw YUV420 semi-planar frames of a fixed size to an H.264 encoder through MediaEncoder's
 * input path. prepare sets up and starts the codec, then reports to the listener. Each encode call
 * stamps its frame with the next tick of a counter running at 15 ticks a second.
 */
package com.serenegiant.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes YUV420SP frames (a Y plane, then interleaved U and V) into H.264 at 15 frames a
 * second; the frames are timed by their count, one fifteenth of a second apart.
 */
public class MediaVideoBufferEncoder extends MediaEncoder {
    private final String TAG = MediaVideoBufferEncoder.class.getSimpleName();

    private static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 15;
    /**
     * One key frame each second.
     */
    private static final int I_FRAME_INTERVAL = 1;
    private static final float BPP = 0.25f;

    private final int mWidth;
    private final int mHeight;
    private long mFrameCount = 0;

    public MediaVideoBufferEncoder(MediaMuxerWrapper muxer, int width, int height, MediaEncoderListener listener) {
        super(muxer, listener);
        mWidth = width;
        mHeight = height;
    }

    @Override
    void prepare() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // Bits per second come from 0.25 bits per pixel per frame: 640x480 gives 0.25 × 15 ×
        // 307200 = 1152000.
        format.setInteger(MediaFormat.KEY_BIT_RATE, (int) (BPP * FRAME_RATE * mWidth * mHeight));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);

        mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mMediaCodec.start();
        if (mListener != null) mListener.onPrepared(this);
    }

    public void encode(ByteBuffer buffer) {
        // The whole buffer capacity is offered as the frame length.
        encode(buffer, buffer.capacity(), presentationTimeUs());
    }

    @Override
    protected synchronized long presentationTimeUs() {
        // Frame n gets n × 1000000 / 15 µs, so frame 0 is at 0 and frame 3 at 200000. The
        // end-of-stream marker from stopRecording takes the next tick as well.
        return mFrameCount++ * 1000000L / FRAME_RATE;
    }
}
