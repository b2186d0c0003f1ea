// Stand-in for the push SDK's client surface: the client and its builder, the registry that keeps
// it, the app info, settings and badge settings, the callback types and the message. The push
// server is not rebuilt: a message is delivered by calling the handlers the client holds.
package sdk.optional.push

import android.app.Application
import android.app.Notification
import android.content.Context
import android.graphics.Bitmap
import org.json.JSONObject

class PushClient private constructor(val options: Builder) {

    class Builder(val app: Application, val components: PushComponents) {
        var debug = false
        var i18n = false
        var processName: String? = null
        var clickListener: PushClickCallback? = null
        var eventSender: PushEventSink? = null
        var receiveHandler: PassThroughHandler? = null
        var host: String? = null
        var pushListener: Any? = null
        var extension: Any? = null

        fun withDebug(debug: Boolean) = apply { this.debug = debug }
        fun withI18n(i18n: Boolean) = apply { this.i18n = i18n }
        fun withProcessName(processName: String) = apply { this.processName = processName }
        fun withPushClickListener(listener: PushClickCallback) = apply { clickListener = listener }
        fun withEventSender(sender: PushEventSink) = apply { eventSender = sender }
        fun withPushReceiveHandler(handler: PassThroughHandler) = apply { receiveHandler = handler }
        fun withHost(host: String) = apply { this.host = host }
        fun withPushListener(listener: Any) = apply { pushListener = listener }
        fun withExtension(extension: Any) = apply { this.extension = extension }
        fun build() = PushClient(this)
    }
}

class PushRegistry private constructor() {
    var client: PushClient? = null
        private set

    fun setPushClient(client: PushClient) {
        this.client = client
    }

    companion object {
        private val instance = PushRegistry()

        fun get() = instance
    }
}

class PushComponents {
    val values = HashMap<String, Any>()

    fun setAppId(appId: Int) { values["app_id"] = appId }
    fun setAppName(appName: String) { values["app_name"] = appName }
    fun setVersionCode(versionCode: Int) { values["version_code"] = versionCode }
    fun setChannel(channel: String) { values["channel"] = channel }
    fun setVersionName(versionName: String) { values["version_name"] = versionName }
    fun setUpdateVersionCode(updateVersionCode: Int) { values["update_version_code"] = updateVersionCode }
}

class PushSettings private constructor() {
    var pushEnabled = false
    var notifyEnabled = false
    var keepAliveEnabled = false

    fun setPushEnabled(context: Context, enabled: Boolean) { pushEnabled = enabled }
    fun setNotifyEnabled(context: Context, enabled: Boolean) { notifyEnabled = enabled }
    fun setKeepAliveEnabled(context: Context, enabled: Boolean) { keepAliveEnabled = enabled }

    companion object {
        private val instance = PushSettings()

        fun get() = instance
    }
}

class BadgeSettings private constructor() {
    var showEnabled = false
        private set
    var settings: JSONObject? = null
        private set

    fun setShowEnabled(enabled: Boolean) { showEnabled = enabled }
    fun updateSettings(json: String) { settings = JSONObject(json) }

    companion object {
        private val instance = BadgeSettings()

        fun getInstance(context: Context) = instance
    }
}

interface PushClickCallback {
    fun onClick(appContext: Context, pushType: Int, pushBody: PushBody): JSONObject?
}

interface PassThroughHandler {
    fun onReceivePassThroughMsg(context: Context?, pushType: Int, resultInfo: PushBody?): Boolean
    fun buildNotification(context: Context?, pushType: Int, resultInfo: PushBody?, bitmap: Bitmap?): Notification?
}

interface PushEventSink {
    fun sendLog(event: String?, props: JSONObject?)
    fun onEvent(context: Context?, label: String?, action: String?, value: String?, label2: Long, ext: Long, extJson: JSONObject?)
}

data class PushBody(val id: String, val openUrl: String?, val extra: String?, val data: JSONObject?)
