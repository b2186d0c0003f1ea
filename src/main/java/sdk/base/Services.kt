package sdk.base

import android.app.Application
import com.bytedance.ttgame.module.push.api.IPushService
import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData
import org.json.JSONObject

/**
 * The SDK's services, registered and looked up by interface.
 */
class ServiceManager private constructor() {

    /**
     * One service per interface. Registering again for the same interface replaces the earlier
     * service.
     */
    private val services = HashMap<Class<*>, Any>()

    fun <T : Any> register(type: Class<T>, service: T) {
        services[type] = service
    }

    /**
     * Returns null when nothing is registered for type.
     */
    fun <T : Any> get(type: Class<T>): T? = type.cast(services[type])

    companion object {
        private val instance = ServiceManager()

        fun getInstance(): ServiceManager = instance
    }
}

/**
 * Sends {"status": status} under event through the SDK's event log.
 */
fun IPushService.reportEvent(event: String, status: Int) {
    // Goes through SdkCoreData's appContext, so call this only after SdkCoreData.init.
    SdkCoreData.getInstance().sendLog(event, JSONObject().put("status", status))
}

interface CoreService {
    companion object {
        var instance: CoreService? = null
            private set

        fun setInstance(service: CoreService) {
            instance = service
        }
    }
}

class CoreServiceImpl : CoreService

interface ProcessService

class ProcessServiceImpl : ProcessService

object DeviceInfoManager {
    interface Provider

    var provider: Provider? = null
        private set

    fun setProvider(provider: Provider) {
        this.provider = provider
    }
}

/**
 * Set-up of the push process: keeps the callback that process hands push events to.
 */
object PushProcessInitializer {
    var callback: Any? = null
        private set

    /**
     * A later call replaces the kept callback.
     */
    fun init(app: Application, callback: Any) {
        this.callback = callback
    }
}
