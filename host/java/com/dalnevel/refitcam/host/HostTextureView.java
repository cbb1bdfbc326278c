package com.dalnevel.refitcam.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;

/**
 * The host's part for TextureView, which Robolectric leaves without a texture: an attached view
 * has a SurfaceTexture, and what the view's getBitmap() gives (the texture's content) is composed
 * where the view is, as the display's compositor does with a texture layer.
 */
@Implements(TextureView.class)
public class HostTextureView extends ShadowTextureView {
    @RealObject
    private TextureView mTextureView;

    private SurfaceTexture mSurfaceTexture;

    @Implementation
    protected SurfaceTexture getSurfaceTexture() {
        if (mSurfaceTexture == null && mTextureView.isAttachedToWindow()) mSurfaceTexture = new SurfaceTexture(false);
        return mSurfaceTexture;
    }

    @Implementation
    protected void draw(Canvas canvas) {
        if (mSurfaceTexture == null) return;
        Bitmap content = mTextureView.getBitmap();
        if (content != null) {
            canvas.drawBitmap(content, null, new Rect(0, 0, mTextureView.getWidth(), mTextureView.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
        }
    }
}
