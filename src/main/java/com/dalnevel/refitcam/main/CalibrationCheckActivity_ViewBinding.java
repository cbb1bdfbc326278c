/*
 * Connects CalibrationCheckActivity's annotated fields and click handlers to the views in its
 * layout, and undoes that connection on unbind. The constructor looks each view up by ID and
 * assigns the image and text views to the activity. It wraps the OK and Cancel buttons in
 * debouncing listeners that call onClickOk and onClickCancel. The two buttons are kept so unbind
 * can detach their listeners.
 */
package com.dalnevel.refitcam.main;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dalnevel.refitcam.R;

public class CalibrationCheckActivity_ViewBinding implements Unbinder {
  private CalibrationCheckActivity target;

  private View view7f08002e;

  private View view7f08002d;

  @UiThread
  public CalibrationCheckActivity_ViewBinding(CalibrationCheckActivity target) {
    // This form searches the whole window's decor view, so setContentView must already have run.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CalibrationCheckActivity_ViewBinding(final CalibrationCheckActivity target, View source) {
    this.target = target;

    View view;
    target.mIVCalibrationImage = Utils.findRequiredViewAsType(source, R.id.iv_calibrationCheckImage, "field 'mIVCalibrationImage'", ImageView.class);
    target.mTVCalibrationMagnification = Utils.findRequiredViewAsType(source, R.id.tv_calibrationCheckMagnification, "field 'mTVCalibrationMagnification'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_calibrationCheckOk, "method 'onClickOk'");
    view7f08002e = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickOk();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_calibrationCheckCancel, "method 'onClickCancel'");
    view7f08002d = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickCancel();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    CalibrationCheckActivity target = this.target;
    // A second unbind throws instead of doing nothing. After the first, the target reference is
    // dropped so the activity is no longer held.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mIVCalibrationImage = null;
    target.mTVCalibrationMagnification = null;

    view7f08002e.setOnClickListener(null);
    view7f08002e = null;
    view7f08002d.setOnClickListener(null);
    view7f08002d = null;
  }
}
