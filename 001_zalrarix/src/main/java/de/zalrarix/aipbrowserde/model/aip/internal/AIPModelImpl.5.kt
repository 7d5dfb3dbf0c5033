package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.AIPModelState
import de.zalrarix.aipbrowserde.model.aip.AuxModelMetadata
import de.zalrarix.aipbrowserde.model.aip.PrimaryDevice
import de.zalrarix.aipbrowserde.model.aip.Version
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import net.swiftzer.semver.SemVer
import okio.FileSystem
import okio.Path
import okio.buffer
import okio.use
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.lighthousegames.logging.logging

private val log = logging("AIPModel")

/**
 * Model operations run on the stored coroutine scope and report results as messages instead of
 * throwing.
 */
class AIPModelImpl : KoinComponent, AIPModel, AIPCoreModel {

    private var coroutineScope: CoroutineScope? = null

    private val fileSystem: FileSystem = get()

    private lateinit var aipDBManager: AIPDBManager

    private lateinit var exportDir: Path

    private lateinit var userAuxModelMetadataFile: Path
    private lateinit var systemAuxModelMetadataFile: Path

    // Null properties are left out of the JSON, and missing keys for nullable properties decode as
    // null.
    private val jsonFormat = Json {
        explicitNulls = false
    }

    // Written into every export; import accepts any file whose major is at least 1, so "2.3.0"
    // passes and "0.9.1" is rejected.
    private val auxModelMetadataVersion = SemVer(1, 0, 0)

    private val _aipModelState = MutableStateFlow(AIPModelState())

    override fun deleteAllGeoInfos() {
        // With no coroutine scope set, nothing runs and no message is added.
        coroutineScope?.launch {
            try {
                aipDBManager.purgeAIPGeoInfos()
                addMessage(AIPModelMessageType.INFO, "Geo-info delete", "All geo-infos deleted.")
            } catch (e: Exception) {
                addMessage(AIPModelMessageType.ERROR, "Geo-info delete", "Could not delete all geo-infos.")
                log.error(e) { "Exception:" }
            }
        }
    }

    override fun importAuxModelMetadata() {
        coroutineScope?.launch {
            // The user's own metadata file takes precedence over the system one.
            if (fileSystem.exists(userAuxModelMetadataFile)) {
                importAuxModelMetadataFromFile(userAuxModelMetadataFile)
            }
            else if (fileSystem.exists(systemAuxModelMetadataFile)) {
                importAuxModelMetadataFromFile(systemAuxModelMetadataFile)
            }
            else {
                addMessage(
                    AIPModelMessageType.ERROR,
                    "Auxiliary model import",
                    "Import file does not exist."
                )
            }
        }
    }

    private fun importAuxModelMetadataFromFile(
        auxModelMetadataFile: Path,
        silent: Boolean = false
    ) {
        // Read, JSON and version-parse failures all end here as an error message plus a log entry
        // instead of propagating.
        try {
            if (fileSystem.exists(auxModelMetadataFile)) {
                val auxModelMetadataString =
                    fileSystem.read(auxModelMetadataFile) {
                        readUtf8()
                    }

                importAuxModelMetadataFromJsonString(auxModelMetadataString, silent)
            }
            else {
                addMessage(
                    AIPModelMessageType.ERROR,
                    "Auxiliary model import",
                    "Import file does not exist:<br>'$auxModelMetadataFile'."
                )
            }
        } catch (e: Exception) {
            addMessage(
                AIPModelMessageType.ERROR,
                "Auxiliary model import",
                "Could not import auxiliary model from<br>'$auxModelMetadataFile'."
            )
            log.error(e) { "Exception:" }
        }
    }

    private fun importAuxModelMetadataFromJsonString(
        jsonString: String,
        silent: Boolean = false
    ) {
        // The version is decoded on its own first, so the major-version check runs before the full
        // metadata is decoded.
        val version = jsonFormat.decodeFromString<Version>(jsonString)
        val jsonVersion = SemVer.parse(version.version)

        // Only metadata whose major version is not older than the current one is accepted.
        if (jsonVersion.major >= auxModelMetadataVersion.major) {
            val auxModelMetadata = jsonFormat.decodeFromString<AuxModelMetadata>(jsonString)

            val importNames = mutableListOf<String>()
            val skippedNames = mutableListOf<String>()
            val invalidNames = mutableListOf<String>()

            // The three name lists are filled during the transaction and read afterwards to build
            // the summary.
            aipDBManager.runInsideTransaction(
                importAuxModelMetadataTransaction(
                    auxModelMetadata = auxModelMetadata,
                    aipCoreModel = this,
                    importNames = importNames,
                    skippedNames = skippedNames,
                    invalidNames = invalidNames
                )
            )

            val message =
                importAuxModelMetadataMessage(
                    importNames = importNames,
                    skippedNames = skippedNames,
                    invalidNames = invalidNames,
                    auxModelMetadata = auxModelMetadata
                )

            // In silent mode the summary goes only to the log, not to the user messages.
            if (!silent) {
                addMessage(
                    AIPModelMessageType.INFO,
                    "Auxiliary model import",
                    message()
                )
            }
            else {
                log.info { message() }
            }
        }
        else {
            addMessage(
                AIPModelMessageType.ERROR,
                "Auxiliary model import",
                "AIP auxiliary model is not compatible with current software version."
            )
        }
    }

    override fun exportAuxModelMetadata() {
        coroutineScope?.launch {
            try {
                if (fileSystem.exists(exportDir)) {

                    // Runs before the read so that the exported references carry the updated
                    // effective dates.
                    aipDBManager.updateAllPageGeoInfoEffectiveIsoDate()

                    val pageGeoInfos = aipDBManager.getAllAIPPageGeoReferences()

                    val auxModelMetadata =
                        AuxModelMetadata(
                            version = auxModelMetadataVersion.toString(),
                            pageGeoInfos = pageGeoInfos
                        )

                    // Overwrites the user file, which import then prefers over the system file;
                    // use closes the buffer, flushing the JSON.
                    fileSystem.sink(userAuxModelMetadataFile).buffer().use {
                        it.writeUtf8(jsonFormat.encodeToString(auxModelMetadata))
                    }

                    addMessage(
                        AIPModelMessageType.INFO,
                        "Auxiliary model export",
                        "AIP auxiliary model exported to <br>'$userAuxModelMetadataFile'."
                    )
                }
                else {
                    addMessage(
                        AIPModelMessageType.ERROR,
                        "Auxiliary model export",
                        "No export directory exists at<br>'$exportDir'."
                    )
                }
            } catch (e: Exception) {
                addMessage(
                    AIPModelMessageType.ERROR,
                    "Auxiliary model export",
                    "Could not export auxiliary model to<br>'$exportDir'."
                )
                log.error(e) { "Exception:" }
            }
        }
    }

    override fun setPrimaryDevice(primaryDevice: PrimaryDevice) {
        aipDBManager.setPrimaryDevice(primaryDevice)
        // The fresh timestamp makes each new state unequal to the last, so StateFlow emits it even
        // when the same device is set again.
        _aipModelState.update { it.copy(timestamp = Clock.System.now(), primaryDevice = primaryDevice) }
    }
}
