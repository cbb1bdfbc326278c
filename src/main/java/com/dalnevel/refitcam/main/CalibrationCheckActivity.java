/*
 * Shows the calibration image held in SMDocument, along with a magnification computed from the
 * diameter extra in the launching Intent. Pressing OK or Cancel returns the matching result to the
 * caller. The shared image is cleared from SMDocument when the activity is destroyed, so it must
 * be stored there before this activity starts.
 */
package com.dalnevel.refitcam.main;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dalnevel.refitcam.R;

public class CalibrationCheckActivity extends DalnevelBaseActivity {
    private final String TAG = CalibrationCheckActivity.class.getSimpleName();

    /**
     * Intent extra key for the diameter in pixels. A missing extra reads as 0, which gives "x0".
     */
    public static final String EXTRA_NAME_DIAMETER = "calibration_diameter";

    @BindView(R.id.iv_calibrationCheckImage)
    protected ImageView mIVCalibrationImage;

    @BindView(R.id.tv_calibrationCheckMagnification)
    protected TextView mTVCalibrationMagnification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_calibration_check);
        ButterKnife.bind(this);

        // 1mm 당 픽셀 수
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, getResources().getDisplayMetrics());
        int diameter = getIntent().getIntExtra(EXTRA_NAME_DIAMETER, 0);
        // The diameter measured in display millimetres, rounded. Example: 480 px at 16 px per mm
        // gives 30, shown as "x30".
        int magnification = Math.round(diameter / px);
        mTVCalibrationMagnification.setText(String.format("x%d", magnification));

        Bitmap calibrationImage = SMDocument.getDocument().getCalibrationImage();
        mIVCalibrationImage.setImageBitmap(calibrationImage);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The image is cleared on every destroy, after OK or Cancel alike.
        SMDocument.getDocument().resetCalibrationImage();
    }

    @OnClick(R.id.btn_calibrationCheckOk)
    public void onClickOk() {
        setResult(RESULT_OK);
        finish();
    }

    @OnClick(R.id.btn_calibrationCheckCancel)
    public void onClickCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
