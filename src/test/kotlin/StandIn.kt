import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.context.GlobalContext
import stubs.aip.AipEdition
import stubs.aip.AipStandInServer
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files

/**
 * Shared test fixture: the AIP stand-in server on a free port and ONE model per JVM, started as main starts it
 * (ModelBridge.initialize/configure/start) with a temporary user.home. Touch [StandIn] before any model class.
 */
object StandIn {
    val port: Int = ServerSocket(0).use { it.localPort }
    val home: File = Files.createTempDirectory("aipde-home").toFile()
    private var server: AipStandInServer? = null

    /** The edition the stand-in serves (or served last). */
    var edition: Int = 1
        private set

    init {
        System.setProperty("java.awt.headless", "true")
        System.setProperty("org.slf4j.simpleLogger.log.org.apache.pdfbox", "error") // its font fallback warnings
        System.setProperty("user.home", home.path)
        System.setProperty("aipde.siteBaseUrl", "http://127.0.0.1:$port")
        System.setProperty("aipde.downloadBaseUrl", "http://127.0.0.1:$port/OpenData/AIPBrowserDE")
        edition(1)
        ModelBridge.initialize(arrayOf("--logToFile", "false"))
        ModelBridge.configure()
        ModelBridge.start()
    }

    val aipModel: AIPModel get() = GlobalContext.get().get()

    /** (Re)starts the stand-in on the same port, serving [edition] (1 or 2) and an update message of [updateVersion]. */
    fun edition(edition: Int = this.edition, updateVersion: String = "1.0.0") {
        stop()
        this.edition = edition
        server = AipStandInServer(port, AipEdition(edition, updateVersion)).also { it.start() }
    }

    /** Stops the stand-in: the site and the downloads become unreachable. */
    fun stop() {
        server?.stop()
        server = null
    }

    /** Waits (at most [timeoutMs]) until the model's state fulfils [predicate] and returns that state. */
    fun awaitState(timeoutMs: Long = 120_000, predicate: (AIPModelState) -> Boolean): AIPModelState =
        runBlocking { withTimeout(timeoutMs) { aipModel.aipModelState.first(predicate) } }
}
