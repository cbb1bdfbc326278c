package com.dalnevel.refitcam.custom;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Reads consecutive frames from an MJPEG stream. Each frame is a text header followed by JPEG
 * bytes starting at the SOI marker.
 */
public class MjpegInputStream extends DataInputStream  {
    private static final String TAG = MjpegInputStream.class.getSimpleName();

    private final byte[] SOI_MARKER = { (byte) 0xFF, (byte) 0xD8 }; // JPEG 시작점
    private final byte[] EOF_MARKER = { (byte) 0xFF, (byte) 0xD9 }; // JPEG 끝점
    private final String CONTENT_LENGTH = "Content-Length"; // Content-Length 에 정의된 바이트 개수를 읽어온다.

    private final static int HEADER_MAX_LENGTH = 100;
    /**
     * Limits both the marker search and the mark/reset window. The header and start marker must
     * arrive within this many bytes.
     */
    private final static int FRAME_MAX_LENGTH = 40000 + HEADER_MAX_LENGTH;

    private int mContentLength = -1;

    public MjpegInputStream(InputStream inputStream) {
        // The buffer matches the mark limit so reset() stays valid after a full search.
        super(new BufferedInputStream(inputStream, FRAME_MAX_LENGTH));
    }

    // MJPEG 스트림을 읽기 위한 Http Get 메소드를 호출
    public static MjpegInputStream read(String url)
    {
        try {
            // Http Get 메소드로 호출
            // Http 파라미터를 설정한다.
            HttpParams httpParams = new BasicHttpParams();
            // Two-second connect and read timeouts.
            HttpConnectionParams.setConnectionTimeout(httpParams, 2000); // Timeout Limit.
            HttpConnectionParams.setSoTimeout(httpParams, 2000);

            HttpResponse response = new DefaultHttpClient(httpParams).execute(new HttpGet(url)); // Set our HttpParams to a HTTPClient Class

            // 리턴된 Stream 처리를 위한 BufferedInputStream 으로 변환한 MjpegInputStream 을 생성
            return new MjpegInputStream(response.getEntity().getContent());
        } catch (ClientProtocolException e) {
            Log.e(TAG, "ClientProtocolException : " + e.toString());
        } catch (IOException e) {
            Log.e(TAG, "IOException : " + e.toString());
        }
        // Returns null on any connection failure; callers must check.
        return null;
    }

    public Bitmap readMjpegFrame() throws IOException
    {
        // First pass finds the SOI offset, then rewinds so the header can be read from the same
        // point.
        mark(FRAME_MAX_LENGTH);
        int startOfSequence = getStartOfSequence(this, SOI_MARKER);
        reset();
        if (startOfSequence < 0) {
            throw new IOException("JPEG start marker not found");
        }

        byte[] header = new byte[startOfSequence];
        readFully(header); // header byte 만큼 읽어, buffer 에 넣는다. (완전하 byte 만큼 읽어 줄때까지 호출함)
        try {
            // Properties accepts ':' as a separator, so a "Content-Length: 1234" line parses. A
            // missing header makes parseInt(null) throw NumberFormatException.
            mContentLength = parseContentLength(header);
        } catch (NumberFormatException nfe) {
            // Fallback scans from the SOI to the EOI; the count includes both markers, which is
            // the whole JPEG length.
            mContentLength = getEndOfSequence(this, EOF_MARKER);
        }
        // Rewinds to the mark so both paths resume at the same point; the skip then lands on the
        // SOI.
        reset();

        skipBytes(startOfSequence);
        byte[] frameData = readFrameBytes(mContentLength); // header 를 skip 후 데이터 영역의 나머지를 전부 읽는다. (mContentLength byte 만큼을 전부 읽어 온다.)

        // BitmapFactory returns null for bytes it cannot decode.
        return BitmapFactory.decodeStream(new ByteArrayInputStream(frameData)); // bitmap 데이터 생성함
    }

    /**
     * Same as readMjpegFrame but returns the raw JPEG bytes.
     */
    public byte[] readMjpegFrameData() throws IOException
    {
        mark(FRAME_MAX_LENGTH);
        int startOfSequence = getStartOfSequence(this, SOI_MARKER);
        reset();
        if (startOfSequence < 0) {
            throw new IOException("JPEG start marker not found");
        }

        byte[] header = new byte[startOfSequence];
        readFully(header); // header byte 만큼 읽어, buffer 에 넣는다. (완전하 byte 만큼 읽어 줄때까지 호출함)
        try {
            mContentLength = parseContentLength(header);
        } catch (NumberFormatException nfe) {
            mContentLength = getEndOfSequence(this, EOF_MARKER);
        }
        reset();

        skipBytes(startOfSequence);
        byte[] frameData = readFrameBytes(mContentLength); // header 를 skip 후 데이터 영역의 나머지를 전부 읽는다. (mContentLength byte 만큼을 전부 읽어 온다.)

        return frameData;
    }

    private byte[] readFrameBytes(int length) throws IOException {
        if (length < 0) {
            throw new IOException("Invalid frame length : " + length);
        }
        // Reads in chunks of at most FRAME_MAX_LENGTH; a length of 0 returns an empty array.
        int chunkSize = Math.min(length, FRAME_MAX_LENGTH);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] buffer = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0) {
            int n = read(buffer, 0, Math.min(buffer.length, remaining));
            // Stream ended before the declared length was read.
            if (n < 0) {
                throw new EOFException();
            }
            out.write(buffer, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * 시퀀스의 끝을 구한다.
     * @param inputStream InputStream
     * @param sequence 시퀀스
     * @return 시퀀스 끝까지 읽은 바이트 수, 찾지 못하면 -1
     * @throws IOException
     */
    private int getEndOfSequence(DataInputStream inputStream, byte[] sequence) throws IOException {
        int seqIndex = 0;
        byte c;
        // Scans at most FRAME_MAX_LENGTH bytes and returns the count up to and including the
        // sequence. readUnsignedByte throws EOFException at end of stream.
        for(int i=0; i < FRAME_MAX_LENGTH; i++) {
            // Cast back to a signed byte so it compares equal to marker bytes such as (byte) 0xFF.
            c = (byte) inputStream.readUnsignedByte();
            if(c == sequence[seqIndex]) {
                seqIndex++;
                if(seqIndex == sequence.length) return i + 1;
            } else seqIndex = (c == sequence[0]) ? 1 : 0; // the mismatch may start it again: FF FF D9
        }
        return -1;
    }

    /**
     * Header 의 Content-Length 값을 구한다.
     * @param headerBytes Header byte array
     * @return Content-Length 값
     * @throws IOException, NumberFormatException
     */
    private int parseContentLength(byte[] headerBytes) throws IOException, NumberFormatException {
        ByteArrayInputStream headerIn = new ByteArrayInputStream(headerBytes);
        Properties props = new Properties();
        props.load(headerIn);
        return Integer.parseInt(props.getProperty(CONTENT_LENGTH));
    }

    private int getStartOfSequence(DataInputStream inputStream, byte[] sequence) throws IOException
    {
        int end = getEndOfSequence(inputStream, sequence);
        // Converts the end count to the marker's start offset, e.g. an end at 102 gives 100.
        return (end < 0) ? (-1) : (end - sequence.length);
    }
}
