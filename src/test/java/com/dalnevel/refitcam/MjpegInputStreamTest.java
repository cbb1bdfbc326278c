/*
 * Checks how MjpegInputStream splits a multipart byte stream into frames. The helpers build each
 * part as a boundary line, headers and payload followed by CRLF, optionally with a Content-Length,
 * and join the parts into one in-memory stream for the reader. Frames are then pulled one at a
 * time, decoded to a Bitmap or as raw bytes. A stream of zero bytes must fail with a fixed
 * message.
 */
package com.dalnevel.refitcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;

import com.dalnevel.refitcam.custom.MjpegInputStream;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The gateway stream's frames: by Content-Length, by the JPEG end marker, or none without a start. */
public class MjpegInputStreamTest extends AppTestBase {
    /**
     * Small payloads compared byte for byte with what the reader returns, so any header or
     * trailing bytes leaking into a frame fail the test.
     */
    private static final byte[] FRAME_A = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, 0x00, 4, (byte) 0xFF, (byte) 0xD9};
    private static final byte[] FRAME_B = {(byte) 0xFF, (byte) 0xD8, 9, 8, (byte) 0xFF, (byte) 0xD9};

    @Test
    public void readsFramesByContentLength() throws IOException {
        byte[] jpeg = Files.readAllBytes(AppTestBase.jpeg(0xFF336699, 20).toPath());
        // Both parts carry a length; the first is a real JPEG so readMjpegFrame can decode it, and
        // the second read must start exactly at the next part.
        MjpegInputStream in = stream(part(jpeg, true), part(FRAME_B, true));
        Bitmap frame = in.readMjpegFrame();
        assertEquals(640, frame.getWidth());
        assertArrayEquals(FRAME_B, in.readMjpegFrameData());
    }

    @Test
    public void readsFramesUpToTheEndMarkerWithoutContentLength() throws IOException {
        // With no length header the reader has to find each frame's end itself; the trailing CRLF
        // and the next part's headers must not be part of the returned bytes.
        MjpegInputStream in = stream(part(FRAME_A, false), part(FRAME_B, false));
        assertArrayEquals(FRAME_A, in.readMjpegFrameData());
        assertArrayEquals(FRAME_B, in.readMjpegFrameData());
    }

    @Test
    public void failsOnAStreamWithoutAJpegStart() {
        // Longer than the marker search reaches.
        MjpegInputStream in = stream(new byte[50000]);
        IOException error = assertThrows(IOException.class, in::readMjpegFrameData);
        // The message is matched exactly, so rewording it in the reader breaks this test.
        assertEquals("JPEG start marker not found", error.getMessage());
    }

    private static byte[] part(byte[] jpeg, boolean withLength) {
        // Headers end with an empty line; for FRAME_B with a length this gives "Content-Length:
        // 6".
        String header = "--frame\r\nContent-Type: image/jpeg\r\n" + (withLength ? "Content-Length: " + jpeg.length + "\r\n" : "") + "\r\n";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(header.getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(jpeg);
        out.writeBytes("\r\n".getBytes(StandardCharsets.US_ASCII));
        return out.toByteArray();
    }

    /**
     * No closing boundary is written: the input simply ends after the last part's CRLF.
     */
    private static MjpegInputStream stream(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return new MjpegInputStream(new ByteArrayInputStream(out.toByteArray()));
    }
}
