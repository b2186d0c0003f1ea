/*
 * Checks that the local push limit follows the settings the SDK fetches at start. A file URL
 * serves the settings JSON, and a URL to a file that does not exist makes the fetch fail. Each
 * test adds countdown notifications until one is refused with code -1004.
 */
package com.bytedance.ttgame.module.push

import android.os.Looper
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.module.push.api.IPushService
import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.robolectric.Shadows.shadowOf
import sdk.base.ServiceManager

class SettingsTest : PushTestBase() {

    @get:Rule
    val folder = TemporaryFolder()

    /** Starts the SDK and waits until the fetched settings (or their failure) reach the main thread. */
    private fun startWithSettings(settings: String?): IPushService {
        // Null settings point at missing.json in the still-empty temporary folder, so reading it
        // fails.
        val url = settings?.let { folder.newFile().apply { writeText(it) }.toURI().toString() }
            ?: folder.root.toURI().resolve("missing.json").toString()
        SdkCoreData.init(app, SdkConfig("1234", "test", JSONObject().put("settings_url", url)))
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + 10_000
        // The fetch result reaches the main thread asynchronously. This polls every 5 ms, for at
        // most 10 seconds, until the main looper has queued work, and idle then runs it. If
        // nothing arrives, the loop simply ends at the deadline.
        while (looper.isIdle && System.currentTimeMillis() < deadline) Thread.sleep(5)
        idle()
        return ServiceManager.getInstance().get(IPushService::class.java)!!
    }

    /**
     * Returns one Result per request in call order, so index i holds the outcome of request i+1.
     */
    private fun addCountDowns(service: IPushService, count: Int) = (1..count).map {
        Result().also { result -> service.addLocalNotification("t", "body", 60L, null, null, result) }
    }

    @Test
    fun fetchedLocalPushMaxCountSetsTheLimit() {
        val results = addCountDowns(startWithSettings("""{"GSDKPushSDK": {"localPushMaxCount": 2}}"""), 3)

        assertNotNull(results[1].id)
        // With a limit of 2, the second add gets an id and the third is refused.
        assertEquals(-1004, results[2].code)
    }

    @Test
    fun settingsWithoutPushOrThatCannotBeReadKeepTheDefaultLimit() {
        listOf("""{"other": {}}""", null).forEach { settings ->
            val service = startWithSettings(settings)
            // Clears anything already scheduled, so that in both passes the count starts from
            // zero.
            service.removeAllLocalNotification()
            val results = addCountDowns(service, 7)

            // The default limit is 6: the sixth add succeeds and the seventh is refused.
            assertNotNull(results[5].id)
            assertEquals(-1004, results[6].code)
        }
    }
}
