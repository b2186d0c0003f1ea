/*
 * Holds the SDK's single core instance with its application context and config, and sends events
 * through TeaAgent. init fills in the context and config, then registers a PushService and
 * initialises it.
 */
package com.bytedance.ttgame.sdk.module.core.internal

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.module.push.PushService
import com.bytedance.ttgame.module.push.api.IPushService
import com.ss.android.common.applog.TeaAgent
import org.json.JSONObject
import sdk.base.ServiceManager

/**
 * The SDK's core state, and its start: a game calls init once from its Application, then takes
 * IPushService from ServiceManager.
 */
class SdkCoreData private constructor() {

    var config: SdkConfig? = null
        private set

    /**
     * Reads appContext, so it throws before init has set it.
     */
    val isDebug: Boolean
        get() = appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    fun sendLog(event: String?, params: JSONObject?) {
        sendLog(false, event, params)
    }

    /**
     * isV1 chooses the event_v1 category over event_v3; the two-argument sendLog always uses
     * event_v3.
     */
    fun sendLog(isV1: Boolean, event: String?, params: JSONObject?) {
        TeaAgent.onEvent(appContext, if (isV1) "event_v1" else "event_v3", event, null, 0, 0, params)
    }

    companion object {
        lateinit var appContext: Context

        private val instance = SdkCoreData()

        fun getInstance(): SdkCoreData = instance

        /**
         * The service is registered before onInit runs, so ServiceManager already returns it
         * during set-up; a second init replaces both the config and the registered service.
         */
        fun init(app: Application, config: SdkConfig) {
            appContext = app
            instance.config = config
            val pushService = PushService()
            ServiceManager.getInstance().register(IPushService::class.java, pushService)
            pushService.onInit(app, config)
        }
    }
}
