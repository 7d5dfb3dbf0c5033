package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.AIPLang
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.AIPModelState
import de.zalrarix.core.net.ResourceDownloader
import de.zalrarix.system.ImageFactoryService
import de.zalrarix.system.StorageService
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import net.swiftzer.semver.SemVer
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import kotlin.time.TimeSource

class AIPModelImpl : AIPModel, AIPCoreModel, KoinComponent {

    private val baseGeoInfoUpdateExport = "aipde-geo-info-updates-required.csv"

    private var coroutineScope: CoroutineScope? = null

    private val storageService: StorageService by inject()
    private val imageFactoryService: ImageFactoryService by inject()

    /**
     * Resolved at construction, so Koin must already provide StorageService when this class is
     * created.
     */
    internal val fileSystem: FileSystem = storageService.fileSystem

    @OptIn(ExperimentalSerializationApi::class)
    private val jsonFormat = Json {
        prettyPrint = true
        // Null properties are left out when encoding, and absent ones decode as null.
        explicitNulls = false
    }

    private val aipImporter = AIPImporter()

    internal val aipPageExporter = AIPPageExporter(fileSystem)
    internal lateinit var aipDBManager: AIPDBManager
    internal lateinit var aipTripKitInteractionModel: AIPTripKitInteractionModel
    internal lateinit var rootStorageDir: Path
    private lateinit var httpClient: HttpClient
    internal lateinit var exportDir: Path
    private lateinit var systemCoreModelMetadataFile: Path
    private lateinit var userAuxModelMetadataFile: Path
    private lateinit var systemAuxModelMetadataFile: Path
    private lateinit var tripKitConfigFile: Path

    private val coreModelMetadataName = "aipde-core-model-metadata.json"
    private val coreModelMetadataUrl = "https://downloads.example/OpenData/AIPBrowserDE/$coreModelMetadataName"
    private val coreModelMetadataVersion = SemVer.parse("1.0.0")

    private val diffOfCoreModelMetadataName = "aipde-core-model-metadata__diff.csv"

    private val auxModelMetadataName = "aipde-aux-model-metadata.json"
    private val auxModelMetadataUrl = "https://downloads.example/OpenData/AIPBrowserDE/$auxModelMetadataName"
    internal val auxModelMetadataVersion = SemVer.parse("1.0.0")

    private val tripKitConfigName = "trip-kit-config.json"
    private val tripKitConfigVersion = SemVer.parse("1.0.2")

    private var needsInitialization = true

    internal val _aipModelState = MutableStateFlow(AIPModelState())
    override val aipModelState: StateFlow<AIPModelState> = _aipModelState.asStateFlow()
    override val language: AIPLang
        get() = _aipModelState.value.language

    internal val _geoReferenceUpdateState = MutableStateFlow(GeoReferenceUpdate("", null))

    override fun configure(
        rootStorageDir: String,
        exportDir: String,
        httpClient: HttpClient,
        coroutineScope: CoroutineScope
    ) {
        // configure must run before initialize or any reset, because the lateinit paths and client
        // set here are read there.
        this.coroutineScope = coroutineScope
        this.rootStorageDir = rootStorageDir.toPath()
        this.exportDir = exportDir.toPath()
        this.httpClient = httpClient
        systemCoreModelMetadataFile = this.rootStorageDir.resolve(coreModelMetadataName)
        // System metadata lives under rootStorageDir, while user metadata and the trip-kit config
        // live under exportDir.
        systemAuxModelMetadataFile = this.rootStorageDir.resolve(auxModelMetadataName)
        userAuxModelMetadataFile = this.exportDir.resolve(auxModelMetadataName)
        tripKitConfigFile = this.exportDir.resolve(tripKitConfigName)
    }

    override fun initialize() {
        if (needsInitialization) {
            // Cleared before the launch, so repeated calls start initialization only once.
            needsInitialization = false
            _aipModelState.update {
                it.copy(inProgress = true)
            }
            coroutineScope?.launch {
                initializeAIPModel()
            }
        }
    }

    private suspend fun collectAIPCoreModelFromServer() {
        try {
            log.debug { "Fetching AIP core model from: '$coreModelMetadataUrl'" }
            val downloader = ResourceDownloader(httpClient = httpClient, fileSystem = fileSystem)
            // The third parameter of downloadResource keeps its default value.
            downloader.downloadResource(
                url = coreModelMetadataUrl,
                localFile = systemCoreModelMetadataFile,
                updateBytes = { chunk, bytesSentTotal, contentLength ->
                    log.debug { "load mb' $bytesSentTotal.." }
                },
                onDone = { downloadedFile, errorText ->
                    log.info { "onDone" }
                }
            )
            // The import depends only on the local file existing after the download call.
            if (fileSystem.exists(systemCoreModelMetadataFile)) {
                // Import runs only into an empty page table; doResetAIPCoreModel purges first, so
                // it always imports.
                if (aipDBManager.allPages.isEmpty()) {
                    importCoreModelMetadataFromFile(systemCoreModelMetadataFile)
                }
            }
        } catch (e: Exception) {
            // Failures become a user-visible error message and are not rethrown, so the caller
            // carries on.
            addMessage(AIPModelMessageType.ERROR, "Initialization", "Could not fetch AIP core model from server.")
            log.error(e) { "Exception:" }
        }
    }

    private suspend fun doResetAIPCoreModel() {
        aipDBManager.purgeAIPCoreModel()
        collectAIPCoreModelFromServer()
        // Runs after the refill, so links resolve against the newly imported pages.
        aipDBManager.resetLinkResolution()
    }

    override fun resetAIPCoreModelFromOrigin(progress: (Int, String) -> Unit) {
        _aipModelState.update {
            it.copy(inProgress = true)
        }
        coroutineScope?.launch {
            // The language is read once at launch and used for the whole reset.
            doResetAIPCoreModelFromOrigin(progress, _aipModelState.value.language)
            // inProgress is cleared only after the reset has returned.
            _aipModelState.update {
                it.copy(inProgress = false)
            }
        }
    }

    internal fun doResetAIPCoreModelFromOrigin(progress: (Int, String) -> Unit, language: AIPLang) {
        val mark = TimeSource.Monotonic.markNow()

        // Rotations set by the user survive the purge and are applied again afterwards.
        val allRotatedPages = aipDBManager.allRotatedPages
        progress(0, "Purge AIP core model.")
        aipDBManager.purgeAIPCoreModel()
        progress(0, "Start collecting AIP model from origin.")
        aipDBManager.collectAIPCoreModelFromOrigin(
            importFunction = aipImporter::importFunction,
            updateProgress = ImportProgress { percent, message -> progress(percent, message) }
        )
        // Rotations go back on only after the collection has recreated the pages.
        allRotatedPages.forEach { page ->
            aipDBManager.updatePageRotation(page.rotationOffset.toInt(), page.id)
        }
        // Runs last, after purge, refill and rotations, so links resolve against the final page
        // set.
        aipDBManager.resetLinkResolution()
        val elapsedTime = mark.elapsedNow()
        log.info { "Reset AIP core model from origin in $elapsedTime" }
    }
}
