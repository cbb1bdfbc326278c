/*
 * Lazily created, process-wide holder for calibration data. It keeps a Bitmap only in memory and
 * stores a diameter under calibration_diameter in the private pref SharedPreferences file. init
 * must run before the diameter methods, which use the stored Context.
 */
package com.dalnevel.refitcam.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

public class SMDocument {
    private final String TAG = SMDocument.class.getSimpleName();

    private final String SHARED_PREFERENCES = "pref";
    private final String KEY_CALIBRATION_DIAMETER = "calibration_diameter";

    private static SMDocument instance = null;

    private Context mContext = null;
    private Bitmap mCalibrationImage = null;

    public static SMDocument getDocument() {
        if (instance == null)
            instance = new SMDocument();

        return instance;
    }

    private SMDocument() {

    }

    public void init(Context context) {
        mContext = context;
    }
    
    public void setCalibrationImage(Bitmap calibrationImage) {
        mCalibrationImage = calibrationImage;
    }

    public Bitmap getCalibrationImage() {
        return mCalibrationImage;
    }

    /**
     * Recycles the bitmap, so anyone still holding the reference from getCalibrationImage must not
     * draw it afterwards; a null image is left alone.
     */
    public void resetCalibrationImage() {
        if (mCalibrationImage != null) {
            mCalibrationImage.recycle();
            mCalibrationImage = null;
        }
    }

    public void destroy() {
        resetCalibrationImage();
    }

    public void setCalibrationDiameter(int diameter) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(KEY_CALIBRATION_DIAMETER, diameter);
        // apply writes to disk in the background, while the new value can be read at once.
        editor.apply();
    }

    public int getCalibrationDiameter() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);

        // Returns -1 when no diameter has been saved yet.
        return sharedPreferences.getInt(KEY_CALIBRATION_DIAMETER, -1);
    }
}
