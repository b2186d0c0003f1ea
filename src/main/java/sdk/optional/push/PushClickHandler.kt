/*
 * Handles a push notification click: it logs the click, reports push status 3 and starts the
 * intent PushIntentHelper builds from the push id, open URL, type and extra.
 */
package sdk.optional.push

import android.content.Context

import com.bytedance.ttgame.module.push.PushService

import sdk.base.reportEvent

import org.json.JSONObject

class PushClickHandler(private val context: Context) : PushClickCallback {

    override fun onClick(appContext: Context, pushType: Int, pushBody: PushBody): JSONObject? {
        PushService.get().log(
            "withPushClickListener",
            "pushType:" + pushType + " body:" + pushBody
        )
        PushService.get().reportEvent("gsdk_push_status", 3)
        // The intent is built with the constructor's context but started from the appContext
        // passed in.
        appContext.startActivity(
            PushIntentHelper.buildClickIntent(
                context, pushBody.id,
                pushBody.openUrl, pushType, pushBody.extra
            )
        )
        return null
    }

}
