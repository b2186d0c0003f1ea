/*
 * Checks how the push module wires up the remote push client when the config enables push. It
 * covers the host, process name and handler objects handed to the client builder, and the push and
 * badge settings written at init. It also calls each handler directly, as the stub client would on
 * delivery, to see what it does. Status reports are found in the lines the TeaAgent stub logs, as
 * event_v3 gsdk_push_status followed by a JSON status value.
 */
package com.bytedance.ttgame.module.push

import android.app.ActivityManager
import android.app.Notification
import android.content.Context
import android.os.Process
import com.bytedance.ttgame.module.push.api.IPushCallback
import com.bytedance.ttgame.module.push.api.PushInfo
import com.ss.android.common.applog.TeaAgent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import sdk.base.ProcessService
import sdk.base.ProcessServiceImpl
import sdk.base.PushProcessInitializer
import sdk.base.ServiceManager
import sdk.optional.push.BadgeSettings
import sdk.optional.push.PushBody
import sdk.optional.push.PushCallbackHandler
import sdk.optional.push.PushClient
import sdk.optional.push.PushClickHandler
import sdk.optional.push.PushEventLogger
import sdk.optional.push.PushExtensionHandler
import sdk.optional.push.PushReceiveHandler
import sdk.optional.push.PushRegistry
import sdk.optional.push.PushSettings

class RemotePushTest : PushTestBase() {

    private val host = "https://push.game.example"

    /**
     * Starts with push enabled and the test host, then reads back the builder the module passed to
     * the client it registered. The !! fails the test if no client was set.
     */
    private fun startPush(): PushClient.Builder {
        start("""{"push": {"enable": true, "pushAppName": "game", "appOverseaHost": "$host"}}""")
        return PushRegistry.get().client!!.options
    }

    /**
     * Only lines under the TeaAgent tag count, so each TeaAgent.onEvent call adds exactly one
     * entry.
     */
    private fun events() = ShadowLog.getLogsForTag(TeaAgent.TAG).map { it.msg }

    /**
     * The stub logs category, tag, label, value, extValue and JSON in that order. For status 3 the
     * check matches a line beginning event_v3 gsdk_push_status and ending {"status":3}, whatever
     * lies between.
     */
    private fun reported(status: Int) = events().any { it.startsWith("event_v3 gsdk_push_status") && it.endsWith("{\"status\":$status}") }

    @Test
    fun initHandsTheClientItsHostProcessAndHandlersAndReportsStatus0() {
        val client = startPush()

        assertEquals(host, client.host)
        assertEquals(app.packageName, client.processName)
        assertTrue(client.clickListener is PushClickHandler)
        assertTrue(client.receiveHandler is PushReceiveHandler)
        assertTrue(client.eventSender is PushEventLogger)
        assertTrue(client.extension is PushExtensionHandler)
        assertEquals(listOf(true, true, false), PushSettings.get().run { listOf(pushEnabled, notifyEnabled, keepAliveEnabled) })
        // The badge defaults arrive as a JSON string through updateSettings. settings stays null
        // if the module never calls it, and the !! then fails the test.
        val badge = BadgeSettings.getInstance(app).settings!!
        assertEquals(4, badge.getInt("max_show_times"))
        assertEquals("default_strategy", badge.getString("strategy"))
        assertTrue(reported(0))
    }

    @Test
    fun clickReportsStatus3AndOpensTheAppWithThePush() {
        // The click handler is invoked directly, since no push server is involved. It must both
        // report status 3 and start an activity carrying the push id, URL, type and extra.
        startPush().clickListener!!.onClick(app, 2, PushBody("42", "game://event", "ext", null))

        assertTrue(reported(3))
        val started = shadowOf(app).nextStartedActivity
        assertEquals("42", started.getStringExtra(PushService.KEY_ID))
        assertEquals("game://event", started.getStringExtra(PushService.KEY_OPEN_URL))
        assertEquals(2, started.getIntExtra(PushService.KEY_TYPE, 0))
        assertEquals("ext", started.getStringExtra(PushService.KEY_EXTRA_STR))
    }

    @Test
    fun passThroughReportsStatus1AndShowsAMessageWhoseTapReachesTheCallbacks() {
        val client = startPush()
        val clicked = mutableListOf<PushInfo>()
        // Registered before the message arrives, but it is expected to fire only once the shown
        // notification is tapped.
        PushService.get().addPushCallback(IPushCallback { clicked.add(it) })
        val data = JSONObject().put("title", "Event").put("text", "Starts now").put("open_url", "game://event")

        // The body's own openUrl is null. The open URL the callback must see therefore has to come
        // from the open_url field in data.
        client.receiveHandler!!.onReceivePassThroughMsg(app, 2, PushBody("43", null, "ext", data))

        assertTrue(reported(1))
        val shown = notifications.single()
        assertEquals("Event", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Starts now", shown.extras.getString(Notification.EXTRA_TEXT))
        // Sending the content intent acts as the tap, and idle lets the main-thread work it causes
        // reach the callback.
        shown.contentIntent.send()
        idle()
        assertEquals("game://event", clicked.single().getOpenUrl())
        assertEquals("ext", clicked.single().getExt())
    }

    @Test
    fun eventLoggerForwardsToBothSendLogFormsAndToTeaAgent() {
        val sink = startPush().eventSender!!
        // Drops the init-time status lines, so the counts below cover only these calls.
        ShadowLog.clear()

        sink.sendLog("push_show", JSONObject().put("id", 1))
        // One sendLog must reach TeaAgent twice, each time logged with category event_v3, label
        // null and both values 0.
        assertEquals(2, events().count { it == "event_v3 push_show null 0 0 {\"id\":1}" })
        sink.onEvent(app, "push", "click", "label", 1L, 2L, null)
        // onEvent adds exactly one more line (2 plus 1), with its arguments passed through
        // unchanged.
        assertEquals(3, events().size)
        assertEquals("push click label 1 2 null", events().last())
    }

    @Test
    fun pushProcessInitialisesItsCallbackAndRegistersProcessService() {
        val activityManager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Listing the current pid as the :push process makes init take the push-process path.
        shadowOf(activityManager).setProcesses(listOf(ActivityManager.RunningAppProcessInfo(
            app.packageName + ":push", Process.myPid(), arrayOf(app.packageName))))

        assertEquals(app.packageName + ":push", startPush().processName)

        assertTrue(PushProcessInitializer.callback is PushCallbackHandler)
        assertTrue(ServiceManager.getInstance().get(ProcessService::class.java) is ProcessServiceImpl)
    }
}
