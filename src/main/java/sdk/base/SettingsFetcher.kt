package sdk.base

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData
import org.json.JSONObject
import java.net.URL

/**
 * Fetches the app settings JSON from the SDK config's "settings_url" (http(s) or file:).
 */
class SettingsFetcher private constructor() {

    class Settings(val appSettings: JSONObject)

    inner class Request {
        /**
         * Reads the settings off the main thread and hands them to observer on the main thread,
         * or null when the fetch fails.
         */
        fun observe(observer: (Settings?) -> Unit) {
            // With no config, url is null. With no key, optString gives an empty string. Either
            // one makes URL throw, and the observer receives null.
            val url = SdkCoreData.getInstance().config?.rawConfig?.optString("settings_url")
            Thread {
                val settings = try {
                    Settings(JSONObject(URL(url).readText()))
                } catch (e: Exception) {
                    SdkLogger("gsdk_settings").error("requestSettings", e.toString())
                    null
                }
                // The work runs on a new thread per request, and the result is posted so the
                // observer always runs on the main thread.
                Handler(Looper.getMainLooper()).post { observer(settings) }
            }.start()
        }
    }

    fun requestSettings(): Request = Request()

    companion object {
        private val instance = SettingsFetcher()

        // Every caller gets the same instance, whatever context is passed.
        fun getInstance(context: Context): SettingsFetcher = instance
    }
}
