/*
 * Assigns GalleryActivity's view fields from its layout and clears them again on unbind. It sets
 * up no click handlers, only field lookups. These cover frame and linear layouts, a grid, a title,
 * an ExtendedViewPager, a horizontal thumbnail HListView, an LVNews loading view, and
 * LineRulerView, RectangleRulerView and EllipseRulerView instances. The binding keeps only the
 * activity reference, which unbind drops so that a second call throws.
 */
package com.dalnevel.refitcam.main;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ldoublem.loadingviewlib.view.LVNews;
import com.dalnevel.refitcam.R;
import com.dalnevel.refitcam.custom.EllipseRulerView;
import com.dalnevel.refitcam.custom.ExtendedViewPager;
import com.dalnevel.refitcam.custom.LineRulerView;
import com.dalnevel.refitcam.custom.RectangleRulerView;

import it.sephiroth.android.library.widget.HListView;

public class GalleryActivity_ViewBinding implements Unbinder {
  /**
   * Non-null only between construction and unbind.
   */
  private GalleryActivity target;

  @UiThread
  public GalleryActivity_ViewBinding(GalleryActivity target) {
    // Looks views up under the window's decor view, so the activity's content view must already be
    // set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public GalleryActivity_ViewBinding(GalleryActivity target, View source) {
    this.target = target;

    // Each lookup throws if the ID is missing or the view has another class, and the message names
    // the field. A layout mismatch therefore shows up at bind time rather than as a later null.
    target.mFLGalleryView = Utils.findRequiredViewAsType(source, R.id.fl_galleryView, "field 'mFLGalleryView'", FrameLayout.class);
    target.mEVPGalleryViewPager = Utils.findRequiredViewAsType(source, R.id.evp_galleryViewPager, "field 'mEVPGalleryViewPager'", ExtendedViewPager.class);
    target.mLLGalleryFunction = Utils.findRequiredViewAsType(source, R.id.ll_galleryFunction, "field 'mLLGalleryFunction'", LinearLayout.class);
    target.mHLVGalleryThumbnail = Utils.findRequiredViewAsType(source, R.id.hlv_galleryThumbnail, "field 'mHLVGalleryThumbnail'", HListView.class);
    target.mLLGalleryGrid = Utils.findRequiredViewAsType(source, R.id.ll_galleryGrid, "field 'mLLGalleryGrid'", LinearLayout.class);
    target.mTVGalleryTitle = Utils.findRequiredViewAsType(source, R.id.tv_galleryTitle, "field 'mTVGalleryTitle'", TextView.class);
    target.mGVGalleryView = Utils.findRequiredViewAsType(source, R.id.gv_galleryView, "field 'mGVGalleryView'", GridView.class);
    target.mFLGraphLoading = Utils.findRequiredViewAsType(source, R.id.fl_graphLoading, "field 'mFLGraphLoading'", FrameLayout.class);
    target.mLVGraphLoading = Utils.findRequiredViewAsType(source, R.id.lv_graphLoading, "field 'mLVGraphLoading'", LVNews.class);
    target.mLRVLine = Utils.findRequiredViewAsType(source, R.id.lrv_galleryLineRuler, "field 'mLRVLine'", LineRulerView.class);
    target.mRRVRectangle = Utils.findRequiredViewAsType(source, R.id.rrv_galleryRectangleRuler, "field 'mRRVRectangle'", RectangleRulerView.class);
    target.mERVEllipse = Utils.findRequiredViewAsType(source, R.id.erv_galleryEllipseRuler, "field 'mERVEllipse'", EllipseRulerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GalleryActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After unbind every one of these fields is null, so activity code must not touch these views
    // once unbind has run.
    target.mFLGalleryView = null;
    target.mEVPGalleryViewPager = null;
    target.mLLGalleryFunction = null;
    target.mHLVGalleryThumbnail = null;
    target.mLLGalleryGrid = null;
    target.mTVGalleryTitle = null;
    target.mGVGalleryView = null;
    target.mFLGraphLoading = null;
    target.mLVGraphLoading = null;
    target.mLRVLine = null;
    target.mRRVRectangle = null;
    target.mERVEllipse = null;
  }
}
