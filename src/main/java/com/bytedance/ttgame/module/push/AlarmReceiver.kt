/*
 * Handles three kinds of broadcast for local pushes, told apart by action and extras. A tap
 * (ACTION_CLICK) goes to the registered IPushCallbacks and then opens the app, using only the
 * intent's extras. Any other broadcast reads the entry stored under its id. With a
 * KEY_TRIGGER_AT_MILLIS extra it only re-arms that entry at the given time. Otherwise it shows the
 * push, then deletes a one-shot entry or schedules the next alarm of a repeating one, on the
 * elapsed clock for count-downs and on wall-clock time for the rest.
 */
package com.bytedance.ttgame.module.push

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.bytedance.ttgame.module.push.PushService.Companion.COUNT_DOWN_PUSH
import com.bytedance.ttgame.module.push.PushService.Companion.KEY_BODY
import com.bytedance.ttgame.module.push.PushService.Companion.KEY_CALENDAR
import com.bytedance.ttgame.module.push.PushService.Companion.KEY_EXTRA_STR
import com.bytedance.ttgame.module.push.PushService.Companion.KEY_ID
import com.bytedance.ttgame.module.push.PushService.Companion.KEY_OPEN_URL
import com.bytedance.ttgame.module.push.PushService.Companion.KEY_REQUEST_CODE
import com.bytedance.ttgame.module.push.PushService.Companion.KEY_TIME_INTERVAL
import com.bytedance.ttgame.module.push.PushService.Companion.KEY_TITLE
import com.bytedance.ttgame.module.push.PushService.Companion.KEY_TRIGGER_AT_MILLIS
import com.bytedance.ttgame.module.push.PushService.Companion.KEY_TYPE
import com.bytedance.ttgame.module.push.PushService.Companion.REPEAT_COUNT_DOWN_PUSH
import com.bytedance.ttgame.module.push.PushService.Companion.REPEAT_DAY_PUSH
import com.bytedance.ttgame.module.push.PushService.Companion.REPEAT_MONTH_BY_DAY_PUSH
import com.bytedance.ttgame.module.push.PushService.Companion.REPEAT_WEEK_PUSH
import com.bytedance.ttgame.module.push.PushService.Companion.TIMED_PUSH
import com.bytedance.ttgame.module.push.api.PushInfo
import sdk.optional.push.AlarmScheduler
import sdk.optional.push.PushIntentHelper
import sdk.optional.push.PushManager
import java.util.Calendar

/**
 * Receives local push alarms, the re-arm broadcasts of restartLocalPush, and taps on shown pushes.
 */
class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Every broadcast needs the push id; one without it is dropped.
        val id = intent.getStringExtra(KEY_ID) ?: return
        // Taps are handled before the stored entry is read, because a one-shot push's entry is
        // deleted as soon as it is shown, yet its notification can still be tapped.
        if (intent.action == PushIntentHelper.ACTION_CLICK) {
            onClick(context, id, intent)
            return
        }
        // With no entry stored for the id, as after removal, nothing is shown or re-armed.
        val map = AlarmScheduler.loadMap(id) ?: return
        // Each cast expects the stored map to hold that key with that type; a missing or
        // differently typed value throws.
        val type = map[KEY_TYPE] as Int
        val title = map[KEY_TITLE] as String
        val text = map[KEY_BODY] as String
        val timeInterval = map[KEY_TIME_INTERVAL] as Long
        val calendar = map[KEY_CALENDAR] as Calendar?
        val pushInfo = PushInfo(map[KEY_OPEN_URL] as String, map[KEY_EXTRA_STR] as String)
        val requestCode = map[KEY_REQUEST_CODE] as Int
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val elapsed = type == COUNT_DOWN_PUSH || type == REPEAT_COUNT_DOWN_PUSH

        if (intent.hasExtra(KEY_TRIGGER_AT_MILLIS)) {
            // Restart: re-arm the stored entry at its own trigger time.
            val triggerAtMillis = intent.getLongExtra(KEY_TRIGGER_AT_MILLIS, 0L)
            if (elapsed) {
                AlarmScheduler.scheduleElapsed(alarmManager, triggerAtMillis, type, id, title, text,
                    timeInterval, pushInfo, requestCode)
            } else {
                AlarmScheduler.scheduleWallClock(alarmManager, triggerAtMillis, type, id, title, text,
                    timeInterval, calendar, pushInfo, requestCode)
            }
            return
        }

        PushService.logUtil.debug("onReceive", "show local push $id: $map")
        PushIntentHelper.showNotification(context, id, type, title, text, pushInfo.getOpenUrl(), pushInfo.getExt())
        when (type) {
            // One-shot types leave no entry behind, so no later broadcast can show them again.
            COUNT_DOWN_PUSH, TIMED_PUSH -> AlarmScheduler.deleteMap(id)
            // The stored interval is added unchanged, so it is in milliseconds: a 30-second repeat
            // is due again 30,000 ms after it fired.
            REPEAT_COUNT_DOWN_PUSH -> AlarmScheduler.scheduleElapsed(alarmManager,
                SystemClock.elapsedRealtime() + timeInterval, type, id, title, text, timeInterval,
                pushInfo, requestCode)
            else -> {
                val next = when (type) {
                    // Calendar-based repeats need the stored calendar, and a null one throws here;
                    // only the day and week rules roll a past time forward.
                    REPEAT_DAY_PUSH -> nextIfPast(AlarmScheduler.resolveTimeOfDay(calendar!!), 1)
                    REPEAT_WEEK_PUSH -> nextIfPast(AlarmScheduler.resolveWeekdayTime(calendar!!), 7)
                    // Any other type falls to the month-by-week rule.
                    REPEAT_MONTH_BY_DAY_PUSH -> AlarmScheduler.resolveMonthDayTime(calendar!!)
                    else -> AlarmScheduler.resolveMonthWeekTime(calendar!!)
                }
                AlarmScheduler.scheduleWallClock(alarmManager, next.timeInMillis, type, id, title, text,
                    timeInterval, calendar, pushInfo, requestCode)
            }
        }
    }

    /**
     * Changes the given Calendar in place and returns it, moving it forward by days when it is not
     * after now, so a time equal to now also moves; a daily 20:00 resolved at 21:00 today becomes
     * 20:00 tomorrow.
     */
    private fun nextIfPast(time: Calendar, days: Int): Calendar {
        if (!time.after(Calendar.getInstance())) {
            time.add(Calendar.DAY_OF_MONTH, days)
        }
        return time
    }

    /**
     * Callbacks run before the app is opened; type falls back to 0 when the tap intent has none.
     */
    private fun onClick(context: Context, id: String, intent: Intent) {
        val openUrl = intent.getStringExtra(KEY_OPEN_URL)
        val extra = intent.getStringExtra(KEY_EXTRA_STR)
        val pushInfo = PushInfo(openUrl, extra)
        PushManager.getInstance().callbacks.forEach { it.onNotificationClick(pushInfo) }
        context.startActivity(PushIntentHelper.buildClickIntent(context, id, openUrl,
            intent.getIntExtra(KEY_TYPE, 0), extra))
    }
}
