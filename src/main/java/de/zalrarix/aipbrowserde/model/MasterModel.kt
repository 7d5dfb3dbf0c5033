/*
 * Decodes the bundled release config at configure time and publishes it through a state flow, then
 * fetches an update message in a coroutine and adds it to that state only when its version is
 * higher. configure also resolves a public export directory and the private storage root, builds
 * one HTTP client and hands all of them to the AIP model. start and stop only forward to the AIP
 * model.
 */
package de.zalrarix.aipbrowserde.model

import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.internal.downloadBaseUrl
import de.zalrarix.system.StorageService
import de.zalrarix.system.getEngineFactory
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import net.swiftzer.semver.SemVer
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.lighthousegames.logging.logging

private val log = logging()

/**
 * Holds the release of this program and a newer release's update message, and configures, starts
 * and stops the AIP model.
 */
class MasterModel : KoinComponent {

    private val storageService: StorageService by inject()
    private val aipModel: AIPModel by inject()

    // The release data that ships with the program, and the update message beside the model
    // metadata on the download location.
    private val configResource = "/config.json"
    private val updateMessageUrl = "$downloadBaseUrl/aipde-update-message.json"

    private val jsonFormat = Json

    // Written only from configure: config synchronously, updateMessage later from the launched
    // coroutine, so observers can see a config with a null message first.
    private val _masterModelState = MutableStateFlow(MasterModelState())
    val masterModelState: StateFlow<MasterModelState> = _masterModelState.asStateFlow()

    // Only a directory name is given for exports; the private root is requested by passing null.
    fun configure(exportDirName: String, scope: CoroutineScope) {
        val exportDir = storageService.publicStoragePath(exportDirName)
        val rootStorageDir = storageService.privateStoragePath(null)
        // This one client serves both the AIP model and the update-message request below.
        val httpClient = HttpClient(getEngineFactory())
        aipModel.configure(rootStorageDir, exportDir, httpClient, scope)

        // Throws if the resource is absent or does not decode, and this happens before any fetch
        // is launched.
        val config = jsonFormat.decodeFromString<Config>(
            MasterModel::class.java.getResource(configResource)!!.readText()
        )
        _masterModelState.update { it.copy(config = config) }

        scope.launch {
            // Network errors, bad JSON and unparsable versions all land in the catch, are only
            // logged and leave updateMessage unset.
            try {
                val response = httpClient.get(updateMessageUrl)
                if (response.status.isSuccess()) {
                    val updateMessage = jsonFormat.decodeFromString<UpdateMessage>(response.bodyAsText())
                    // Only a release newer than this one is announced.
                    if (SemVer.parse(updateMessage.version) > SemVer.parse(config.release.version)) {
                        // For example, a message for 1.3.0 against a shipped 1.2.5 is stored,
                        // while an equal 1.2.5 is ignored.
                        _masterModelState.update { it.copy(updateMessage = updateMessage) }
                    }
                } else {
                    log.info { "No update message at '$updateMessageUrl': ${response.status}" }
                }
            } catch (e: Exception) {
                log.info { "Could not fetch update message from '$updateMessageUrl': ${e.message}" }
            }
        }
    }

    fun start() {
        aipModel.initialize()
    }

    fun stop() {
        aipModel.dispose()
    }
}
