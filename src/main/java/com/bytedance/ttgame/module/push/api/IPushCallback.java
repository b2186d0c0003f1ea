package com.bytedance.ttgame.module.push.api;

/**
 * Receives taps on shown pushes. Register one with addPushCallback.
 */
public interface IPushCallback {

    /**
     * Called when the player taps a push, with the PushInfo the push was added with.
     */
    void onNotificationClick(PushInfo pushInfo);
}
