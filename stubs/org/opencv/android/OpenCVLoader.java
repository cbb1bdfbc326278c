/*
 * Stand-in for OpenCV's Android loader (org.opencv.android.OpenCVLoader), which no registry
 * serves: it loads the native library of the served org.openpnp:opencv build for this machine.
 */
package org.opencv.android;

public class OpenCVLoader {

    /**
     * True once the native library is loaded; false where it cannot be, as on Android.
     */
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
