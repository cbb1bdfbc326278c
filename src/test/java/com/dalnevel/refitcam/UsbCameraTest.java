/*
 * Runs the USB camera path: a two-colour image is supplied through a system property, the main
 * screen starts and the host attaches the camera. Tests then wait for the connect screen to hide,
 * which marks a running preview, and check screen pixels, saved images, recordings, detaching,
 * leaving and coming back. Because the halves differ in colour, pixels show how the preview and
 * saved images are turned.
 */
package com.dalnevel.refitcam;

import static com.dalnevel.refitcam.StartTest.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.serenegiant.widget.UVCCameraTextureView;

import org.junit.Test;

import java.io.File;

/** The USB (UVC) camera: the stand-in camera shows a frame of two halves. */
public class UsbCameraTest extends AppTestBase {
    /**
     * Two clearly different colours so each half, and the side it lands on, can be told apart.
     */
    private static final int LEFT = Color.rgb(220, 40, 40);
    private static final int RIGHT = Color.rgb(40, 60, 220);

    private void attachCamera() throws Exception {
        // Must be set before the camera is attached, as the file path is read from this property.
        System.setProperty("refitcam.usb.frame", halves(LEFT, RIGHT).getPath());
        startMain();
        host.attachUsbCamera();
    }

    /** Attaches the camera and waits until its preview passed the check and the connect screen hid. */
    private void previewCamera() throws Exception {
        attachCamera();
        // Up to 4 s for the connect screen to go, which is taken as the preview running.
        assertTrue(host.waitFor(4000, () -> host.find("fl_mainConnectDevice") == null));
    }

    @Test
    public void attachingShowsTheConnectingDialogThenThePreview() throws Exception {
        attachCamera();
        // The dialog must appear within 1.5 s while the connect screen is still there; then within
        // 3.5 s the screen hides and no dialog remains.
        assertTrue("connecting dialog", host.waitFor(1500, () -> host.latestDialog() != null));
        assertNotNull(host.find("fl_mainConnectDevice"));
        assertTrue(host.waitFor(3500, () -> host.find("fl_mainConnectDevice") == null));
        assertEquals(null, host.latestDialog());

        // The view is turned 180 degrees (the camera's mounting): the frame's left half shows right.
        Bitmap screen = host.screenshot(new File("target/test-screens/usb-preview.png"));
        // x=200 lies in the left half of the screen yet shows RIGHT, and x=560 in the right half
        // shows LEFT.
        assertTrue(near(screen.getPixel(200, 240), RIGHT));
        assertTrue(near(screen.getPixel(560, 240), LEFT));
    }

    @Test
    public void captureSavesTheFrameTurnedAsTheTransformSays() throws Exception {
        previewCamera();
        host.tap("btn_mainCapture");
        Bitmap saved = BitmapFactory.decodeFile(savedFiles("Image", 1).get(0));
        // The saved image is turned like the preview: its left side holds the frame's right half.
        assertTrue(near(saved.getPixel(100, 240), RIGHT));

        // Opens the function menu, turns right and captures a second image.
        host.tap("btn_mainFunc").tap("btn_mainFuncRight").tap("btn_mainCapture");
        Bitmap turned = BitmapFactory.decodeFile(savedFiles("Image", 2).get(1));
        // Width 480 means the 640x480 frame became portrait, so the top (y=100) holds RIGHT and
        // the bottom (y=540) holds LEFT.
        assertEquals("turned to 270 degrees", 480, turned.getWidth());
        assertTrue(near(turned.getPixel(240, 100), RIGHT));
        assertTrue(near(turned.getPixel(240, 540), LEFT));
    }

    @Test
    public void recordWritesAnMp4() throws Exception {
        previewCamera();
        // First tap enters record mode, second starts recording, the third stops it after 1.5 s.
        host.tap("btn_mainRecord").tap("btn_mainRecord").waitMs(1500).tap("btn_mainRecord");
        assertEquals(1, newFiles("Video").size());
        assertTrue(new File(newFiles("Video").get(0)).length() > 0);
    }

    @Test
    public void detachingShowsTheConnectScreen() throws Exception {
        previewCamera();
        host.detachUsbCamera();
        assertNotNull(host.find("fl_mainConnectDevice"));
    }

    @Test
    public void leavingStopsThePreviewAndComingBackRestartsIt() throws Exception {
        previewCamera();
        host.leave();
        // Fails through assertNotNull when the connect screen is not shown after leaving.
        assertNotNull(view("fl_mainConnectDevice").isShown() ? "shown" : null);
        host.comeBack();
        assertTrue(host.waitFor(4000, () -> host.find("fl_mainConnectDevice") == null));
    }

    @Test
    public void previewWhoseTextureNeverUpdatedIsRestarted() throws Exception {
        attachCamera();
        host.waitMs(700);
        UVCCameraTextureView texture = view("ctv_mainUSBView");
        // Pausing the texture and resetting its update flag leaves the preview with no frame, so
        // the check that follows fails.
        texture.onPause();
        texture.initSurfaceTextureUpdated();
        host.waitMs(2300);
        // After 3 s in all the app is still connecting and its dialog stays while the preview
        // restarts.
        assertNotNull("no frame: still connecting", host.find("fl_mainConnectDevice"));
        assertNotNull("the dialog stays for the restarted preview", host.latestDialog());

        // Resuming lets frames reach the texture, so the restarted preview completes within 3 s.
        texture.onResume();
        assertTrue(host.waitFor(3000, () -> host.find("fl_mainConnectDevice") == null));
    }

    @Test
    public void cameraUnpluggedWhilePausedIsClosedNotRestarted() throws Exception {
        previewCamera();
        // The camera is unplugged while the app is away; after coming back it must stay on the
        // connect screen instead of restarting, and capture reports no connection.
        host.leave().detachUsbCamera().comeBack().waitMs(2500);
        assertNotNull(host.find("fl_mainConnectDevice"));
        host.tap("btn_mainCapture");
        assertTrue(host.toasts().contains(string(R.string.noConnect)));
    }
}
