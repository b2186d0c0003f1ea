/*
 * Small stateless helpers for number parsing, the locale's country and the process name.
 */
package com.bytedance.ttgame.sdk.module.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import java.util.Locale

object NumberUtils {
    /**
     * Null or non-numeric text gives default, e.g. "12a" with 0 gives 0.
     */
    fun getInteger(value: String?, default: Int): Int = value?.toIntOrNull() ?: default
}

object I18nUtils {
    fun isAmerica(): Boolean = Locale.getDefault().country == Locale.US.country
}

object ProcessUtils {
    fun getProcessName(context: Context): String {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Falls back to the package name when no running process matches, which makes
        // isInMainProcess true.
        return manager.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }?.processName
            ?: context.packageName
    }

    fun isInMainProcess(context: Context): Boolean = getProcessName(context) == context.packageName
}
