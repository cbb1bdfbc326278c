/*
 * Covers the Wi-Fi camera path: a local gateway serves frames of known colours, the main screen
 * connects to it, and tests check the screen, saved images, recordings and lifecycle. Several
 * tests reach private fields through reflection to read the view's thread and encoder, to feed
 * recording blocks directly and to force the pending-save count. Pixels are compared with the
 * gateway's colours, and each file is looked up among those saved since the test began.
 */
package com.dalnevel.refitcam;

import static com.dalnevel.refitcam.StartTest.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalnevel.refitcam.custom.MjpegInputStream;
import com.dalnevel.refitcam.custom.MjpegView;
import com.dalnevel.refitcam.host.RefitCamHost;
import com.dalnevel.refitcam.main.MainActivity;
import com.dalnevel.refitcam.main.SMDocument;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

/** The Wi-Fi gateway camera, through its stand-in on 127.0.0.1. */
public class WifiCameraTest extends AppTestBase {
    /**
     * One flat colour, so any pixel of the frame can be checked against it.
     */
    private static final int FRAME = Color.rgb(40, 160, 80);

    @Test
    public void connectShowsTheStreamAndTappingAgainDisconnects() throws Exception {
        startGateway(0, FRAME);
        startMain();
        connectWifi();
        host.waitMs(500);

        Bitmap screen = host.screenshot(new File("target/test-screens/wifi-connected.png"));
        assertTrue(near(screen.getPixel(400, 240), FRAME));
        // The connect button's background shows the state: connected while streaming, disconnected
        // after the second tap.
        assertBackground(R.drawable.btn_connected, view("btn_mainConnect"));

        host.tap("btn_mainConnect");
        assertNotNull("connect screen", host.find("fl_mainConnectDevice"));
        assertBackground(R.drawable.btn_disconnect, view("btn_mainConnect"));
    }

    @Test
    public void notJoinedSendsTheUserToWifiSettings() throws Exception {
        startGateway(0, FRAME);
        // Set before start so tapping connect asks the user to choose the gateway network first.
        host.wifiJoined = false;
        startMain();
        host.tap("btn_mainConnect");
        TextView message = host.latestDialog().findViewById(android.R.id.message);
        assertEquals(string(R.string.wifiRequestSelectGateway), message.getText().toString());

        host.answer(true);
        assertTrue(host.events().contains("system screen: android.settings.WIFI_SETTINGS"));
        // After the settings screen the connection proceeds and the connect screen hides within 5
        // s.
        assertTrue(host.waitFor(5000, () -> host.find("fl_mainConnectDevice") == null));
    }

    @Test
    public void noGatewayAnsweringShowsTheFailToast() {
        startMain();
        host.tap("btn_mainConnect");
        // With no gateway started nothing answers; the fail toast must come within 8 s and the
        // connect screen stays.
        assertTrue(host.waitFor(8000, () -> host.toasts().contains(string(R.string.wifiStreamingFail))));
        assertNotNull(host.find("fl_mainConnectDevice"));
    }

    @Test
    public void brokenStreamShowsTheConnectScreenAndAnAlert() throws Exception {
        startGateway(0, FRAME);
        startMain();
        connectWifi();
        // Stopping the gateway mid-stream breaks the read; the app must return to the connect
        // screen and show the streaming error dialog.
        gateway.stop();
        assertTrue(host.waitFor(5000, () -> host.find("fl_mainConnectDevice") != null));
        TextView message = host.latestDialog().findViewById(android.R.id.message);
        assertEquals(string(R.string.wifiStreamingError), message.getText().toString());
    }

    @Test
    public void captureSavesTheShownFrame() throws Exception {
        startGateway(0, FRAME);
        startMain();
        connectWifi();
        host.waitMs(300).tap("btn_mainCapture");
        Bitmap saved = BitmapFactory.decodeFile(savedFiles("Image", 1).get(0));
        // The saved image keeps the frame's own 640x480 size rather than the screen's 800x480.
        assertEquals(640, saved.getWidth());
        assertEquals(480, saved.getHeight());
        assertTrue(near(saved.getPixel(320, 100), FRAME));
    }

    @Test
    public void captureDrawsTheShownRulerIntoTheImage() throws Exception {
        startGateway(0, FRAME);
        startMain();
        // Setting a calibration diameter before connecting so the ruler can be drawn.
        SMDocument.getDocument().setCalibrationDiameter(10);
        connectWifi();
        host.tap("btn_mainRuler").tap("btn_mainRulerLine").waitMs(300).tap("btn_mainCapture");
        // Called for its check of one saved image; the list itself is not used.
        savedFiles("Image", 1);

        // The 800 px wide ruler is centred on the 640 px image: its line (400..600, 240) lands at 320..520.
        Bitmap saved = BitmapFactory.decodeFile(newFiles("Image").get(0));
        // JPEG's colour subsampling mixes a 2 px line with the frame: red, not green, dominates.
        int line = saved.getPixel(360, 240);
        // The hex colour is the failure message, so an off pixel shows its actual value.
        assertTrue(Integer.toHexString(line), Color.red(line) > 100 && Color.green(line) < 100);
        // Away from the line the frame colour is untouched.
        assertTrue(near(saved.getPixel(360, 100), FRAME));
    }

    @Test
    public void recordCountsTheTimeAndWritesAnMp4() throws Exception {
        // Two colours so successive frames differ while recording.
        startGateway(0, FRAME, Color.BLUE);
        startMain();
        connectWifi();
        host.tap("btn_mainRecord");
        // In record mode the record button sits at index 5 of the function row.
        assertEquals("record mode: record at 5", R.id.btn_mainRecord, ((android.view.ViewGroup) view("ll_mainCameraFuncLayout")).getChildAt(5).getId());
        host.tap("btn_mainRecord");

        TextView time = view("tv_mainRecordTime");
        Set<String> shown = new LinkedHashSet<>();
        // Collects every time text shown until 00:03 appears or 3.5 s pass.
        host.waitFor(3500, () -> { shown.add(time.getText().toString()); return shown.contains("00:03"); });
        // Each second from 00:00 to 00:02 must have been shown, so the counter does not skip.
        assertTrue(shown.toString(), shown.containsAll(List.of("00:00", "00:01", "00:02")));

        host.tap("btn_mainRecord");
        assertTrue(host.waitFor(3000, () -> host.toasts().contains(string(R.string.recordFinished))));
        // When the recording finishes, its panel is hidden and the MP4 holds data.
        assertEquals(View.GONE, view("ll_mainRecording").getVisibility());
        assertTrue(new File(newFiles("Video").get(0)).length() > 0);
    }

    @Test
    public void aRecordingShorterThanASecondKeepsItsFrames() throws Exception {
        startGateway(0, FRAME);
        startMain();
        connectWifi();
        // Stops after 0.5 s, less than one full second of frames.
        host.tap("btn_mainRecord").tap("btn_mainRecord").waitMs(500).tap("btn_mainRecord");
        assertTrue(host.waitFor(3000, () -> host.toasts().contains(string(R.string.recordFinished))));
        assertTrue(new File(newFiles("Video").get(0)).length() > 0);
    }

    @Test
    public void aTurnedFrameKeepsItsShapeOnScreenAndInTheRecording() throws Exception {
        startGateway(0, FRAME);
        startMain();
        connectWifi();
        // Turned, the 640x480 frame is 480x640: 360x480 in the middle of the 800x480 screen.
        host.tap("btn_mainFunc").tap("btn_mainFuncLeft");
        assertTurnedFrameShown();
        // Two more left turns make three, 270 degrees, still portrait, so the same layout must
        // show.
        host.tap("btn_mainFuncLeft").tap("btn_mainFuncLeft");
        assertTurnedFrameShown();

        host.tap("btn_mainRecord").tap("btn_mainRecord");
        Object encoder = ReflectionHelpers.getField(ReflectionHelpers.getField(view("mv_mainWIFIView"), "mRecordThread"), "mVideoEncoder");
        // The encoder takes the turned size, 480 wide and 640 high, so the recording keeps the
        // frame's shape.
        assertEquals(480, (int) ReflectionHelpers.getField(encoder, "mWidth"));
        assertEquals(640, (int) ReflectionHelpers.getField(encoder, "mHeight"));
        host.tap("btn_mainRecord");
    }

    private void assertTurnedFrameShown() throws Exception {
        Bitmap screen = host.waitMs(500).screenshot(new File("target/test-screens/wifi-turned.png"));
        assertTrue(near(screen.getPixel(400, 240), FRAME));
        // The 360 px frame spans x 220..580 on the 800 px screen, so x=200 falls in the black
        // margin.
        assertTrue(near(screen.getPixel(200, 240), Color.BLACK));
    }

    @Test
    public void aStreamSetOnAShownSurfacePlays() throws Exception {
        startGateway(0, FRAME);
        startMain();
        connectWifi();
        MjpegView view = view("mv_mainWIFIView");
        view.stopPlayback();
        // The thread is cleared asynchronously, so this waits until playback has really stopped.
        assertTrue(host.waitFor(3000, () -> ReflectionHelpers.getField(view, "mViewThread") == null));
        // A fresh stream on the still-shown surface must start a new thread that reaches a rotated
        // bitmap.
        view.setSource(MjpegInputStream.read(gateway.getStreamUrl()));
        assertTrue(host.waitFor(3000, () -> {
            Object thread = ReflectionHelpers.getField(view, "mViewThread");
            return thread != null && ReflectionHelpers.getField(thread, "mRotateBitmap") != null;
        }));
    }

    @Test
    public void withoutACameraCaptureAndRecordSayNoConnection() {
        startMain();
        host.tap("btn_mainCapture").tap("btn_mainRecord").tap("btn_mainRecord");
        // Capture and the two record taps give exactly two no-connection toasts, and nothing is
        // saved.
        assertEquals(List.of(string(R.string.noConnect), string(R.string.noConnect)), host.toasts());
        assertTrue(RefitCamHost.savedFiles().isEmpty());
    }

    @Test
    public void fivePendingSavesRefuseAnother() throws Exception {
        startGateway(0, FRAME);
        MainActivity activity = startMain();
        connectWifi();
        // At five pending saves a capture is refused with a toast and writes no image.
        ReflectionHelpers.setField(activity, "mSaveThreadCount", 5);
        host.tap("btn_mainCapture").waitMs(500);
        assertTrue(host.toasts().contains(string(R.string.manyImageSave)));
        assertTrue(newFiles("Image").isEmpty());

        // At four a capture is allowed; afterwards the count drops back to 4, so the finished save
        // releases its slot.
        ReflectionHelpers.setField(activity, "mSaveThreadCount", 4);
        host.tap("btn_mainCapture");
        savedFiles("Image", 1);
        assertTrue(host.waitFor(1000, () -> (int) ReflectionHelpers.getField(activity, "mSaveThreadCount") == 4));
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        startMain();
        host.back();
        assertTrue(host.toasts().contains(string(R.string.systemExit)));
        // After 2.1 s the first Back has expired, so this one only shows the toast again; the next
        // Back closes.
        host.waitMs(2100).back();
        assertTrue("the first Back expired", host.current() instanceof MainActivity);
        host.back();
        assertTrue(host.events().contains("closed: MainActivity"));
    }

    @Test
    public void leavingStopsTheStreamAndComingBackRestartsIt() throws Exception {
        startGateway(0, FRAME);
        startMain();
        connectWifi();
        host.leave();
        // Leaving hides the stream view; coming back must show it and the frame again.
        assertEquals(View.INVISIBLE, view("mv_mainWIFIView").getVisibility());
        host.waitMs(500).comeBack();
        assertTrue(host.waitFor(5000, () -> view("mv_mainWIFIView").getVisibility() == View.VISIBLE));
        host.waitMs(500);
        assertTrue(near(host.screenshot(new File("target/test-screens/wifi-back.png")).getPixel(400, 240), FRAME));
    }

    @Test
    public void recordingEncodesFifteenFramesOfEachOneSecondBlock() throws Exception {
        // A block of one frame becomes two, so half the file size is taken as one frame's size.
        long perFrame = recordBlocks(1) / 2;
        assertTrue(perFrame > 0);
        // 5 frames doubled to 10; 14 doubled to 28 is cut to 15; 30 cut to 15; blocks 5 and 15
        // give 10 + 15 = 25.
        assertEquals("5 frames are doubled", 10 * perFrame, recordBlocks(5));
        assertEquals("doubled 14 is cut to 15", 15 * perFrame, recordBlocks(14));
        assertEquals("30 are cut to 15", 15 * perFrame, recordBlocks(30));
        assertEquals("each block on its own", 25 * perFrame, recordBlocks(5, 15));
    }

    /** Records the given blocks of frames through the view's recording thread; the MP4's size. */
    private long recordBlocks(int... blocks) throws Exception {
        MjpegView view = new MjpegView(RuntimeEnvironment.getApplication());
        // The view's private block queue, filled directly to bypass the stream.
        Queue<ArrayList<ByteBuffer>> queue = ReflectionHelpers.getField(view, "mRecordFrameData");
        Set<String> before = RefitCamHost.savedFiles().keySet();
        view.startRecord();
        for (int count : blocks) {
            ArrayList<ByteBuffer> block = new ArrayList<>();
            // Each buffer holds 640*480*3/2 = 460800 zero bytes, 1.5 bytes per pixel of a 640x480
            // frame.
            for (int i = 0; i < count; i++) block.add(ByteBuffer.wrap(new byte[640 * 480 * 3 / 2]));
            queue.offer(block);
        }
        // Waits until the recording thread has taken every block, then stops and gives the file
        // 300 ms to be written.
        host.waitFor(2000, queue::isEmpty);
        view.stopRecord();
        host.waitMs(300);
        for (String file : RefitCamHost.savedFiles().keySet()) {
            // Returns the size of the first file saved during this run, or -1 if none appeared.
            if (!before.contains(file)) return new File(file).length();
        }
        return -1;
    }

    private static void assertBackground(int drawable, Button button) {
        // getDrawable returns a new object each call, so the drawables are compared by constant
        // state.
        assertEquals(RuntimeEnvironment.getApplication().getDrawable(drawable).getConstantState(), button.getBackground().getConstantState());
    }
}
