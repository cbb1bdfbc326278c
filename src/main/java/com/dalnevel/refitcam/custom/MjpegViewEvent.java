/*
 * Listener callbacks for surface creation, image update failures and recording completion.
 */
package com.dalnevel.refitcam.custom;

public interface MjpegViewEvent
{
    public void onSurfaceCreated();
    public void updateImageError(Exception error);
    public void onFinishRecord();
}
