/*
 * Forwards push library events to the SDK. sendLog passes each event to both SdkCoreData.sendLog
 * overloads, the first with false as its leading argument, and onEvent passes its arguments
 * unchanged to TeaAgent.onEvent.
 */
package sdk.optional.push

import android.content.Context

import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData
import com.ss.android.common.applog.TeaAgent

import org.json.JSONObject

class PushEventLogger : PushEventSink {
    override fun sendLog(event: String?, props: JSONObject?) {
        SdkCoreData.getInstance().sendLog(false, event, props)
        SdkCoreData.getInstance().sendLog(event, props)
    }

    override fun onEvent(
        context: Context?,
        label: String?,
        action: String?,
        value: String?,
        label2: Long,
        ext: Long,
        extJson: JSONObject?
    ) {
        TeaAgent.onEvent(context, label, action, value, label2, ext, extJson)
    }

}
