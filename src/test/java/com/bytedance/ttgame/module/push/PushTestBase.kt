/*
 * Base for the Robolectric push tests. start initialises the SDK core with a JSON config, drains
 * the main looper so work queued by init runs, and returns the IPushService the ServiceManager
 * then holds. Subclasses read scheduled alarms and posted notifications through the shadow
 * getters. fireNext triggers the earliest alarm and drains the looper again so its handler runs.
 */
package com.bytedance.ttgame.module.push

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.module.push.api.ILocalPushCallback
import com.bytedance.ttgame.module.push.api.IPushService
import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sdk.base.ServiceManager

/**
 * Starts the SDK as a game does, and reads what Robolectric's alarm and notification shadows hold.
 */
@RunWith(RobolectricTestRunner::class)
abstract class PushTestBase {

    val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read wraps a fresh shadow of the current AlarmManager.
     */
    val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    val notifications: List<Notification>
        get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /**
     * Records the outcome of one local-push request. id stays null until onSuccess and code stays
     * 0 until onFail. The failure message is dropped.
     */
    class Result : ILocalPushCallback {
        var id: String? = null
        var code = 0

        override fun onSuccess(id: String) {
            this.id = id
        }

        override fun onFail(code: Int, msg: String) {
            this.code = code
        }
    }

    fun start(rawConfig: String = "{}"): IPushService {
        SdkCoreData.init(app, SdkConfig("1234", "test", JSONObject(rawConfig)))
        // Runs whatever init posted to the main looper before the service is looked up.
        idle()
        // The !! fails the test at once with a NullPointerException if init registered no
        // IPushService.
        return ServiceManager.getInstance().get(IPushService::class.java)!!
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Fires the next scheduled alarm, as the system would, and returns its trigger time. */
    fun fireNext(): Long {
        // Throws NullPointerException when nothing is scheduled, so call it only after an alarm
        // has been set.
        val alarm = alarms.peekNextScheduledAlarm()!!
        alarms.fireAlarm(alarm)
        idle()
        return alarm.triggerAtMs
    }
}
