package com.dalnevel.refitcam;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.dalnevel.refitcam.host.RefitCamHost;
import com.dalnevel.refitcam.main.MainActivity;

import gateway.GatewayServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app started from its launcher in the host, with the gateway stand-in when a test needs it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected final RefitCamHost host = new RefitCamHost();
    protected GatewayServer gateway;

    @After
    public void closeApp() {
        host.shutdown();
        if (gateway != null) gateway.stop();
        System.clearProperty("refitcam.gateway.url");
        System.clearProperty("refitcam.usb.frame");
    }

    protected MainActivity startMain() {
        if (System.getProperty("refitcam.gateway.url") == null) {
            System.setProperty("refitcam.gateway.url", "http://127.0.0.1:9/?action=stream");
        }
        host.start();
        assertTrue("MainActivity shows", host.waitFor(5000, () -> host.current() instanceof MainActivity));
        return (MainActivity) host.current();
    }

    /** The gateway stand-in streaming one frame of each colour; a dot of radius dotRadius in the middle. */
    protected void startGateway(int dotRadius, int... colors) throws IOException {
        List<File> frames = new ArrayList<>();
        for (int color : colors) frames.add(jpeg(color, dotRadius));
        gateway = new GatewayServer(0, frames);
        System.setProperty("refitcam.gateway.url", gateway.getStreamUrl());
    }

    protected static File jpeg(int color, int dotRadius) throws IOException {
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        frame.eraseColor(color);
        if (dotRadius > 0) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.rgb(20, 20, 20));
            new Canvas(frame).drawCircle(320, 240, dotRadius, paint);
        }
        return jpeg(frame);
    }

    /** A frame whose left and right halves have the given colours. */
    protected static File halves(int left, int right) throws IOException {
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        frame.eraseColor(left);
        Canvas canvas = new Canvas(frame);
        canvas.clipRect(320, 0, 640, 480);
        canvas.drawColor(right);
        return jpeg(frame);
    }

    private static File jpeg(Bitmap frame) throws IOException {
        File file = File.createTempFile("frame", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            frame.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** Connects the Wi-Fi camera by the connect button and waits for the connect screen to go. */
    protected void connectWifi() {
        host.tap("btn_mainConnect");
        assertTrue("streaming", host.waitFor(5000, () -> host.find("fl_mainConnectDevice") == null));
        // The connect screen hides when the stream opens; capture needs the first frame drawn.
        assertTrue("first frame", host.waitFor(5000, () -> {
            Object thread = ReflectionHelpers.getField(view("mv_mainWIFIView"), "mViewThread");
            return thread != null && ReflectionHelpers.getField(thread, "mRotateBitmap") != null;
        }));
    }

    protected <T extends View> T view(String idName) {
        int id = host.current().getResources().getIdentifier(idName, "id", host.current().getPackageName());
        return host.current().findViewById(id);
    }

    protected static boolean near(int color, int expected) {
        return Math.abs(Color.red(color) - Color.red(expected)) < 24 && Math.abs(Color.green(color) - Color.green(expected)) < 24
                && Math.abs(Color.blue(color) - Color.blue(expected)) < 24;
    }

    /** Waits for count files in the folder, each written and handed to the media scanner. */
    protected List<String> savedFiles(String folder, int count) {
        assertTrue(folder + " files: " + newFiles(folder), host.waitFor(4000, () -> newFiles(folder).size() == count
                && ShadowMediaScannerConnection.getSavedPaths().containsAll(newFiles(folder))));
        return newFiles(folder);
    }

    protected List<String> newFiles(String folder) {
        List<String> files = new ArrayList<>();
        for (String path : RefitCamHost.savedFiles().keySet()) {
            if (path.contains("/RefitCam/" + folder + "/")) files.add(path);
        }
        return files;
    }
}
