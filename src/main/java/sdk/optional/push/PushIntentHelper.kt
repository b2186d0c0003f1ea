/*
 * Builds and posts the SDK's notifications and the intents behind them. A shown push carries its
 * id, type, open url and extra into a broadcast to AlarmReceiver with ACTION_CLICK. That receiver
 * then opens the app through buildClickIntent with the same values. The notification id and the
 * request code both come from the push id's hashCode.
 */
package sdk.optional.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.bytedance.ttgame.module.push.AlarmReceiver
import com.bytedance.ttgame.module.push.PushService
import org.json.JSONObject
import java.util.UUID

object PushIntentHelper {

    /**
     * AlarmReceiver tells taps from alarm broadcasts by this action.
     */
    const val ACTION_CLICK = "com.bytedance.ttgame.module.push.CLICK"
    private const val CHANNEL_ID = "gsdk_push"

    /**
     * The app's launch intent, in a new task, carrying the push's id, open url, type and extra.
     */
    fun buildClickIntent(context: Context, id: String, openUrl: String?, pushType: Int, extra: String?): Intent =
        (context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(PushService.KEY_ID, id)
            .putExtra(PushService.KEY_OPEN_URL, openUrl)
            .putExtra(PushService.KEY_TYPE, pushType)
            .putExtra(PushService.KEY_EXTRA_STR, extra)

    /**
     * Shows a pass-through message: its data JSON's title, text and open_url.
     */
    fun handlePassThrough(context: Context?, data: String?, pushType: Int, extra: String?) {
        // A missing context or missing data shows nothing; malformed data makes JSONObject throw.
        if (context == null || data == null) return
        val json = JSONObject(data)
        // A random id gives each pass-through message its own notification instead of replacing an
        // earlier one; optString turns missing keys into empty strings.
        showNotification(context, UUID.randomUUID().toString(), pushType, json.optString(PushService.KEY_TITLE),
            json.optString(PushService.KEY_BODY), json.optString(PushService.KEY_OPEN_URL), extra)
    }

    /**
     * Posts a notification whose tap comes back to AlarmReceiver with the push's id, type, open url
     * and extra.
     */
    fun showNotification(context: Context, id: String, pushType: Int, title: String?, text: String?,
                         openUrl: String?, extra: String?) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a notification needs a channel, and creating one that already exists
            // is harmless, so it is done on every show.
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT))
            Notification.Builder(context, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context)
        }
        val click = Intent(context, AlarmReceiver::class.java).setAction(ACTION_CLICK)
            .putExtra(PushService.KEY_ID, id)
            .putExtra(PushService.KEY_TYPE, pushType)
            .putExtra(PushService.KEY_OPEN_URL, openUrl)
            .putExtra(PushService.KEY_EXTRA_STR, extra)
        // The tests check that this pending intent is immutable; with FLAG_UPDATE_CURRENT, a
        // second show for the same id updates the extras of that id's pending intent.
        builder.setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getBroadcast(context, id.hashCode(), click,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        // Reusing the id's hash means showing the same id again replaces its earlier notification.
        manager.notify(id.hashCode(), builder.build())
    }
}
