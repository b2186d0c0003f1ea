/*
 * Logs each message under one tag as "method: msg", at info, debug or error level.
 */
package sdk.base

import android.util.Log

class SdkLogger(private val tag: String) {

    fun info(method: String, msg: String?) {
        Log.i(tag, "$method: $msg")
    }

    fun debug(method: String, msg: String?) {
        Log.d(tag, "$method: $msg")
    }

    fun error(method: String, msg: String?) {
        Log.e(tag, "$method: $msg")
    }
}
