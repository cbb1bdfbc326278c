/*
 * Wires MainActivity to its layout. The constructor looks up each view by id under a root view,
 * stores it in the activity's field, and attaches click listeners that forward to the activity's
 * handler methods. Each clickable view is also kept in one of the view-prefixed fields so that
 * unbind can later detach its listener. unbind clears the activity's view fields, removes every
 * listener and drops the activity reference; after that the object cannot be reused, and a second
 * unbind throws.
 */
package com.dalnevel.refitcam.main;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.serenegiant.widget.UVCCameraTextureView;
import com.dalnevel.refitcam.R;
import com.dalnevel.refitcam.custom.CalibrationView;
import com.dalnevel.refitcam.custom.EllipseRulerView;
import com.dalnevel.refitcam.custom.LineRulerView;
import com.dalnevel.refitcam.custom.MjpegView;
import com.dalnevel.refitcam.custom.RectangleRulerView;

public class MainActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; null then marks the bindings as cleared.
   */
  private MainActivity target;

  /**
   * These fields hold the clickable views, one per listener, only so that unbind can set each
   * listener back to null.
   */
  private View view7f080031;

  private View view7f080030;

  private View view7f080038;

  private View view7f08002f;

  private View view7f080037;

  private View view7f08003a;

  private View view7f080039;

  private View view7f08003c;

  private View view7f08003d;

  private View view7f08003b;

  private View view7f08003e;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // Uses the window's decor view as the root, so every id is searched within the activity's
    // whole window.
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Must run on the UI thread after the activity's content view is set; otherwise the ids are not
   * under the root and the required lookups fail.
   */
  @UiThread
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType fails with the quoted field description if the id is absent or the
    // view is not of the given class. A layout change that drops or retypes a view therefore shows
    // up here.
    target.mCTVUsbView = Utils.findRequiredViewAsType(source, R.id.ctv_mainUSBView, "field 'mCTVUsbView'", UVCCameraTextureView.class);
    target.mMVWifiView = Utils.findRequiredViewAsType(source, R.id.mv_mainWIFIView, "field 'mMVWifiView'", MjpegView.class);
    target.mFLConnectDevice = Utils.findRequiredViewAsType(source, R.id.fl_mainConnectDevice, "field 'mFLConnectDevice'", FrameLayout.class);
    target.mIVConnectDevice = Utils.findRequiredViewAsType(source, R.id.iv_mainConnectDevice, "field 'mIVConnectDevice'", ImageView.class);
    target.mLLFuncLayout = Utils.findRequiredViewAsType(source, R.id.ll_mainFuncLayout, "field 'mLLFuncLayout'", LinearLayout.class);
    // For a view that is both a field and a click target, the view is found once, cast into the
    // field, kept for unbind and then given its listener.
    view = Utils.findRequiredView(source, R.id.btn_mainFunc, "field 'mBtnFunc' and method 'onSpinBtnClick'");
    target.mBtnFunc = Utils.castView(view, R.id.btn_mainFunc, "field 'mBtnFunc'", Button.class);
    view7f080031 = view;
    // DebouncingOnClickListener drops further clicks until the main thread has handled the first,
    // so a quick double tap runs the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        // The anonymous listener holds the final target, which is why unbind must detach it.
        target.onSpinBtnClick();
      }
    });
    // Plain layout views get no listener and no holder field.
    target.mLLFuncBtnLayout = Utils.findRequiredViewAsType(source, R.id.ll_mainFuncBtnLayout, "field 'mLLFuncBtnLayout'", LinearLayout.class);
    target.mFLInfoLayout = Utils.findRequiredViewAsType(source, R.id.fl_mainInfoLayout, "field 'mFLInfoLayout'", FrameLayout.class);
    target.mLLZoomBtnLayout = Utils.findRequiredViewAsType(source, R.id.ll_mainZoomBtnLayout, "field 'mLLZoomBtnLayout'", LinearLayout.class);
    target.mLLRecording = Utils.findRequiredViewAsType(source, R.id.ll_mainRecording, "field 'mLLRecording'", LinearLayout.class);
    target.mIVRecordIcon = Utils.findRequiredViewAsType(source, R.id.iv_mainRecordIcon, "field 'mIVRecordIcon'", ImageView.class);
    target.mTVRecordTime = Utils.findRequiredViewAsType(source, R.id.tv_mainRecordTime, "field 'mTVRecordTime'", TextView.class);
    target.mLLCameraFuncLayout = Utils.findRequiredViewAsType(source, R.id.ll_mainCameraFuncLayout, "field 'mLLCameraFuncLayout'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_mainConnect, "field 'mBtnConnect' and method 'onConnectBtnClick'");
    target.mBtnConnect = Utils.castView(view, R.id.btn_mainConnect, "field 'mBtnConnect'", Button.class);
    view7f080030 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onConnectBtnClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_mainRecord, "field 'mBtnRecord' and method 'onRecordBtnClick'");
    target.mBtnRecord = Utils.castView(view, R.id.btn_mainRecord, "field 'mBtnRecord'", Button.class);
    view7f080038 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onRecordBtnClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_mainCapture, "field 'mBtnCapture' and method 'onCaptureBtnClick'");
    target.mBtnCapture = Utils.castView(view, R.id.btn_mainCapture, "field 'mBtnCapture'", Button.class);
    view7f08002f = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onCaptureBtnClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_mainGallery, "field 'mBtnGallery' and method 'onGalleryBtnClick'");
    target.mBtnGallery = Utils.castView(view, R.id.btn_mainGallery, "field 'mBtnGallery'", Button.class);
    view7f080037 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onGalleryBtnClick();
      }
    });
    target.mLLRulerLayout = Utils.findRequiredViewAsType(source, R.id.ll_mainRulerLayout, "field 'mLLRulerLayout'", LinearLayout.class);
    target.mLLRulerBtnLayout = Utils.findRequiredViewAsType(source, R.id.ll_mainRulerBtnLayout, "field 'mLLRulerBtnLayout'", LinearLayout.class);
    target.mCVCalibration = Utils.findRequiredViewAsType(source, R.id.cv_mainCalibration, "field 'mCVCalibration'", CalibrationView.class);
    target.mLRVLine = Utils.findRequiredViewAsType(source, R.id.lrv_mainLineRuler, "field 'mLRVLine'", LineRulerView.class);
    target.mRRVRectangle = Utils.findRequiredViewAsType(source, R.id.rrv_mainRectangleRuler, "field 'mRRVRectangle'", RectangleRulerView.class);
    target.mERVEllipse = Utils.findRequiredViewAsType(source, R.id.erv_mainEllipseRuler, "field 'mERVEllipse'", EllipseRulerView.class);
    view = Utils.findRequiredView(source, R.id.btn_mainRuler, "field 'mBtnRuler' and method 'onRulerBtnClick'");
    target.mBtnRuler = Utils.castView(view, R.id.btn_mainRuler, "field 'mBtnRuler'", Button.class);
    view7f080039 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onRulerBtnClick();
      }
    });
    // From here on, the ruler sub-buttons only get click handlers. The activity keeps no field for
    // them, so the holder is the only reference this class has.
    view = Utils.findRequiredView(source, R.id.btn_mainRulerCalibration, "method 'onRulerCalibrationClick'");
    view7f08003a = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onRulerCalibrationClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_mainRulerLine, "method 'onRulerLineClick'");
    view7f08003c = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onRulerLineClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_mainRulerRectangle, "method 'onRulerRectangleClick'");
    view7f08003d = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onRulerRectangleClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_mainRulerEllipse, "method 'onRulerEllipseClick'");
    view7f08003b = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onRulerEllipseClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_mainRulerUnit, "method 'onRulerUnitClick'");
    view7f08003e = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onRulerUnitClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The field is read into a local and nulled first, so any later unbind call takes the throw
    // above.
    this.target = null;

    // Releases the activity's references to every view bound in the constructor.
    target.mCTVUsbView = null;
    target.mMVWifiView = null;
    target.mFLConnectDevice = null;
    target.mIVConnectDevice = null;
    target.mLLFuncLayout = null;
    target.mBtnFunc = null;
    target.mLLFuncBtnLayout = null;
    target.mFLInfoLayout = null;
    target.mLLZoomBtnLayout = null;
    target.mLLRecording = null;
    target.mIVRecordIcon = null;
    target.mTVRecordTime = null;
    target.mLLCameraFuncLayout = null;
    target.mBtnConnect = null;
    target.mBtnRecord = null;
    target.mBtnCapture = null;
    target.mBtnGallery = null;
    target.mLLRulerLayout = null;
    target.mLLRulerBtnLayout = null;
    target.mCVCalibration = null;
    target.mLRVLine = null;
    target.mRRVRectangle = null;
    target.mERVEllipse = null;
    target.mBtnRuler = null;

    // Removing each listener breaks the link from the view back to the activity that the listener
    // closure held; the holders are then cleared.
    view7f080031.setOnClickListener(null);
    view7f080031 = null;
    view7f080030.setOnClickListener(null);
    view7f080030 = null;
    view7f080038.setOnClickListener(null);
    view7f080038 = null;
    view7f08002f.setOnClickListener(null);
    view7f08002f = null;
    view7f080037.setOnClickListener(null);
    view7f080037 = null;
    view7f080039.setOnClickListener(null);
    view7f080039 = null;
    view7f08003a.setOnClickListener(null);
    view7f08003a = null;
    view7f08003c.setOnClickListener(null);
    view7f08003c = null;
    view7f08003d.setOnClickListener(null);
    view7f08003d = null;
    view7f08003b.setOnClickListener(null);
    view7f08003b = null;
    view7f08003e.setOnClickListener(null);
    view7f08003e = null;
  }
}
