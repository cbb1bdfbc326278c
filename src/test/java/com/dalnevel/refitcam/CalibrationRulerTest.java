/*
 * Drives the main screen through the host to check calibration, the three rulers, the camera
 * transform buttons and the turn to portrait, and also runs CalibrationThread and ImageTransform
 * on their own. Gateway frames are 640x480 JPEGs of a flat colour, with a dark dot when a
 * calibration needs one. A calibration connects, opens the ruler menu, picks calibration and
 * captures. The diameter stored in SMDocument then decides whether rulers open, and the ruler
 * tests read back the lengths each ruler draws after zoom, mirroring and unit changes.
 */
package com.dalnevel.refitcam;

import static com.dalnevel.refitcam.StartTest.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.dalnevel.refitcam.main.CalibrationCheckActivity;
import com.dalnevel.refitcam.main.CalibrationThread;
import com.dalnevel.refitcam.main.MainActivity;
import com.dalnevel.refitcam.main.SMDocument;
import com.serenegiant.encoder.ImageTransform;

import org.junit.Test;
import org.opencv.android.OpenCVLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The main screen's calibration, rulers, image transforms and orientation. */
public class CalibrationRulerTest extends AppTestBase {
    /**
     * A light backdrop so the dark dot drawn by AppTestBase stands out.
     */
    private static final int PAPER = Color.rgb(235, 230, 210);

    /**
     * connectWifi waits for the first drawn frame, which the capture needs.
     */
    private void calibrate() {
        connectWifi();
        host.tap("btn_mainRuler").tap("btn_mainRulerCalibration");
        assertEquals(View.VISIBLE, view("cv_mainCalibration").getVisibility());
        host.tap("btn_mainCapture");
    }

    @Test
    public void calibrationOkStoresTheMeasuredDiameter() throws Exception {
        // Dot radius 10 px, so the expected diameter is about 20.
        startGateway(10, PAPER);
        startMain();
        calibrate();
        assertTrue(host.waitFor(8000, () -> host.current() instanceof CalibrationCheckActivity));
        // Device pixels per millimetre, used to check the magnification text.
        float pixelsPerMm = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, host.current().getResources().getDisplayMetrics());
        String magnification = ((TextView) view("tv_calibrationCheckMagnification")).getText().toString();

        host.tap("btn_calibrationCheckOk");
        assertTrue(host.waitFor(2000, () -> host.current() instanceof MainActivity));
        int diameter = SMDocument.getDocument().getCalibrationDiameter();
        // Allows 4 px either side of the drawn 20 px diameter.
        assertTrue("diameter " + diameter, diameter >= 16 && diameter <= 24);
        // The text is the diameter over pixels per millimetre, rounded: 20 px at 10 px/mm reads
        // x2.
        assertEquals("x" + Math.round(diameter / pixelsPerMm), magnification);

        host.tap("btn_mainRulerLine");
        assertEquals(View.VISIBLE, view("lrv_mainLineRuler").getVisibility());
        // With a diameter stored, the line ruler opens without the calibration toast.
        assertFalse(host.toasts().contains(string(R.string.calibrationNeedful)));
    }

    @Test
    public void calibrationCancelKeepsTheEarlierValue() throws Exception {
        startGateway(10, PAPER);
        startMain();
        // A prior diameter that Cancel must leave in place.
        SMDocument.getDocument().setCalibrationDiameter(12);
        calibrate();
        assertTrue(host.waitFor(8000, () -> host.current() instanceof CalibrationCheckActivity));
        host.tap("btn_calibrationCheckCancel");
        assertTrue(host.waitFor(2000, () -> host.current() instanceof MainActivity));
        assertEquals(12, SMDocument.getDocument().getCalibrationDiameter());
    }

    @Test
    public void calibrationWithoutADotShowsTheError() throws Exception {
        startGateway(0, PAPER);
        startMain();
        calibrate();
        assertTrue(host.waitFor(8000, () -> host.toasts().contains(string(R.string.calibrationError))));
        assertTrue(host.current() instanceof MainActivity);
        // A failed search stores nothing, so the diameter stays -1.
        assertEquals(-1, SMDocument.getDocument().getCalibrationDiameter());
    }

    @Test
    public void circleIsFoundInADrawnImageAndNoneInABlankOne() throws Exception {
        // CalibrationThread runs here outside the app, so the OpenCV native library is loaded
        // first.
        assertTrue(OpenCVLoader.initDebug());
        Bitmap image = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        // A plain white image has no circle and gives -1. Passing a copy leaves the original free
        // for drawing on.
        assertEquals(-1, findRadius(image.copy(Bitmap.Config.ARGB_8888, true)));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The default paint is black; a radius of 25 at the centre is accepted as anything from 22
        // to 28.
        new Canvas(image).drawCircle(200, 150, 25, paint);
        int radius = findRadius(image);
        assertTrue("radius " + radius, radius >= 22 && radius <= 28);
    }

    /**
     * Runs one CalibrationThread and returns the radius that complete reports, or -1 after error.
     * The one-element array lets the callback write the result.
     */
    private int findRadius(Bitmap image) throws InterruptedException {
        int[] radius = {-1};
        CountDownLatch done = new CountDownLatch(1);
        CalibrationThread thread = new CalibrationThread(image);
        thread.registerCalibrationThreadEvent(new CalibrationThread.CalibrationThreadEvent() {
            @Override
            public void complete(int found, Bitmap result) {
                radius[0] = found;
                done.countDown();
            }

            @Override
            public void error() {
                done.countDown();
            }
        });
        thread.start();
        // Fails if neither callback arrives within 20 s.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return radius[0];
    }

    @Test
    public void rulersNeedACalibrationAndShowOneAtATime() {
        startMain();
        host.tap("btn_mainRuler").tap("btn_mainRulerLine").tap("btn_mainRulerRectangle").tap("btn_mainRulerEllipse");
        // One toast each for the line, rectangle and ellipse; the first tap only opens the ruler
        // menu.
        assertEquals(List.of(string(R.string.calibrationNeedful), string(R.string.calibrationNeedful), string(R.string.calibrationNeedful)), host.toasts());
        assertEquals(View.INVISIBLE, view("lrv_mainLineRuler").getVisibility());
        assertEquals(View.INVISIBLE, view("erv_mainEllipseRuler").getVisibility());

        SMDocument.getDocument().setCalibrationDiameter(10);
        // Picking the rectangle hides the line ruler, so only one ruler shows at a time.
        host.tap("btn_mainRulerLine").tap("btn_mainRulerRectangle");
        assertEquals(View.INVISIBLE, view("lrv_mainLineRuler").getVisibility());
        assertEquals(View.VISIBLE, view("rrv_mainRectangleRuler").getVisibility());
        host.tap("btn_mainRulerEllipse");
        assertEquals(View.INVISIBLE, view("rrv_mainRectangleRuler").getVisibility());
        assertEquals(View.VISIBLE, view("erv_mainEllipseRuler").getVisibility());
        // A second tap on the shown ruler's button hides it.
        host.tap("btn_mainRulerEllipse");
        assertEquals(View.INVISIBLE, view("erv_mainEllipseRuler").getVisibility());
    }

    @Test
    public void lineRulerMeasuresADragInMillimetresAndMicrometres() throws Exception {
        startGateway(0, PAPER);
        startMain();
        connectWifi();
        SMDocument.getDocument().setCalibrationDiameter(10);
        host.tap("btn_mainRuler").tap("btn_mainRulerLine");
        // The end handle starts 200 px right of the middle; dragged 100 px further: 300 px.
        host.drag("lrv_mainLineRuler", 600, 270, 700, 270);
        // With diameter 10, the 300 px line reads 30.00mm.
        assertEquals(List.of("30.00mm"), labels("lrv_mainLineRuler"));
        zoomTo2();
        // At zoom 2.0 the same 300 px reads half as long.
        assertEquals(List.of("15.00mm"), labels("lrv_mainLineRuler"));
        host.tap("btn_mainRulerUnit");
        assertEquals(List.of("15000\u00b5m"), labels("lrv_mainLineRuler"));
        mirrorAndZoomOut();
        // At scale -1.8, 300 / 1.8 = 166.7 px gives 16667 µm; the sign does not change the length.
        assertEquals(List.of("16667\u00b5m"), labels("lrv_mainLineRuler"));
    }

    @Test
    public void rectangleAndEllipseMeasureTheirAxesZoomedAndMirrored() throws Exception {
        startGateway(0, PAPER);
        startMain();
        connectWifi();
        SMDocument.getDocument().setCalibrationDiameter(10);
        host.tap("btn_mainRuler");
        for (String ruler : new String[]{"rrv_mainRectangleRuler", "erv_mainEllipseRuler"}) {
            host.tap(ruler.startsWith("rrv") ? "btn_mainRulerRectangle" : "btn_mainRulerEllipse");
            // The bottom-right handle goes from (600, 470) to (700, 430): 300 x 160 px.
            host.drag(ruler, 600, 470, 700, 430);
            // The 300 × 160 px shape reads 30.00 × 16.00 mm.
            assertEquals(List.of("30.00mm", "16.00mm"), labels(ruler));
            zoomTo2();
            assertEquals(List.of("15.00mm", "8.00mm"), labels(ruler));
            mirrorAndZoomOut();
            // Each axis is divided by 1.8: 300/1.8 = 16.67 and 160/1.8 = 8.89.
            assertEquals(List.of("16.67mm", "8.89mm"), labels(ruler));
            host.tap("btn_mainRulerUnit");
            assertEquals(List.of("16667\u00b5m", "8889\u00b5m"), labels(ruler));

            // Back to millimetres, unmirrored, unzoomed.
            host.tap("btn_mainRulerUnit").tap("btn_mainFunc").tap("btn_mainFuncHorizontal").tap("btn_mainFunc");
            // Goes from 1.8 back to 1.0 at 0.2 a tap.
            for (int i = 0; i < 4; i++) host.tap("zb_mainZoomOut");
        }
    }

    /** Five zoom-in taps: 1.0 to 2.0. */
    private void zoomTo2() {
        // Each tap adds 0.2.
        for (int i = 0; i < 5; i++) host.tap("zb_mainZoomIn");
    }

    /** Flipped, then one zoom-out tap: the rulers get -1.8. */
    private void mirrorAndZoomOut() {
        // Opens the function menu, mirrors, closes the menu, then zooms from 2.0 to 1.8.
        host.tap("btn_mainFunc").tap("btn_mainFuncHorizontal").tap("btn_mainFunc").tap("zb_mainZoomOut");
    }

    /** The texts the ruler draws, in order. */
    private List<String> labels(String idName) {
        View ruler = view(idName);
        List<String> texts = new ArrayList<>();
        Bitmap bitmap = Bitmap.createBitmap(ruler.getWidth(), ruler.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws the ruler into a throwaway bitmap through a Canvas whose drawText only records the
        // string. The labels come back in draw order, with no pixels to inspect.
        ruler.draw(new Canvas(bitmap) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    @Test
    public void functionButtonsTurnFlipAndZoomBothCameraViews() throws Exception {
        // One frame, red on the left half and blue on the right.
        gateway = new gateway.GatewayServer(0, List.of(halves(Color.RED, Color.BLUE)));
        System.setProperty("refitcam.gateway.url", gateway.getStreamUrl());
        startMain();
        connectWifi();
        host.tap("btn_mainFunc");
        assertEquals(View.VISIBLE, view("ll_mainFuncBtnLayout").getVisibility());

        // The camera starts turned 180 degrees: the frame's red left half shows on the right.
        assertScreen(Color.BLUE, Color.RED);
        host.tap("btn_mainFuncReverse");
        // Reverse takes the starting 180 to 0.
        assertEquals(0f, view("ctv_mainUSBView").getRotation(), 0f);
        assertScreen(Color.RED, Color.BLUE);
        host.tap("btn_mainFuncHorizontal");
        // Mirroring swaps the halves back.
        assertEquals(-1f, view("ctv_mainUSBView").getScaleX(), 0f);
        assertScreen(Color.BLUE, Color.RED);
        host.tap("btn_mainFuncRight");
        // One right turn from 0 gives 90; the two left turns after it give -90.
        assertEquals(90f, view("ctv_mainUSBView").getRotation(), 0f);
        host.tap("btn_mainFuncLeft").tap("btn_mainFuncLeft");
        assertEquals(-90f, view("ctv_mainUSBView").getRotation(), 0f);
        host.tap("btn_mainFuncVertical").tap("zb_mainZoomIn");
        // A vertical flip plus one zoom step leaves both axes at -1.2.
        assertEquals(-1.2f, view("ctv_mainUSBView").getScaleX(), 0.001f);
        assertEquals(-1.2f, view("ctv_mainUSBView").getScaleY(), 0.001f);
    }

    /**
     * After 300 ms for a redraw, samples the screenshot at x 200 and x 560 on row 240 against each
     * expected colour, within 24 per channel.
     */
    private void assertScreen(int left, int right) throws Exception {
        host.waitMs(300);
        Bitmap screen = host.screenshot(new File("target/test-screens/transform.png"));
        assertTrue(near(screen.getPixel(200, 240), left));
        assertTrue(near(screen.getPixel(560, 240), right));
    }

    @Test
    public void imageTransformWrapsItsTurnsAndKeepsZoomAtLeastOne() {
        ImageTransform transform = new ImageTransform();
        // The starting turn is 180.
        assertEquals(180, transform.getRotate());
        transform.setRotateRight();
        transform.setRotateRight();
        // 180 + 90 + 90 reaches 360.
        assertEquals("360 wraps to 0", 0, transform.getRotate());
        for (int i = 0; i < 3; i++) transform.setRotateLeft();
        // Three left turns from 0 reach -270 without wrapping.
        assertEquals(-270, transform.getRotate());
        transform.setRotateLeft();
        assertEquals("-360 wraps to 0", 0, transform.getRotate());
        transform.setRotate(270);
        transform.setRotateReverse();
        // Reversing 270 gives 90.
        assertEquals(90, transform.getRotate());

        transform.setHorizontalReverse();
        transform.setZoomIn();
        // Zoom 1.2 keeps the mirror's sign on X.
        assertEquals(-1.2f, transform.getScaleX(), 0.001f);
        assertEquals(1.2f, transform.getScaleY(), 0.001f);
        transform.setZoomOut();
        transform.setZoomOut();
        // Two steps down from 1.2 stop at 1.0.
        assertEquals("never below one, mirrored or not", -1f, transform.getScaleX(), 0f);
        assertEquals(1f, transform.getScaleY(), 0f);
    }

    @Test
    public void turningToPortraitTurnsTheControlsAndBack() {
        startMain();
        SMDocument.getDocument().setCalibrationDiameter(10);
        // Sets a 300 px line before the turn.
        host.tap("btn_mainRuler").tap("btn_mainRulerLine").drag("lrv_mainLineRuler", 600, 270, 700, 270);
        host.turn(true);
        assertEquals(-90f, view("btn_mainConnect").getRotation(), 0f);
        assertEquals(-90f, view("lrv_mainLineRuler").getRotation(), 0f);
        // The fourth button of the ruler menu turns with the rest.
        assertEquals(-90f, ((android.view.ViewGroup) view("ll_mainRulerBtnLayout")).getChildAt(3).getRotation(), 0f);
        // After the turn the line is back to its 200 px start, which reads 20.00mm at diameter 10.
        assertEquals("the ruler is reset", List.of("20.00mm"), labels("lrv_mainLineRuler"));
        host.turn(false);
        assertEquals(0f, view("btn_mainConnect").getRotation(), 0f);
        assertEquals(0f, view("lrv_mainLineRuler").getRotation(), 0f);
    }
}
