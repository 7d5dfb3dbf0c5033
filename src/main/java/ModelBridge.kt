/*
 * Singleton that sends initialize, configure, start and stop calls on to one shared
 * ModelBridgeImpl.
 */
import de.zalrarix.aipbrowserde.model.ModelBridgeImpl

object ModelBridge {
    private val bridge = ModelBridgeImpl()
    private var initialized = false

    fun initialize(args: Array<String>) {
        // The flag is set before delegating, so later calls do nothing, even with different args
        // or after a failed first call.
        if (!initialized) {
            initialized = true
            bridge.initialize(args)
        }
    }

    fun configure() {
        bridge.configure()
    }

    fun start() {
        bridge.start()
    }

    fun stop() {
        bridge.stop()
    }
}
