/*
 * Stand-in for the UVC camera library's UVCCameraHandler (com.serenegiant.usbcameracommon), which
 * no registry serves: it builds the stand-in camera handler for a preview view and size.
 */
package com.serenegiant.usbcameracommon;

import android.app.Activity;

import com.serenegiant.widget.UVCCameraTextureView;

public class UVCCameraHandler extends AbstractUVCCameraHandler {

    private UVCCameraHandler(UVCCameraTextureView cameraView, int width, int height) {
        super(cameraView, width, height);
    }

    /**
     * The encoder type and the frame format are the camera's own; the stand-in sends RGB frames
     * and records YUV420SP whatever they are.
     */
    public static UVCCameraHandler createHandler(Activity parent, UVCCameraTextureView cameraView,
                                                 int encoderType, int width, int height, int format) {
        return new UVCCameraHandler(cameraView, width, height);
    }
}
