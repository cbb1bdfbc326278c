package com.dalnevel.refitcam.host;

import gateway.GatewayServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts RefitCam from its launcher with Robolectric as the host and plays the steps given, as a
 * user would. Run by the README's start command (mvn test -Dtest=RefitCamRun ...); the settings
 * are system properties:
 * <ul>
 * <li>steps: tap:ID, item:ID:POSITION, drag:ID:X1:Y1:X2:Y2, yes, no, back, wait:MS, attach,
 * detach, portrait, landscape, leave, return, stop-gateway (separated by spaces)</li>
 * <li>frames: JPEG files, comma-separated, the gateway stand-in streams (it runs on 127.0.0.1
 * and the app's refitcam.gateway.url points at it)</li>
 * <li>usbFrame: the image file the stand-in USB camera shows (refitcam.usb.frame)</li>
 * <li>deny: a permission the user denies; gps=off; wifi=off (not joined to the gateway)</li>
 * </ul>
 * After each step it writes a screenshot under target/run/ and prints the toasts, dialog texts,
 * activities and the files the app created under DCIM/RefitCam.
 */
@RunWith(RobolectricTestRunner.class)
public class RefitCamRun {

    @Test
    public void run() throws Exception {
        File out = new File("target/run");
        GatewayServer gateway = startGateway(System.getProperty("frames", ""));
        if (System.getProperty("usbFrame") != null) System.setProperty("refitcam.usb.frame", System.getProperty("usbFrame"));

        RefitCamHost host = new RefitCamHost().log(System.out);
        String deny = System.getProperty("deny");
        if (deny != null && !deny.isEmpty()) host.deniedPermission = deny.contains(".") ? deny : "android.permission." + deny;
        host.gpsOn = !"off".equals(System.getProperty("gps"));
        host.wifiJoined = !"off".equals(System.getProperty("wifi"));

        System.out.println("start: launcher of " + host.getClass().getPackage().getName().replace(".host", ""));
        host.start().waitMs(2500);
        report(host, out, 0, "start");

        String[] steps = System.getProperty("steps", "").trim().split("\\s+");
        int number = 0;
        for (String step : steps) {
            if (step.isEmpty()) continue;
            number++;
            System.out.println("step " + number + ": " + step);
            String[] parts = step.split(":");
            switch (parts[0]) {
                case "tap": host.tap(parts[1]); break;
                case "item": host.tapItem(parts[1], Integer.parseInt(parts[2])); break;
                case "drag": host.drag(parts[1], Float.parseFloat(parts[2]), Float.parseFloat(parts[3]), Float.parseFloat(parts[4]), Float.parseFloat(parts[5])); break;
                case "yes": host.answer(true); break;
                case "no": host.answer(false); break;
                case "back": host.back(); break;
                case "wait": host.waitMs(Long.parseLong(parts[1])); break;
                case "attach": host.attachUsbCamera(); break;
                case "detach": host.detachUsbCamera(); break;
                case "portrait": host.turn(true); break;
                case "landscape": host.turn(false); break;
                case "leave": host.leave(); break;
                case "return": host.comeBack(); break;
                case "stop-gateway": if (gateway != null) gateway.stop(); System.out.println("  gateway stopped"); break;
                default: throw new IllegalArgumentException("unknown step " + step);
            }
            host.waitMs(300);
            report(host, out, number, parts[0] + (parts.length > 1 ? "-" + parts[1] : ""));
        }
        copySavedFiles(new File(out, "DCIM"));
        host.shutdown();
        if (gateway != null) gateway.stop();
    }

    /** The app's files live in Robolectric's temporary storage; a copy stays under target/run. */
    private static void copySavedFiles(File target) throws Exception {
        for (String path : RefitCamHost.savedFiles().keySet()) {
            File copy = new File(target, path.substring(path.indexOf("/RefitCam/") + 1));
            copy.getParentFile().mkdirs();
            java.nio.file.Files.copy(new File(path).toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        System.out.println("saved files copied to " + target.getPath());
    }

    private static GatewayServer startGateway(String frames) throws Exception {
        if (frames.isEmpty()) {
            System.out.println("gateway stand-in: not running (no frames given)");
            System.setProperty("refitcam.gateway.url", "http://127.0.0.1:9/?action=stream");
            return null;
        }
        List<File> files = new ArrayList<>();
        for (String frame : frames.split(",")) files.add(new File(frame));
        GatewayServer gateway = new GatewayServer(0, files);
        System.setProperty("refitcam.gateway.url", gateway.getStreamUrl());
        System.out.println("gateway stand-in: " + gateway.getStreamUrl() + " (" + files.size() + " frames)");
        return gateway;
    }

    private static void report(RefitCamHost host, File out, int number, String name) throws Exception {
        host.reportFiles();
        String activity = host.current() == null ? "none" : host.current().getClass().getSimpleName();
        File png = new File(out, String.format("%02d-%s.png", number, name.replaceAll("[^A-Za-z0-9_-]", "_")));
        if (host.current() != null) host.screenshot(png);
        System.out.println("  " + activity + " shows; screenshot " + png.getPath());
    }
}
