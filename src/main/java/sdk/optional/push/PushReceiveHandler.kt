/*
 * Handles push messages on arrival. Pass-through messages are logged, reported as push status 1
 * and passed to PushIntentHelper as a data string with their type and extra. buildNotification
 * only logs and returns null.
 */
package sdk.optional.push

import android.app.Notification
import android.content.Context
import android.graphics.Bitmap

import com.bytedance.ttgame.module.push.PushService

import sdk.base.reportEvent

import timber.log.Timber

class PushReceiveHandler : PassThroughHandler {

    override fun onReceivePassThroughMsg(
        context: Context?,
        pushType: Int,
        resultInfo: PushBody?
    ): Boolean {
        PushService.get().log(
            "onReceivePassThoughMsg",
            "from:" + pushType + " model:" + resultInfo
        )
        PushService.get().reportEvent("gsdk_push_status", 1)
        // A null resultInfo or data sends null for the data string and extra instead of stopping
        // here.
        PushIntentHelper.handlePassThrough(context, resultInfo?.data?.toString(), pushType, resultInfo?.extra)
        // 自定义处理推送
        return true
    }

    override fun buildNotification(
        context: Context?,
        pushType: Int,
        resultInfo: PushBody?,
        bitmap: Bitmap?
    ): Notification? {
        Timber.tag("gsdk_push_service")
            .d("withPushReceiveHandler.buildNotification -> from:" + pushType + " model:" + resultInfo)
        return null
    }

}
