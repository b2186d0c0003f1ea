/*
 * Schedules exact wake-up alarms that fire AlarmReceiver and computes their trigger times from
 * partial calendar values. Each alarm's details are kept in the "tt_game_push" preferences file
 * under a caller-supplied id. Both schedule methods choose an AlarmManager call by API level and
 * get their PendingIntent from createAlarmIntent, which writes the detail map before returning the
 * intent. The intent carries only the id and request code, so the other details are read back with
 * loadMap, while getRequestCode, deleteMap and the entry queries use the same file. The resolve
 * methods only build Calendar values and store nothing.
 */
package sdk.optional.push

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import com.bytedance.ttgame.module.push.AlarmReceiver
import com.bytedance.ttgame.module.push.PushService
import com.bytedance.ttgame.module.push.api.PushInfo
import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData

import sdk.base.SpUtils

import java.io.Serializable
import java.util.Calendar

import kotlin.random.Random

import timber.log.Timber

object AlarmScheduler {

/**
 * ELAPSED_REALTIME_WAKEUP measures triggerAtMillis on the elapsedRealtime clock (time since boot),
 * not wall-clock time, so no calendar is stored. On M and later, setExactAndAllowWhileIdle also
 * fires in Doze. From KitKat, setExact is needed because plain set became inexact, and below
 * KitKat plain set is already exact. Every call goes through ?., so a null alarmManager also skips
 * the argument: createAlarmIntent never runs and nothing is saved.
 */
fun scheduleElapsed(
    alarmManager: AlarmManager?,
    triggerAtMillis: Long,
    type: Int,
    id: String,
    title: String,
    message: String,
    timeInterval: Long,
    pushInfo: PushInfo?,
    requestCode: Int
) {
    when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
            alarmManager?.setExactAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                triggerAtMillis,
                createAlarmIntent(
                    type, id, title, message, timeInterval,
                    null, pushInfo, triggerAtMillis, requestCode
                )
            )
        }
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT -> {
            alarmManager?.setExact(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                triggerAtMillis, createAlarmIntent(
                    type, id, title, message, timeInterval,
                    null, pushInfo, triggerAtMillis, requestCode
                )
            )
        }
        else -> {
            alarmManager?.set(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                triggerAtMillis,
                createAlarmIntent(
                    type, id, title, message, timeInterval,
                    null, pushInfo, triggerAtMillis, requestCode
                )
            )
        }
    }
}

/**
 * This uses the same version dispatch as scheduleElapsed but with RTC_WAKEUP, so triggerAtMillis
 * is in epoch milliseconds, such as a Calendar's timeInMillis, and the calendar is saved with the
 * other details.
 */
fun scheduleWallClock(
    alarmManager: AlarmManager?,
    triggerAtMillis: Long,
    type: Int,
    id: String,
    title: String,
    message: String,
    timeInterval: Long,
    calendar: Calendar?,
    pushInfo: PushInfo?,
    requestCode: Int
) {
    when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
            alarmManager?.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerAtMillis, createAlarmIntent(
                    type, id, title, message, timeInterval,
                    calendar, pushInfo, triggerAtMillis, requestCode
                )
            )
        }
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT -> {
            alarmManager?.setExact(
                AlarmManager.RTC_WAKEUP,
                triggerAtMillis, createAlarmIntent(
                    type, id, title, message, timeInterval,
                    calendar, pushInfo, triggerAtMillis, requestCode
                )
            )
        }
        else -> {
            alarmManager?.set(
                AlarmManager.RTC_WAKEUP,
                triggerAtMillis,
                createAlarmIntent(
                    type, id, title, message, timeInterval,
                    calendar, pushInfo, triggerAtMillis, requestCode
                )
            )
        }
    }
}

/**
 * Returns the broadcast PendingIntent for an alarm and, as a side effect, overwrites the saved map
 * for id. A request code of 0 counts as unassigned and is replaced by a random value in 0 until
 * Int.MAX_VALUE. Because getRequestCode returns 0 for an unknown id, its result can be passed
 * straight in.
 */
fun createAlarmIntent(
    type: Int,
    id: String,
    title: String,
    message: String,
    timeInterval: Long,
    calendar: Calendar?,
    pushInfo: PushInfo?,
    triggerAtMillis: Long,
    requestCodeIn: Int
): PendingIntent {
    val requestCode = if (requestCodeIn == 0) {
        Random.nextInt(Int.MAX_VALUE)
    } else {
        requestCodeIn
    }
    // The chosen request code is stored so a later call for the same id can reuse it through
    // getRequestCode. A null pushInfo stores empty strings for open_url and extra_str.
    saveMap(
        id, mapOf(
            "type" to type, "request_code" to requestCode, "title" to title,
            "text" to message, "time_interval" to timeInterval,
            "calendar" to calendar, "open_url" to (pushInfo?.getOpenUrl() ?: ""),
            "extra_str" to (pushInfo?.getExt() ?: ""),
            "trigger_at_millis" to triggerAtMillis
        )
    )
    val intent = Intent(SdkCoreData.appContext, AlarmReceiver::class.java)
        .apply {
            putExtra("id", id)
            putExtra("request_code", requestCode)
        }
    // PendingIntents with the same request code and an equal intent are the same one.
    // FLAG_UPDATE_CURRENT then replaces the extras, and AlarmManager cancels any alarm already set
    // with that PendingIntent before setting the new one.
    return PendingIntent.getBroadcast(
        SdkCoreData.appContext,
        requestCode,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
}

/**
 * Logs the map and then writes all of it under localId in "tt_game_push"; loadMap and deleteMap
 * use the same file and key.
 */
fun saveMap(localId: String, saveMap: Map<String, Serializable?>) {
    PushService.get().log("setSharedPreferenceMap", "map: $saveMap")
    SpUtils.putMap(
        "tt_game_push",
        SdkCoreData.appContext,
        localId,
        saveMap
    )
}

fun loadMap(localId: String): Map<String, Serializable>? {
    return SpUtils.getMap("tt_game_push", SdkCoreData.appContext, localId)
}

fun deleteMap(localId: String) {
    SpUtils.remove("tt_game_push", localId, SdkCoreData.appContext)
}

/**
 * Gives 0 when no map is stored for localId or when its request_code is not an Int.
 */
fun getRequestCode(localId: String): Int {
    return loadMap(localId)?.get("request_code") as? Int ?: 0
}

/**
 * Reads the preferences file directly rather than through SpUtils, so values appear in whatever
 * form SpUtils stored them. getEntryCount counts the keys and gives 0 when the map is null.
 */
fun getAllEntries(): Map<String, *>? = SdkCoreData.appContext
    .getSharedPreferences("tt_game_push", Context.MODE_PRIVATE).all

fun getEntryCount() = getAllEntries()?.size ?: 0

/**
 * Keeps today's date and copies only hour, minute and second from expected, while milliseconds
 * stay those of now. Nothing moves the result forward. Example: at 14:00, expected 09:30:00 gives
 * 09:30:00 today, which is already before now.
 */
fun resolveTimeOfDay(expected: Calendar): Calendar {
    val realCalendar = Calendar.getInstance().also {
        it.timeInMillis = System.currentTimeMillis()
        it[Calendar.HOUR_OF_DAY] = expected[Calendar.HOUR_OF_DAY]
        it[Calendar.MINUTE] = expected[Calendar.MINUTE]
        it[Calendar.SECOND] = expected[Calendar.SECOND]
    }
    Timber.tag("gsdk_push_service").w("getRealCalendarByHMS: ${realCalendar.time}")
    return realCalendar
}

/**
 * Copies the full date and time from expected onto a fresh Calendar, so the millisecond is the
 * only field taken from now.
 */
fun resolveDateTime(expected: Calendar): Calendar {
    val realCalendar = Calendar.getInstance().also {
        it.timeInMillis = System.currentTimeMillis()
        it[Calendar.YEAR] = expected[Calendar.YEAR]
        it[Calendar.MONTH] = expected[Calendar.MONTH]
        it[Calendar.DAY_OF_MONTH] = expected[Calendar.DAY_OF_MONTH]
        it[Calendar.HOUR_OF_DAY] = expected[Calendar.HOUR_OF_DAY]
        it[Calendar.MINUTE] = expected[Calendar.MINUTE]
        it[Calendar.SECOND] = expected[Calendar.SECOND]
    }
    Timber.tag("gsdk_push_service").w("getRealCalendarByYMDHMS: ${realCalendar.time}")
    return realCalendar
}

/**
 * Setting DAY_OF_WEEK moves within the current week as the default locale defines it, so the
 * result can fall earlier in this week, and nothing here moves it forward.
 */
fun resolveWeekdayTime(expected: Calendar): Calendar {
    val realCalendar = Calendar.getInstance().also {
        it.timeInMillis = System.currentTimeMillis()
        it[Calendar.DAY_OF_WEEK] = expected[Calendar.DAY_OF_WEEK]
        it[Calendar.HOUR_OF_DAY] = expected[Calendar.HOUR_OF_DAY]
        it[Calendar.MINUTE] = expected[Calendar.MINUTE]
        it[Calendar.SECOND] = expected[Calendar.SECOND]
    }
    Timber.tag("gsdk_push_service").w("getRealCalendarByDHMS: ${realCalendar.time}")
    return realCalendar
}

/**
 * Builds the next time, strictly after now, that has expected's day of month and time. Example: on
 * 20 March at 10:00, day 15 at 09:00 first gives 15 March, which is not after now, so a month is
 * added to give 15 April.
 */
fun resolveMonthDayTime(expected: Calendar): Calendar {
    val realCalendar = Calendar.getInstance().also {
        it.timeInMillis = System.currentTimeMillis()
        it[Calendar.DAY_OF_MONTH] = expected[Calendar.DAY_OF_MONTH]
        it[Calendar.HOUR_OF_DAY] = expected[Calendar.HOUR_OF_DAY]
        it[Calendar.MINUTE] = expected[Calendar.MINUTE]
        it[Calendar.SECOND] = expected[Calendar.SECOND]
    }
    if (!realCalendar.after(Calendar.getInstance())) {
        realCalendar.add(Calendar.MONTH, 1)
    }
    // Calendar is lenient by default, so a day that the month lacks spills into the next month,
    // and the loop sets the day again until it holds. Example: day 31 in April becomes 1 May, then
    // setting 31 again gives 31 May.
    while (realCalendar[Calendar.DAY_OF_MONTH] != expected[Calendar.DAY_OF_MONTH]) {
        realCalendar[Calendar.DAY_OF_MONTH] = expected[Calendar.DAY_OF_MONTH]
    }
    Timber.tag("gsdk_push_service").w("getRealCalendarByMDHMS: ${realCalendar.time}")
    return realCalendar
}

/**
 * Aims for expected's week of month, weekday and time, a month later if that is not after now. If
 * normalisation leaves the week or weekday different from expected, a month is picked from now
 * plus one month by the cases below. Week and weekday are then set again. Weekdays compare by
 * number, Sunday 1 to Saturday 7.
 */
fun resolveMonthWeekTime(expected: Calendar): Calendar {
    val realCalendar = Calendar.getInstance().also {
        it.timeInMillis = System.currentTimeMillis()
        it[Calendar.WEEK_OF_MONTH] = expected[Calendar.WEEK_OF_MONTH]
        it[Calendar.DAY_OF_WEEK] = expected[Calendar.DAY_OF_WEEK]
        it[Calendar.HOUR_OF_DAY] = expected[Calendar.HOUR_OF_DAY]
        it[Calendar.MINUTE] = expected[Calendar.MINUTE]
        it[Calendar.SECOND] = expected[Calendar.SECOND]
    }
    if (!realCalendar.after(Calendar.getInstance())) {
        realCalendar.add(Calendar.MONTH, 1)
    }
    if (realCalendar[Calendar.WEEK_OF_MONTH] != expected[Calendar.WEEK_OF_MONTH] ||
        realCalendar[Calendar.DAY_OF_WEEK] != expected[Calendar.DAY_OF_WEEK]
    ) {
        val tempCalendar = when {
            // Moves a month at a time while the weekday number of the 1st is greater than the
            // expected one. Example: with Monday (2) expected, a month starting on Wednesday (4)
            // is skipped.
            expected[Calendar.WEEK_OF_MONTH] == 1 -> {
                Calendar.getInstance().also {
                    it.timeInMillis = System.currentTimeMillis()
                    it.add(Calendar.MONTH, 1)
                    it[Calendar.DAY_OF_MONTH] = 1
                    while (it[Calendar.DAY_OF_WEEK] > expected[Calendar.DAY_OF_WEEK]) {
                        it.add(Calendar.MONTH, 1)
                    }
                }
            }
            // Jumps to the last day of each following month. It stops once that day lies past week
            // 5 or its weekday number is at least the expected one. Example: a last day on a
            // Tuesday (3) in week 5, with Thursday (5) expected, keeps the loop going.
            expected[Calendar.WEEK_OF_MONTH] == 5 -> {
                Calendar.getInstance().also {
                    it.timeInMillis = System.currentTimeMillis()
                    do {
                        it.add(Calendar.MONTH, 1)
                        it[Calendar.DAY_OF_MONTH] =
                            it.getActualMaximum(Calendar.DAY_OF_MONTH)
                    } while (it[Calendar.WEEK_OF_MONTH] <= 5 &&
                        it[Calendar.DAY_OF_WEEK] < expected[Calendar.DAY_OF_WEEK]
                    )
                }
            }
            // Stops only at a month whose last day is in week 6 and falls on or after the expected
            // weekday.
            expected[Calendar.WEEK_OF_MONTH] == 6 -> {
                Calendar.getInstance().also {
                    it.timeInMillis = System.currentTimeMillis()
                    do {
                        it.add(Calendar.MONTH, 1)
                        it[Calendar.DAY_OF_MONTH] =
                            it.getActualMaximum(Calendar.DAY_OF_MONTH)
                    } while (it[Calendar.WEEK_OF_MONTH] != 6 ||
                        it[Calendar.DAY_OF_WEEK] < expected[Calendar.DAY_OF_WEEK]
                    )
                }
            }
            else -> {
                // Any other week number takes the month after now with no further check.
                Calendar.getInstance().also {
                    it.timeInMillis = System.currentTimeMillis()
                    it.add(Calendar.MONTH, 1)
                }
            }
        }
        // Only year and month come from tempCalendar. Week and weekday are set again from
        // expected, and the hour, minute and second set earlier are kept.
        realCalendar[Calendar.YEAR] = tempCalendar[Calendar.YEAR]
        realCalendar[Calendar.MONTH] = tempCalendar[Calendar.MONTH]
        realCalendar[Calendar.WEEK_OF_MONTH] = expected[Calendar.WEEK_OF_MONTH]
        realCalendar[Calendar.DAY_OF_WEEK] = expected[Calendar.DAY_OF_WEEK]
    }
    Timber.tag("gsdk_push_service").w("getRealCalendarByMWDHMS: ${realCalendar.time}")
    return realCalendar
}

}
