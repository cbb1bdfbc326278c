package com.dalnevel.refitcam.custom;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

/**
 * Turns the device's tilt into portrait or landscape. The screen itself stays in landscape, so the
 * callers turn their controls themselves. Only a change is reported; a device lying flat reports
 * nothing.
 */
public abstract class SimpleOrientationListener extends OrientationEventListener {
    private int mLastOrientation = Configuration.ORIENTATION_UNDEFINED;

    public SimpleOrientationListener(Context context) {
        super(context, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public final void onOrientationChanged(int degrees) {
        if (degrees == ORIENTATION_UNKNOWN) return;

        // 0 is the device upright and 90 / 270 its sides, so landscape is 45..135 and 225..315.
        int orientation = ((degrees > 45 && degrees <= 135) || (degrees > 225 && degrees <= 315))
                ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        if (orientation != mLastOrientation) {
            mLastOrientation = orientation;
            onSimpleOrientationChanged(orientation);
        }
    }

    public abstract void onSimpleOrientationChanged(int orientation);
}
