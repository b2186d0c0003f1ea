/*
 * Checks that init with push disabled still registers a push service, whose local notification is
 * scheduled as one alarm and reported back under the given id.
 */
package com.bytedance.ttgame.module.push

import org.junit.Assert.assertEquals
import org.junit.Test

class StartTest : PushTestBase() {

    @Test
    fun initRegistersPushServiceThatSchedulesLocalPush() {
        val service = start("""{"push": {"enable": false}}""")
        val result = Result()

        service.addLocalNotification("title", "body", 60L, "daily_reward", null, result)

        assertEquals("daily_reward", result.id)
        assertEquals(1, alarms.scheduledAlarms.size)
    }
}
