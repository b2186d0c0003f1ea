/*
 * Robolectric tests that add local pushes through the service returned by start, fire alarms from
 * the shadow AlarmManager, and then check the shown notifications, the remaining alarms and the
 * stored entry count. They cover the one-shot and repeating types, re-arming after a restart,
 * taps, removal and rejected adds.
 */
package com.bytedance.ttgame.module.push

import android.app.AlarmManager
import android.app.Notification
import android.content.Context
import android.os.SystemClock
import com.bytedance.ttgame.module.push.api.IPushCallback
import com.bytedance.ttgame.module.push.api.PushInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import sdk.optional.push.AlarmScheduler
import java.util.Calendar

class LocalPushTest : PushTestBase() {

    /**
     * A set of titles, so the checks do not depend on the order in which alarms fire.
     */
    private fun titles() = notifications.map { it.extras.getString(Notification.EXTRA_TITLE) }.toSet()

    /**
     * Two hours ahead, so wall-clock pushes start out in the future.
     */
    private fun inTwoHours() = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, 2) }

    @Test
    fun countDownAndTimedPushesShowOnceThenTheirEntryIsGone() {
        val service = start()
        service.addLocalNotification("countdown", "body", 60L, "cd", null, Result())
        service.addLocalNotification("timed", "body", inTwoHours(), "timed", null, Result())

        fireNext()
        fireNext()

        assertEquals(setOf("countdown", "timed"), titles())
        // One-shot types delete their entry once shown, so no entry and no alarm remain.
        assertEquals(0, AlarmScheduler.getEntryCount())
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun repeatCountDownShowsAndIsDueAgainAfterItsInterval() {
        start().addRepeatLocalNotification("repeat", "body", 30L, "repeat", null, Result())

        fireNext()

        assertEquals(setOf("repeat"), titles())
        // The repeat is re-armed one interval after firing on the elapsed clock: 30 seconds
        // becomes 30,000 ms.
        assertEquals(SystemClock.elapsedRealtime() + 30_000L, alarms.peekNextScheduledAlarm()!!.triggerAtMs)
    }

    @Test
    fun calendarRepeatsShowAndAreRearmedFromTheirCalendarUntilRemoved() {
        val service = start()
        val at = inTwoHours()
        service.addRepeatDayLocalNotification("day", "body", at, "day", null, Result())
        service.addRepeatWeekLocalNotification("week", "body", at, "week", null, Result())
        service.addRepeatMonthLocalNotification(PushService.REPEAT_MONTH_BY_DAY_PUSH, "month_day", "body", at, "month_day", null, Result())
        service.addRepeatMonthLocalNotification(PushService.REPEAT_MONTH_BY_WEEK_PUSH, "month_week", "body", at, "month_week", null, Result())
        val ids = listOf("day", "week", "month_day", "month_week")
        // Request codes taken before firing, to check at the end that re-arming keeps them.
        val codes = ids.map { AlarmScheduler.getRequestCode(it) }

        // Fires a snapshot of the alarms, then idles so the broadcasts are handled.
        alarms.scheduledAlarms.toList().forEach { alarms.fireAlarm(it) }
        idle()

        assertEquals(ids.toSet(), titles())
        // Keys each re-armed alarm by the push id in its pending intent's saved intent.
        val next = alarms.scheduledAlarms.associate {
            shadowOf(it.operation).savedIntent.getStringExtra(PushService.KEY_ID) to
                Calendar.getInstance().apply { timeInMillis = it.triggerAtMs }
        }
        val now = Calendar.getInstance()
        // Every re-armed time must lie ahead of now and keep the minute of the original calendar.
        ids.forEach {
            assertTrue(it, next.getValue(it).after(now))
            assertEquals(it, at[Calendar.MINUTE], next.getValue(it)[Calendar.MINUTE])
        }
        // A daily push set two hours ahead must come back at most one day away; the weekly one
        // keeps its weekday and the monthly-by-day one its day of month.
        assertTrue(next.getValue("day").timeInMillis - now.timeInMillis <= AlarmManager.INTERVAL_DAY)
        assertEquals(at[Calendar.DAY_OF_WEEK], next.getValue("week")[Calendar.DAY_OF_WEEK])
        assertEquals(at[Calendar.DAY_OF_MONTH], next.getValue("month_day")[Calendar.DAY_OF_MONTH])
        assertEquals(codes, ids.map { AlarmScheduler.getRequestCode(it) })

        ids.forEach { service.removeLocalNotification(it) }
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun restartRearmsEachStoredPushAtItsOwnTriggerTime() {
        start().addLocalNotification("countdown", "body", 600L, "cd", null, Result())
        val trigger = alarms.peekNextScheduledAlarm()!!.triggerAtMs
        val alarmManager = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Cancels every alarm while the stored entry stays, as if the alarms had been lost.
        alarms.scheduledAlarms.toList().forEach { alarmManager.cancel(it.operation!!) }

        // Starting again arms a restart broadcast for the stored entry, through an immutable
        // pending intent.
        start()
        assertTrue(shadowOf(alarms.peekNextScheduledAlarm()!!.operation).isImmutable)
        // Delivering that broadcast only re-arms the entry: nothing is shown yet.
        fireNext()

        assertTrue(notifications.isEmpty())
        val rearmed = alarms.peekNextScheduledAlarm()!!
        assertTrue(shadowOf(rearmed.operation).isImmutable)
        // The re-armed alarm keeps the original trigger time and the id's request code, instead of
        // starting a new 600-second count-down.
        assertEquals(trigger, rearmed.triggerAtMs)
        assertEquals(AlarmScheduler.getRequestCode("cd"), shadowOf(rearmed.operation).requestCode)
        fireNext()
        assertEquals(setOf("countdown"), titles())
    }

    @Test
    fun tappingAShownPushReachesTheCallbacksAndOpensTheApp() {
        val service = start()
        val clicked = mutableListOf<PushInfo>()
        service.addPushCallback(IPushCallback { clicked.add(it) })
        service.addLocalNotification("countdown", "body", 1L, "cd", PushInfo("game://shop", "ext"), Result())
        fireNext()
        assertTrue(shadowOf(notifications.single().contentIntent).isImmutable)

        // The tap reaches AlarmReceiver after the count-down's entry was deleted at show time, so
        // it relies on the notification's extras alone.
        notifications.single().contentIntent.send()
        idle()

        assertEquals("game://shop", clicked.single().getOpenUrl())
        assertEquals("ext", clicked.single().getExt())
        val started = shadowOf(app).nextStartedActivity
        assertEquals("cd", started.getStringExtra(PushService.KEY_ID))
        assertEquals("game://shop", started.getStringExtra(PushService.KEY_OPEN_URL))
        assertEquals(PushService.COUNT_DOWN_PUSH, started.getIntExtra(PushService.KEY_TYPE, 0))
        assertEquals("ext", started.getStringExtra(PushService.KEY_EXTRA_STR))
    }

    @Test
    fun removedPushesLeaveNoAlarmAndShowNothing() {
        val service = start()
        service.addLocalNotification("a", "body", 60L, "a", null, Result())
        val removedAlarm = alarms.peekNextScheduledAlarm()!!
        service.addRepeatLocalNotification("b", "body", 90L, "b", null, Result())
        service.addLocalNotification("c", "body", inTwoHours(), "c", null, Result())

        service.removeLocalNotification("a")
        // Sending the removed push's old pending intent shows nothing, since its entry is gone; b
        // and c keep their alarms.
        removedAlarm.operation!!.send()
        idle()
        assertTrue(notifications.isEmpty())
        assertEquals(2, alarms.scheduledAlarms.size)

        service.removeAllLocalNotification()
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertEquals(0, AlarmScheduler.getEntryCount())
    }

    @Test
    fun addsPastTheLimitOrWithAnInvalidMonthCalendarFail() {
        val service = start()
        // Six adds with no identifier succeed; a seventh while they are stored fails with -1004
        // and no id.
        repeat(6) { service.addLocalNotification("t", "body", 60L, null, null, Result()) }
        val seventh = Result()
        service.addLocalNotification("t", "body", 60L, null, null, seventh)
        assertEquals(-1004, seventh.code)
        assertNull(seventh.id)

        service.removeAllLocalNotification()
        // A non-lenient calendar set to day 32 is invalid, and the monthly add rejects it with
        // -1002 and no id.
        val invalidDay = Calendar.getInstance().apply {
            isLenient = false
            set(Calendar.DAY_OF_MONTH, 32)
        }
        val month = Result()
        service.addRepeatMonthLocalNotification(PushService.REPEAT_MONTH_BY_DAY_PUSH, "t", "body", invalidDay, "m", null, month)
        assertEquals(-1002, month.code)
        assertNull(month.id)
    }
}
