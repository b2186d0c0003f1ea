/*
 * A runnable walkthrough that prints what a game sees. Local pushes are added, fired and shown,
 * and a tap opens the app. Then a remote pass-through message and a remote tap are handed to the
 * handlers registered with the push client.
 */
package com.bytedance.ttgame.module.push

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.bytedance.ttgame.module.push.api.IPushCallback
import com.bytedance.ttgame.module.push.api.PushInfo
import org.json.JSONObject
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import sdk.optional.push.PushBody
import sdk.optional.push.PushRegistry
import java.io.File
import java.util.Calendar

/**
 * The example: a game and the push SDK, played under Robolectric.
 * Run with: mvn -B -ntp -q test -Dtest=PushExample
 */
class PushExample : PushTestBase() {

    private fun printShown() = notifications.forEach {
        println("shown: ${it.extras.getString(Notification.EXTRA_TITLE)} - ${it.extras.getString(Notification.EXTRA_TEXT)}")
    }

    private fun printStarted() = shadowOf(app).nextStartedActivity.extras!!.let { extras ->
        println("app opened with: " + extras.keySet().sorted().joinToString { "$it=${extras.get(it)}" })
    }

    @Test
    fun play() {
        // The settings come from a local file through its file: URI, set as settings_url in the
        // config below.
        val settings = File("stubs/settings.json").toURI()
        val push = start("""{"settings_url": "$settings", "push": {"enable": true, "pushAppName": "game"}}""")
        push.addPushCallback(IPushCallback { println("callback got: $it") })
        val result = Result()
        push.addLocalNotification("Energy is full", "Come back and play", 5L, "energy", null, result)
        println("countdown push added: ${result.id}")
        // Today at 20:00 for the daily push; its re-armed alarm stays scheduled after firing.
        val evening = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 20); set(Calendar.MINUTE, 0) }
        push.addRepeatDayLocalNotification("Daily reward", "Your reward is waiting", evening, "daily",
            PushInfo("game://reward", "day=1"), result)
        println("daily push added: ${result.id}")

        alarms.scheduledAlarms.toList().forEach { alarms.fireAlarm(it) }
        idle()
        printShown()
        println("alarms left: ${alarms.scheduledAlarms.size} (the daily one, re-armed for its next time)")

        // Tapping the daily push opens the app with its id, open url, type and extra.
        notifications.first { it.extras.getString(Notification.EXTRA_TITLE) == "Daily reward" }.contentIntent.send()
        idle()
        printStarted()

        // Takes the handlers registered with the remote push client, and clears earlier
        // notifications so the next print shows only the pass-through message.
        val client = PushRegistry.get().client!!.options
        (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
        val data = JSONObject().put("title", "Guild war").put("text", "Starts in 10 minutes").put("open_url", "game://guild")
        // The pass-through message's data JSON carries the title, text and open url to show.
        client.receiveHandler!!.onReceivePassThroughMsg(app, 1, PushBody("pass-1", null, "war=3", data))
        printShown()
        // A remote tap, whose opened app intent printStarted then prints.
        client.clickListener!!.onClick(app, 1, PushBody("remote-1", "game://shop", "sale=1", null))
        printStarted()
    }
}
