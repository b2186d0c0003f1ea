/*
 * Receives an added local push's id, or a failure code and message.
 */
package com.bytedance.ttgame.module.push.api;

public interface ILocalPushCallback {

    void onSuccess(String id);

    void onFail(int code, String msg);
}
