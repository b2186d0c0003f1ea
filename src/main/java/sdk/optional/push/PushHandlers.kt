package sdk.optional.push

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import sdk.base.DeviceInfoManager

/**
 * The types PushManager hands to the push client and the SDK base, with no behaviour of their own.
 */
class DeviceInfoProvider(val context: Context) : DeviceInfoManager.Provider

class PushListener

class PushExtensionHandler(val context: Context)

class PushCallbackHandler

/**
 * Every callback is empty, so registering this changes nothing for activities.
 */
class ActivityTracker : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
