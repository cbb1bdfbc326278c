/*
 * Gives Robolectric's SurfaceView a software surface backed by a bitmap. Each lifecycle hook the
 * shadow replaces first runs SurfaceView's own method through a direct reflector, then calls
 * updateSurface, which creates or drops the holder's back bitmap and fires the matching callbacks.
 * A drawing thread gets canvases through the holder's lockCanvas, at most one every FRAME_MS, and
 * unlockCanvasAndPost copies the back bitmap into a front bitmap. dispatchDraw paints that front
 * bitmap scaled to the view's bounds. The holder's monitor guards the bitmaps that the drawing
 * thread and the main thread share.
 */
package com.dalnevel.refitcam.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part for SurfaceView, which Robolectric leaves without a surface: while the view is
 * attached, visible and laid out it has a surface the size of the view. Its holder calls back
 * surfaceCreated / surfaceChanged / surfaceDestroyed on the main thread, hands out a canvas at
 * the display's pace (60 frames a second) and the last posted frame is drawn where the view is.
 */
@Implements(SurfaceView.class)
public class HostSurfaceView extends ShadowView {
    /**
     * Minimum gap between two lockCanvas returns: 16 ms gives about 60 frames a second.
     */
    private static final long FRAME_MS = 16;

    @RealObject
    private SurfaceView mSurfaceView;

    /**
     * One holder for the view's whole life, so callbacks added before attach still hear a later
     * detach and reattach.
     */
    private final Holder mHolder = new Holder();

    @Implementation
    protected SurfaceHolder getHolder() {
        return mHolder;
    }

    @Implementation
    protected void onAttachedToWindow() {
        // The direct call runs SurfaceView's own code; calling mSurfaceView.onAttachedToWindow()
        // here would re-enter this shadow.
        reflector(SurfaceViewReflector.class, mSurfaceView).onAttachedToWindow();
        updateSurface();
    }

    @Implementation
    protected void onDetachedFromWindow() {
        reflector(SurfaceViewReflector.class, mSurfaceView).onDetachedFromWindow();
        updateSurface();
    }

    @Implementation
    public void setVisibility(int visibility) {
        reflector(SurfaceViewReflector.class, mSurfaceView).setVisibility(visibility);
        updateSurface();
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // Layout sets the size here, so a view laid out to a nonzero size gets its surface at this
        // point; changed is passed through for the layout code.
        boolean changed = reflector(SurfaceViewReflector.class, mSurfaceView).setFrame(left, top, right, bottom);
        updateSurface();
        return changed;
    }

    /**
     * A SurfaceView skips draw(); its frame is drawn here, before anything of the view's own.
     */
    @Implementation
    protected void dispatchDraw(Canvas canvas) {
        // Locked because unlockCanvasAndPost on a drawing thread can replace mFront at the same
        // time.
        synchronized (mHolder) {
            if (mHolder.mFront != null) {
                // A null source rect takes the whole frame and scales it to the view's current
                // bounds, even if the bitmap was made at another size.
                canvas.drawBitmap(mHolder.mFront, null, new Rect(0, 0, mSurfaceView.getWidth(), mSurfaceView.getHeight()), null);
            }
        }
        // Children are drawn after the frame, so anything inside the view lies over it.
        reflector(SurfaceViewReflector.class, mSurfaceView).dispatchDraw(canvas);
    }

    private void updateSurface() {
        // A surface exists only while all four hold; a view laid out at 0 height has none, even
        // when it is attached and visible.
        boolean shown = mSurfaceView.isAttachedToWindow() && mSurfaceView.getVisibility() == View.VISIBLE
                && mSurfaceView.getWidth() > 0 && mSurfaceView.getHeight() > 0;
        // The mBack checks make repeated calls in the same state fire no callbacks.
        if (shown && mHolder.mBack == null) {
            mHolder.create(mSurfaceView.getWidth(), mSurfaceView.getHeight());
            // All surfaceCreated calls come before any surfaceChanged, each loop over a copy of
            // the list, so a callback may add or remove callbacks safely within the loop.
            for (SurfaceHolder.Callback callback : mHolder.callbacks()) callback.surfaceCreated(mHolder);
            for (SurfaceHolder.Callback callback : mHolder.callbacks()) {
                callback.surfaceChanged(mHolder, PixelFormat.RGBA_8888, mSurfaceView.getWidth(), mSurfaceView.getHeight());
            }
        } else if (!shown && mHolder.mBack != null) {
            // Callbacks hear surfaceDestroyed while the bitmap still exists; after it is dropped,
            // lockCanvas returns null.
            for (SurfaceHolder.Callback callback : mHolder.callbacks()) callback.surfaceDestroyed(mHolder);
            mHolder.destroy();
        }
    }

    private static class Holder implements SurfaceHolder {
        private final List<Callback> mCallbacks = new ArrayList<>();
        private Bitmap mBack;
        private Bitmap mFront;
        /**
         * Earliest wall-clock time lockCanvas may return; 0 lets the first lock return at once.
         */
        private long mNextFrameAt = 0;

        synchronized void create(int width, int height) {
            mBack = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mFront = null;
        }

        synchronized void destroy() {
            mBack = null;
            mFront = null;
        }

        synchronized List<Callback> callbacks() {
            return new ArrayList<>(mCallbacks);
        }

        @Override
        public synchronized void addCallback(Callback callback) {
            if (!mCallbacks.contains(callback)) mCallbacks.add(callback);
        }

        @Override
        public synchronized void removeCallback(Callback callback) {
            mCallbacks.remove(callback);
        }

        @Override
        public Canvas lockCanvas() {
            // The wait is read under the lock but slept outside it, so dispatchDraw and
            // create/destroy on the main thread are not blocked; locking 5 ms after the last lock
            // sleeps about 11 ms.
            long wait;
            synchronized (this) {
                wait = mNextFrameAt - System.currentTimeMillis();
            }
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            synchronized (this) {
                // The next slot counts from this lock, so the caller's drawing time counts toward
                // the gap; the canvas draws straight into mBack.
                mNextFrameAt = System.currentTimeMillis() + FRAME_MS;
                return mBack == null ? null : new Canvas(mBack);
            }
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            // Posting copies the back bitmap, so drawing the next frame into mBack leaves what
            // dispatchDraw shows unchanged; a post after destroy is dropped.
            if (mBack != null) mFront = mBack.copy(Bitmap.Config.ARGB_8888, false);
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public synchronized Rect getSurfaceFrame() {
            return mBack == null ? new Rect() : new Rect(0, 0, mBack.getWidth(), mBack.getHeight());
        }

        @Override
        public Surface getSurface() {
            return null;
        }
    }

    @ForType(SurfaceView.class)
    interface SurfaceViewReflector {
        @Direct
        void onAttachedToWindow();

        @Direct
        void onDetachedFromWindow();

        @Direct
        void setVisibility(int visibility);

        @Direct
        boolean setFrame(int left, int top, int right, int bottom);

        @Direct
        void dispatchDraw(Canvas canvas);
    }
}
