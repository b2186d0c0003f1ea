package sdk.optional.push

import android.content.Context

/**
 * The app's identity for the push client: id, name and channel from the PushConfig being
 * initialised, versions from the package info.
 */
class ArmEnvironment(context: Context) {

    /**
     * The PushConfig is read once, at construction. Without one, the id is 0 and the strings are
     * empty.
     */
    private val config = PushManager.getInstance().pushConfig
    private val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)

    fun getAppId(): Int = config?.getPushAid() ?: 0

    fun getAppName(): String = config?.getPushAppName() ?: ""

    fun getChannel(): String = config?.getApplogChannel() ?: ""

    @Suppress("DEPRECATION")
    fun getVersionCode(): Int = packageInfo.versionCode

    fun getVersionName(): String = packageInfo.versionName ?: ""

    /**
     * Always equal to versionCode.
     */
    fun getUpdateVersionCode(): Int = getVersionCode()
}
