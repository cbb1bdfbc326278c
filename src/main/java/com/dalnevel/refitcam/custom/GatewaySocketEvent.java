/*
 * Listener interface with one callback, invoked when a capture happens.
 */
package com.dalnevel.refitcam.custom;

public interface GatewaySocketEvent
{
    public void onCapture(); // 캡쳐
}
