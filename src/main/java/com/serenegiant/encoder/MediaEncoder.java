/*
 * Drives one MediaCodec encoder and copies its output into one track of the shared
 * MediaMuxerWrapper. The constructor registers the encoder with the muxer. A subclass's prepare
 * creates and starts mMediaCodec, and startRecording opens the gate that encode and
 * frameAvailableSoon check. Input goes in through encode, while output is pulled out only by
 * drain: briefly on each frameAvailableSoon, or until end of stream in stopRecording, which then
 * releases the codec and the muxer track. The first output format adds the track, and queueing,
 * draining and stopping run synchronized on the encoder.
 */
package com.serenegiant.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One MediaCodec encoder feeding one track of a MediaMuxerWrapper. Input is queued by encode and
 * the output is drained into the muxer on each frameAvailableSoon and at the end of the stream.
 */
public abstract class MediaEncoder {
    private final String TAG = MediaEncoder.class.getSimpleName();

    /**
     * Each dequeue of an input or output buffer waits at most 10 ms, since the value is in
     * microseconds.
     */
    private static final long TIMEOUT_USEC = 10000;

    public interface MediaEncoderListener {
        void onPrepared(MediaEncoder encoder);

        void onStopped(MediaEncoder encoder);
    }

    protected final MediaMuxerWrapper mMuxer;
    protected final MediaEncoderListener mListener;
    protected MediaCodec mMediaCodec = null;

    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private boolean mIsCapturing = false;
    private boolean mMuxerStarted = false;
    /**
     * Stays -1 until addTrack gets an index from the muxer.
     */
    private int mTrackIndex = -1;

    public MediaEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        mMuxer = muxer;
        mListener = listener;
        // Registering here puts the encoder into the muxer's list before any track is added, so
        // the muxer's start waits for this encoder too.
        muxer.addEncoder(this);
    }

    /**
     * Creates, configures and starts mMediaCodec.
     */
    abstract void prepare() throws IOException;

    synchronized void startRecording() {
        mIsCapturing = true;
    }

    /**
     * Ends the stream, drains what is left into the muxer and releases the codec.
     */
    synchronized void stopRecording() {
        // A repeat call, or a call before startRecording, returns here and leaves the codec alone.
        if (!mIsCapturing) return;
        mIsCapturing = false;
        // An empty input carrying the end-of-stream flag, so drain(true) has an end to wait for.
        queueInput(null, 0, presentationTimeUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        drain(true);
        mMediaCodec.stop();
        mMediaCodec.release();
        mMediaCodec = null;
        // Only an encoder that added a track lowers the muxer's started count.
        if (mMuxerStarted) mMuxer.stop();
        mMuxerStarted = false;
        if (mListener != null) mListener.onStopped(this);
    }

    /**
     * Tells the encoder a frame follows: what it has encoded so far goes to the muxer.
     */
    public synchronized void frameAvailableSoon() {
        if (mIsCapturing) drain(false);
    }

    protected synchronized void encode(ByteBuffer buffer, int length, long presentationTimeUs) {
        if (mIsCapturing) queueInput(buffer, length, presentationTimeUs, 0);
    }

    protected abstract long presentationTimeUs();

    private void queueInput(ByteBuffer buffer, int length, long presentationTimeUs, int flags) {
        int index = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
        // With no input buffer free within the timeout, the data is not queued.
        if (index < 0) return;
        ByteBuffer input = mMediaCodec.getInputBuffer(index);
        input.clear();
        if (buffer != null) {
            buffer.rewind();
            // Clamped to the codec buffer's free space: a 460800-byte frame going into 400000 free
            // bytes copies 400000.
            length = Math.min(length, input.remaining());
            buffer.limit(length);
            input.put(buffer);
            // Resets position and limit so the caller's buffer is whole again for the next frame.
            buffer.clear();
        }
        mMediaCodec.queueInputBuffer(index, 0, buffer != null ? length : 0, presentationTimeUs, flags);
    }

    private void drain(boolean untilEndOfStream) {
        while (true) {
            int index = mMediaCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // A non-final drain stops when the codec has nothing ready, while the final drain
                // keeps polling for the end-of-stream buffer.
                if (!untilEndOfStream) return;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                addTrack(mMediaCodec.getOutputFormat());
            } else if (index >= 0) {
                ByteBuffer output = mMediaCodec.getOutputBuffer(index);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec data travels in the track's format instead.
                    mBufferInfo.size = 0;
                }
                if (mBufferInfo.size > 0) {
                    // Covers output arriving before any format-changed notice.
                    if (!mMuxerStarted) addTrack(mMediaCodec.getOutputFormat());
                    output.position(mBufferInfo.offset);
                    output.limit(mBufferInfo.offset + mBufferInfo.size);
                    // The wrapper drops samples until every encoder has added its track.
                    mMuxer.writeSampleData(mTrackIndex, output, mBufferInfo);
                }
                mMediaCodec.releaseOutputBuffer(index, false);
                // Only the end-of-stream buffer ends an until-end drain.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
            }
        }
    }

    private void addTrack(MediaFormat format) {
        if (mMuxerStarted) return;
        mTrackIndex = mMuxer.addTrack(format);
        mMuxerStarted = true;
        mMuxer.start();
    }
}
