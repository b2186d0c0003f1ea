/*
 * Game-facing calls to register tap callbacks and to add or remove local pushes by identifier;
 * each add reports its id or a failure code to its ILocalPushCallback.
 */
package com.bytedance.ttgame.module.push.api;

import java.util.Calendar;

/**
 * Local and remote push as a game uses it; taken from ServiceManager after SdkCoreData.init.
 */
public interface IPushService {

    void addPushCallback(IPushCallback callback);

    void addLocalNotification(String title, String body, long timeInterval, String identifier, PushInfo pushInfo, ILocalPushCallback callback);

    void addLocalNotification(String title, String body, Calendar calendar, String identifier, PushInfo pushInfo, ILocalPushCallback callback);

    /**
     * In the tests the interval is in seconds: 30 re-arms the push 30,000 ms after it fires.
     */
    void addRepeatLocalNotification(String title, String body, long timeInterval, String identifier, PushInfo pushInfo, ILocalPushCallback callback);

    void addRepeatDayLocalNotification(String title, String body, Calendar calendar, String identifier, PushInfo pushInfo, ILocalPushCallback callback);

    void addRepeatWeekLocalNotification(String title, String body, Calendar calendar, String identifier, PushInfo pushInfo, ILocalPushCallback callback);

    /**
     * type selects the monthly rule, REPEAT_MONTH_BY_DAY_PUSH or REPEAT_MONTH_BY_WEEK_PUSH in the
     * tests.
     */
    void addRepeatMonthLocalNotification(int type, String title, String body, Calendar calendar, String identifier, PushInfo pushInfo, ILocalPushCallback callback);

    void removeLocalNotification(String identifier);

    void removeAllLocalNotification();
}
