package com.bytedance.ttgame.module.push

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.util.isI18nFlavor
import com.bytedance.ttgame.module.push.api.ILocalPushCallback
import com.bytedance.ttgame.module.push.api.IPushCallback
import com.bytedance.ttgame.module.push.api.IPushService
import com.bytedance.ttgame.module.push.api.PushConfig
import com.bytedance.ttgame.module.push.api.PushInfo
import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData
import com.bytedance.ttgame.sdk.module.utils.NumberUtils
import com.google.gson.Gson
import sdk.base.SettingsFetcher
import sdk.base.SdkLogger
import sdk.base.ServiceManager
import sdk.optional.push.AlarmScheduler
import sdk.optional.push.PushManager
import java.util.Calendar
import java.util.UUID
import kotlin.random.Random

/**
 * push impl
 *
 * */
internal class PushService: IPushService {

    private var mAlarmMgr: AlarmManager? = null
    private var mLocalPushLimit = 6


    companion object {
        const val TAG = "gsdk_push_service"
        const val PUSH_SP_NAME = "tt_game_push"
        const val SETTINGS_ID = "GSDKPushSDK"
        const val EVENT_GSDK_PUSH_PROGRESS = "gsdk_push_status"

        const val KEY_TYPE = "type"
        const val KEY_ID = "id"
        const val KEY_REQUEST_CODE = "request_code"
        const val KEY_TITLE = "title"
        const val KEY_BODY = "text"
        const val KEY_TIME_INTERVAL = "time_interval"
        const val KEY_CALENDAR = "calendar"
        const val KEY_OPEN_URL = "open_url"
        const val KEY_EXTRA_STR = "extra_str"
        const val KEY_TRIGGER_AT_MILLIS = "trigger_at_millis"

        const val REPEAT_MONTH_BY_DAY_PUSH = 1
        const val REPEAT_MONTH_BY_WEEK_PUSH = 2
        const val REPEAT_WEEK_PUSH = 3
        const val REPEAT_DAY_PUSH = 4
        const val REPEAT_COUNT_DOWN_PUSH = 5
        const val TIMED_PUSH = 6
        const val COUNT_DOWN_PUSH = 7

        val logUtil = SdkLogger(TAG)

        fun get(): PushService = ServiceManager.getInstance().get(IPushService::class.java) as PushService

    }

    fun log(method: String, msg: String) {
        logUtil.info(method, msg)
    }

    override fun addPushCallback(callback: IPushCallback) {
        logUtil.info("addPushCallback",
                "callback: $callback callback size: ${PushManager.getInstance().callbacks.size}")
        // Callbacks are appended without any duplicate check, so registering the same one twice
        // adds it twice.
        PushManager.getInstance().callbacks.add(callback)
    }

    private fun init(context: Context, config: PushConfig) {
        PushManager.getInstance().init(context, config)
    }

    fun onInit(app: Context?, sdkConfig: SdkConfig) {
        val pushConfig = Gson().fromJson(sdkConfig.rawConfig.optString("push","{}"),TTPushConfig::class.java)
        // This is only checked in the i18n flavor: it tests whether a non-empty "google_api_key"
        // string resource exists. The result is only logged.
        val hasGoogleApiKey = if (isI18nFlavor()) app?.resources?.getIdentifier(
                "google_api_key",
                "string",
                app.packageName)?.let { it != 0 && app.resources.getString(it).isNotEmpty() } else false
        logUtil.debug("push_init","config: $pushConfig google: $hasGoogleApiKey")
        // A disabled or missing push config skips remote push init. Settings fetch and local push
        // restore still run either way.
        if (pushConfig != null && pushConfig.enable) {
            val pushAppName = pushConfig.pushAppName
            val pushChannelId = pushConfig.pushChannelId
            val pushChannelName = pushConfig.pushChannelName
            val pushBlackList = pushConfig.pushBlackList
            val appOverseaHost = pushConfig.appOverseaHost
            val redBadgeShow = pushConfig.redBadgeShow
            val redMaxShowTimes = pushConfig.redMaxShowTimes
            val redShowStrategy = pushConfig.redShowStrategy

            // This shadows the parsed TTPushConfig with the built PushConfig.
            // NumberUtils.getInteger falls back to 0 when appId is not numeric.
            val pushConfig = PushConfig.Builder(pushAppName)
                .pushAid(NumberUtils.getInteger(sdkConfig.appId, 0))
                .applogChannel(sdkConfig.channel)
                .pushChannelId(pushChannelId)
                .pushChannelName(pushChannelName)
                .awakenBlackList(pushBlackList)
                .setAppOverseaHost(appOverseaHost)
                .showRedBadge(redBadgeShow)
                .showRedTime(redMaxShowTimes)
                .setRedBadgeStrategy(redShowStrategy)
                .build()
            // This assumes app is non-null whenever push is enabled.
            init(app!!, pushConfig)
        }
        // Restoring local pushes does not wait for settings. It runs right after the asynchronous
        // fetch is requested.
        fetchSettings(app)
        restartLocalPush()
    }

    /**
     * Add Local Notification
     * @param title Title
     * @param body Body
     * @param timeInterval Time after which notification will be triggered [seconds]
     * @param identifier The same identifier means two pushes are the same kind and are not both active
     * @param pushInfo IPushCallback onNotificationClick will return this param
     */
    override fun addLocalNotification(title: String, body: String, timeInterval: Long, identifier: String?, pushInfo: PushInfo?, callback: ILocalPushCallback) {
        if(localPushNumberLimit(callback)) return
        logUtil.debug("addLocalNotification",
                "Local push ($title) will be start after $timeInterval s " +
                        "body: $body identifier: $identifier pushInfo: $pushInfo")
        // The AlarmManager is fetched lazily from the application context and cached. Each entry
        // point repeats this check, so none of them relies on onInit having run first.
        if (mAlarmMgr == null) {
            mAlarmMgr = SdkCoreData.appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        }
        // A null or empty identifier gets a random UUID, so such pushes never collide. A reused
        // identifier reaches AlarmScheduler with the same id.
        val id = if (identifier.isNullOrEmpty()) UUID.randomUUID().toString() else identifier

        AlarmScheduler
            .scheduleElapsed(mAlarmMgr,
                SystemClock.elapsedRealtime() + timeInterval * 1000,
                COUNT_DOWN_PUSH,
                id,
                title,
                body,
                0,
                pushInfo,
                0)
        callback.onSuccess(id)
    }

    /**
     * Add Local Notification
     * @param title Title
     * @param body Body
     * @param calendar The calendar that will trigger the push
     * @param identifier The same identifier means two pushes are the same kind and are not both active
     * @param pushInfo IPushCallback onNotificationClick will return this param
     */
    override fun addLocalNotification(title: String, body: String, calendar: Calendar, identifier: String?, pushInfo: PushInfo?, callback: ILocalPushCallback) {
        if(localPushNumberLimit(callback)) return
        val realTime = AlarmScheduler.resolveDateTime(calendar)
        logUtil.debug("addLocalNotification",
                "Local push ($title) will be start $realTime s " +
                        "body: $body identifier: $identifier pushInfo: $pushInfo")
        if (mAlarmMgr == null) {
            mAlarmMgr = SdkCoreData.appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        }
        val id = if (identifier.isNullOrEmpty()) UUID.randomUUID().toString() else identifier
        AlarmScheduler
            .scheduleWallClock(mAlarmMgr,
                realTime.timeInMillis,
                TIMED_PUSH,
                id,
                title,
                body,
                0,
                realTime,
                pushInfo,
                0)
        callback.onSuccess(id)
    }

    /**
     * Add Local Notification
     * @param title Title
     * @param body Body
     * @param timeInterval Time interval to next notifications [seconds]
     *                     You will get repeat push after than timeInterval time after this push is passed.
     * @param identifier The same identifier means two pushes are the same kind and are not both active
     * @param pushInfo IPushCallback onNotificationClick will return this param
     */
    override fun addRepeatLocalNotification(title: String, body: String, timeInterval: Long, identifier: String?, pushInfo: PushInfo?, callback: ILocalPushCallback) {
        if(localPushNumberLimit(callback)) return
        logUtil.debug("addRepeatLocalNotification",
                "Local push ($title) will be start after $timeInterval s " +
                        "body: $body identifier: $identifier pushInfo: $pushInfo")
        if (mAlarmMgr == null) {
            mAlarmMgr = SdkCoreData.appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        }
        val id = if (identifier.isNullOrEmpty()) UUID.randomUUID().toString() else identifier

        AlarmScheduler
            .scheduleElapsed(mAlarmMgr,
                SystemClock.elapsedRealtime() + timeInterval * 1000,
                REPEAT_COUNT_DOWN_PUSH,
                id,
                title,
                body,
                timeInterval * 1000,
                pushInfo,
                0)
        callback.onSuccess(id)
    }

    /**
     * Add Local Notification
     * @param title Title
     * @param body Body
     * @param calendar The calendar that will trigger the push
     * @param identifier The same identifier means two pushes are the same kind and are not both active
     * @param pushInfo IPushCallback onNotificationClick will return this param
     */
    override fun addRepeatDayLocalNotification(title: String, body: String, calendar: Calendar, identifier: String?, pushInfo: PushInfo?, callback: ILocalPushCallback) {
        if(localPushNumberLimit(callback)) return
        val realTime = AlarmScheduler.resolveDateTime(calendar)
        logUtil.debug("addRepeatDayLocalNotification",
                "Local push ($title) will be start $realTime " +
                        "body: $body identifier: $identifier pushInfo: $pushInfo")
        if (mAlarmMgr == null) {
            mAlarmMgr = SdkCoreData.appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        }
        val id = if (identifier.isNullOrEmpty()) UUID.randomUUID().toString() else identifier
        AlarmScheduler
            .scheduleWallClock(mAlarmMgr,
                if (realTime.after(Calendar.getInstance())) realTime.timeInMillis else realTime.timeInMillis + AlarmManager.INTERVAL_DAY,
                REPEAT_DAY_PUSH,
                id,
                title,
                body,
                AlarmManager.INTERVAL_DAY,
                realTime,
                pushInfo,
                0)
        callback.onSuccess(id)
    }

    /**
     * Add Local Notification
     * @param title Title
     * @param body Body
     * @param calendar The calendar that will trigger the push
     * @param identifier The same identifier means two pushes are the same kind and are not both active
     * @param pushInfo IPushCallback onNotificationClick will return this param
     */
    override fun addRepeatWeekLocalNotification(title: String, body: String, calendar: Calendar, identifier: String?, pushInfo: PushInfo?, callback: ILocalPushCallback) {
        if(localPushNumberLimit(callback)) return
        logUtil.debug("addRepeatWeekLocalNotification",
                "Local push ($title) calendar ${calendar.time} " +
                        "body: $body identifier: $identifier pushInfo: $pushInfo")
        if (mAlarmMgr == null) {
            mAlarmMgr = SdkCoreData.appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        }
        val id = if (identifier.isNullOrEmpty()) UUID.randomUUID().toString() else identifier
        AlarmScheduler
            .scheduleWallClock(mAlarmMgr,
                if (calendar.after(Calendar.getInstance())) calendar.timeInMillis else calendar.timeInMillis + AlarmManager.INTERVAL_DAY * 7,
                REPEAT_WEEK_PUSH,
                id,
                title,
                body,
                AlarmManager.INTERVAL_DAY * 7,
                calendar,
                pushInfo,
                0)
        callback.onSuccess(id)
    }

    /**
     * Add Local Notification
     * @param type Push type [REPEAT_MONTH_BY_DAY_PUSH is by date, REPEAT_MONTH_BY_WEEK_PUSH is by week]
     * @param title Title
     * @param body Body
     * @param calendar The first calendar of the push showed
     * @param identifier The same identifier means two pushes are the same kind and are not both active
     * @param pushInfo IPushCallback onNotificationClick will return this param
     */
    override fun addRepeatMonthLocalNotification(type: Int, title: String, body: String, calendar: Calendar, identifier: String?, pushInfo: PushInfo?, callback: ILocalPushCallback) {
        if(localPushNumberLimit(callback)) return
        // The calendar is printed unresolved: resolving an invalid non-lenient one throws, and that
        // is answered with -1002 below.
        logUtil.debug("addRepeatMonthLocalNotification",
                "Local push ($title) calendar $calendar " +
                        "body: $body identifier: $identifier pushInfo: $pushInfo")
        if (mAlarmMgr == null) {
            mAlarmMgr = SdkCoreData.appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        }
        val id = if (identifier.isNullOrEmpty()) UUID.randomUUID().toString() else identifier
        try {
            when (type) {
                REPEAT_MONTH_BY_DAY_PUSH -> {
                    val realTime = AlarmScheduler.resolveMonthDayTime(calendar)
                    AlarmScheduler
                        .scheduleWallClock(mAlarmMgr,
                            realTime.timeInMillis,
                            REPEAT_MONTH_BY_DAY_PUSH,
                            id,
                            title,
                            body,
                            AlarmManager.INTERVAL_DAY * 30,
                            realTime,
                            pushInfo,
                            0)
                }
                else -> {
                    val realTime = AlarmScheduler.resolveMonthWeekTime(calendar)
                    AlarmScheduler
                        .scheduleWallClock(mAlarmMgr,
                            realTime.timeInMillis,
                            REPEAT_MONTH_BY_WEEK_PUSH,
                            id,
                            title,
                            body,
                            AlarmManager.INTERVAL_DAY * 31,
                            realTime,
                            pushInfo,
                            0)
                }
            }
        }catch (e: IllegalArgumentException) {
            callback.onFail(-1002,SdkCoreData.appContext.resources.getString(R.string.gsdk_local_push_param_error))
            return
        }
        callback.onSuccess(id)
    }

    private fun localPushNumberLimit(callback: ILocalPushCallback): Boolean {
        val localNum = AlarmScheduler.getEntryCount()
        // This counts the entries already stored by AlarmScheduler against the limit. The default
        // limit is 6, and fetched settings may replace it. Reusing an existing identifier still
        // counts as a new add here.
        if(localNum >= mLocalPushLimit) {
            logUtil.error("localPushNumberLimit","${SdkCoreData.appContext.resources.getString(R.string.gsdk_local_push_limit_error)} limit: ${mLocalPushLimit} localNum: $localNum")
            // On -1004 the caller returns before scheduling, so onSuccess is never called for that
            // request.
            callback.onFail(-1004,SdkCoreData.appContext.resources.getString(R.string.gsdk_local_push_limit_error))
            return true
        }
        return false
    }

    /**
     * REMOVE Local Notification
     * @param identifier The same identifier means two pushes are the same kind and are not both active
     */
    override fun removeLocalNotification(identifier: String) {
        if (mAlarmMgr == null) {
            mAlarmMgr = SdkCoreData.appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        }
        val intent = Intent(SdkCoreData.appContext, AlarmReceiver::class.java)
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists. The stored entry is
        // still deleted afterwards, so removing an unknown id just clears the map.
        val pendingIntent = PendingIntent.getBroadcast(SdkCoreData.appContext,
            AlarmScheduler.getRequestCode(identifier), intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
        if (pendingIntent != null) {
            mAlarmMgr?.cancel(pendingIntent)
        }
        AlarmScheduler.deleteMap(identifier)
    }

    /**
     * REMOVE All Local Notification
     */
    override fun removeAllLocalNotification() {
        val list = AlarmScheduler.getAllEntries()
        // This iterates a snapshot returned by getAllEntries, while removeLocalNotification
        // deletes from the backing store.
        list?.entries?.forEach {
            removeLocalNotification(it.key)
        }
    }

    /**
     * Fetch push settings and apply the local push limit
     */
    private fun fetchSettings(context: Context?) {
        if(context==null) return
        SettingsFetcher.getInstance(context).requestSettings().observe { settings ->
            try {
                if (settings != null) {
                    val appSettings = settings.appSettings
                    val gSdkPushSDK = appSettings.getJSONObject("GSDKPushSDK")
                    logUtil.debug("fetchSettings", "settings: $gSdkPushSDK")
                    // A missing "GSDKPushSDK" object or "localPushMaxCount" key throws, and the
                    // catch below leaves the previous limit in place. The write happens in a
                    // settings callback, so adds made before it arrives use the default.
                    mLocalPushLimit = gSdkPushSDK.getInt("localPushMaxCount")
                }
            } catch (e: Exception) {
                logUtil.error("fetchSettings",e.localizedMessage)
            }
        }
    }

    /**
     * Start local push after restart
     */
    private fun restartLocalPush() {
        if (mAlarmMgr == null) {
            mAlarmMgr = SdkCoreData.appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        }
        val list = AlarmScheduler.getAllEntries()
        list?.let {
            logUtil.debug("restartLocalPush","$it")
            list.entries.forEach { entry ->
                val pushMap = AlarmScheduler.loadMap(entry.key)
                pushMap?.let { map ->
                    val intent = Intent(SdkCoreData.appContext, AlarmReceiver::class.java).apply {
                        putExtra(KEY_ID, entry.key)
                        // A missing or non-Long stored trigger time is sent as 0L.
                        putExtra(KEY_TRIGGER_AT_MILLIS, map.get(KEY_TRIGGER_AT_MILLIS) as? Long ?: 0L)
                    }
                    // Each stored entry gets an alarm due immediately, so AlarmReceiver sees every
                    // saved push on start-up, with the original trigger time passed in the intent
                    // extra. The request code is random, so these PendingIntents do not replace
                    // each other and cannot be found later through getRequestCode.
                    val pendingIntent = PendingIntent.getBroadcast(SdkCoreData.appContext, Random.nextInt(Int.MAX_VALUE), intent, PendingIntent.FLAG_IMMUTABLE)
                    mAlarmMgr?.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), pendingIntent)
                }
            }
        }
    }
}
