/*
 * Sets up push for the app through the singleton's init. It stores the config and builds a push
 * client with this package's click, receive, event and extension handlers and a host chosen from
 * the config. It then registers that client and a device provider. The main process also gets
 * activity tracking, the push and notification switches, and badge settings taken from the config.
 * A process whose name ends in "push" gets the push-process callback and ProcessService. Verbose
 * logging is turned on when the SDK is in debug or a stored flag is set.
 */
package sdk.optional.push

import android.app.Application

import android.content.Context
import android.util.Log

import com.bytedance.common.utility.Logger
import com.bytedance.ttgame.module.push.PushService
import com.bytedance.ttgame.module.push.api.IPushCallback
import com.bytedance.ttgame.module.push.api.PushConfig
import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData
import com.bytedance.ttgame.sdk.module.utils.I18nUtils
import com.bytedance.ttgame.sdk.module.utils.ProcessUtils

import sdk.base.ProcessService
import sdk.base.ServiceManager
import sdk.base.SpUtils
import sdk.base.ProcessServiceImpl
import sdk.base.CoreServiceImpl
import sdk.base.PushProcessInitializer
import sdk.base.reportEvent
import sdk.base.DeviceInfoManager
import sdk.base.CoreService

import org.json.JSONObject

import timber.log.Timber

class PushManager private constructor() {

    var pushConfig: PushConfig? = null
    /**
     * This list starts empty, and init neither reads nor fills it.
     */
    var callbacks: MutableList<IPushCallback> = ArrayList()

    /**
     * init assigns this, so reading it before init throws UninitializedPropertyAccessException.
     */
    private lateinit var device: DeviceInfoManager.Provider

    companion object {

        val OVERSEA_HOST = "https://push-oversea.example"
        val DOMESTIC_HOST = "https://push-domestic.example"
        /**
         * Key of the stored boolean that isDebugMode reads, which defaults to false.
         */
        val DEBUG_TAG = "debug_flag_open"

        fun getInstance(): PushManager {
            return InstanceHolder.INSTANCE
        }

    }

    /**
     * INSTANCE is created when getInstance first touches InstanceHolder, so JVM class
     * initialisation makes sure it is created only once.
     */
    private object InstanceHolder {
        val INSTANCE = PushManager()
    }

    /**
     * The Builder cast throws ClassCastException unless context is the Application itself. The
     * lifecycle callbacks and push-process setup go through its applicationContext.
     */
    fun init(context: Context, pushConfig: PushConfig) {
        Timber.tag("gsdk_push_service").d("init -> start init")
        this.pushConfig = pushConfig
        // 设置debug模式
        if (isDebugMode(context)) {
            Logger.setLogLevel(Log.VERBOSE)
        }

        CoreService.setInstance(CoreServiceImpl())

        // 设置各个refer
        val pushComponents = PushComponents().also { reference ->
            ArmEnvironment(context).also {
                reference.setAppId(it.getAppId())
                reference.setAppName(it.getAppName())
                reference.setVersionCode(it.getVersionCode())
                reference.setChannel(it.getChannel())
                reference.setVersionName(it.getVersionName())
                reference.setUpdateVersionCode(it.getUpdateVersionCode())
            }
        }

        // 初始化信息
        val pushClient = PushClient.Builder(context as Application, pushComponents)
            .withDebug(isDebugMode(context))
            .withI18n(isOverseas())
            .withProcessName(ProcessUtils.getProcessName(context))
            .withPushClickListener(PushClickHandler(context))
            .withEventSender(PushEventLogger())
            .withPushReceiveHandler(PushReceiveHandler())
            .withHost(resolveHost(pushConfig))
            .withPushListener(PushListener())
            .withExtension(PushExtensionHandler(context))
            .build()
        PushRegistry.get().setPushClient(pushClient)
        device = DeviceInfoProvider(context).also {
            DeviceInfoManager.setProvider(it)
        }
        // 初始化设置详情
        if (ProcessUtils.isInMainProcess(context)) {
            (context.applicationContext as Application).registerActivityLifecycleCallbacks(
                ActivityTracker()
            )
            PushSettings.get()
                .setPushEnabled(context, true)
            PushSettings.get()
                .setNotifyEnabled(context, true)
            PushSettings.get()
                .setKeepAliveEnabled(context, false)
            // Whether the badge shows follows the config, and the JSON below supplies the other
            // badge settings as a string.
            val settings = BadgeSettings.getInstance(context)
            settings.setShowEnabled(pushConfig.getRedBadgeShow())
            with(JSONObject()) {
                put("query_waiting_duration", 30)
                // A max show count of 0 in the config counts as unset and falls back to 4, and an
                // empty strategy falls back to "default_strategy".
                if (pushConfig.getRedMaxShowTime() != 0) {
                    put("max_show_times", pushConfig.getRedMaxShowTime())
                } else {
                    put("max_show_times", 4)
                }
                if (pushConfig.getRedStrategy().isEmpty()) {
                    put("strategy", "default_strategy")
                } else {
                    put("strategy", pushConfig.getRedStrategy())
                }
                val badgeSettings = BadgeSettings.getInstance(context)
                badgeSettings.updateSettings(this.toString())
            }

            // Main-process init reports status 0, while the receive and click handlers report 1
            // and 3.
            PushService.get().reportEvent("gsdk_push_status", 0)
        }

        // 初始化 PushCallback
        ProcessUtils.getProcessName(context).also {
            // Only a process whose name ends in "push" sets up the push callback handler and
            // registers ProcessServiceImpl with the ServiceManager.
            if (it.endsWith("push")) {
                context.applicationContext.apply {
                    PushProcessInitializer.init(
                        this as Application,
                        PushCallbackHandler()
                    )
                    ServiceManager.getInstance().register(ProcessService::class.java, ProcessServiceImpl())
                }
            }
        }
    }

    /**
     * When isOverseas is true, a non-empty oversea host from the config is used. Without one,
     * America uses DOMESTIC_HOST and other regions use OVERSEA_HOST. Otherwise DOMESTIC_HOST is
     * used.
     */
    private fun resolveHost(pushConfig: PushConfig): String {
        val current = if (isOverseas()) {
            if (pushConfig.getAppOverseaHost().isEmpty()) {
                if (I18nUtils.isAmerica()) {
                    DOMESTIC_HOST
                } else {
                    OVERSEA_HOST
                }
            } else {
                pushConfig.getAppOverseaHost()
            }
        } else {
            DOMESTIC_HOST
        }
        Timber.tag("gsdk_push_service").d("getHost -> current host:$current")
        return current
    }

    /**
     * True when the SDK core is in debug or when the DEBUG_TAG boolean stored through SpUtils is
     * set. The stored value defaults to false.
     */
    private fun isDebugMode(context: Context): Boolean {
        return SdkCoreData.getInstance().isDebug || SpUtils.getBoolean(
            DEBUG_TAG,
            context, false
        )
    }

    private fun isOverseas(): Boolean {
        // the build flavor is inlined as a constant
        return "i18n".startsWith("i18n")
    }

}
