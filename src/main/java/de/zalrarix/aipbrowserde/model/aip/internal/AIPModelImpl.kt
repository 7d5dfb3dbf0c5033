/*
 * Holds the AIP page model. It keeps an AIPModelState flow that observers read, and it passes
 * every lookup, import, export and setting change through aipDBManager. configure must run first,
 * because it stores the coroutine scope, the HTTP client and all file paths. initialize then
 * launches one initialization, and dispose allows the next one. Longer work is launched on the
 * stored scope, and outcomes are appended to the state as AIPModelMessage entries. Core and
 * auxiliary metadata move as versioned JSON: the Version is decoded first and its major part
 * compared, then the full type is decoded and written inside a database transaction.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.AIPPage
import de.zalrarix.aipbrowserde.AIPReference
import de.zalrarix.aipbrowserde.model.aip.AIPLang
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessage
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType.ERROR
import de.zalrarix.aipbrowserde.model.aip.AIPModelSelection
import de.zalrarix.aipbrowserde.model.aip.AIPModelState
import de.zalrarix.aipbrowserde.model.aip.AIPPageGeoReference
import de.zalrarix.aipbrowserde.model.aip.AuxModelMetadata
import de.zalrarix.aipbrowserde.model.aip.CoreModelMetadata
import de.zalrarix.aipbrowserde.model.aip.FolderMetadata
import de.zalrarix.aipbrowserde.model.aip.PageMetadata
import de.zalrarix.aipbrowserde.model.aip.PrimaryDevice
import de.zalrarix.aipbrowserde.model.aip.ReferenceMetadata
import de.zalrarix.aipbrowserde.model.aip.TripKitConfig
import de.zalrarix.aipbrowserde.model.aip.Version
import de.zalrarix.aipbrowserde.model.aip.title
import de.zalrarix.core.net.ResourceDownloader
import de.zalrarix.system.ImageFactoryService
import de.zalrarix.system.StorageService
import io.ktor.client.HttpClient
import kotlin.time.TimeSource
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toPersistentList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import net.swiftzer.semver.SemVer
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import okio.use
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject
import org.lighthousegames.logging.logging

/**
 * Shared logger for this file; logMessage also echoes every message added to the state here, at a
 * level matching its type.
 */
private val log = logging("AIPModel")

// Download location of the model metadata; -Daipde.downloadBaseUrl points it elsewhere.
internal val downloadBaseUrl: String =
    System.getProperty("aipde.downloadBaseUrl", "https://downloads.example/OpenData/AIPBrowserDE")

/**
 * Model operations run on the stored coroutine scope and report results as messages instead of
 * throwing.
 *
 * Model implementation that answers lookups of aerodrome references, pages and images,
 * and applies page selection, page rotation, offsets and geo-references to the model state.
 */
internal class AIPModelImpl : AIPModel, AIPCoreModel, KoinComponent {

    // File name of the geo-info CSV, resolved against exportDir; each export overwrites it.
    private val baseGeoInfoUpdateExport = "aipde-geo-info-updates-required.csv"

    // Stays null until configure runs. Every launch in this class is written as
    // coroutineScope?.launch, so calls made before configure start no coroutine at all.
    private var coroutineScope: CoroutineScope? = null

    // Both services are injected lazily through Koin and resolved on first access.
    private val storageService: StorageService by inject()
    private val imageFactoryService: ImageFactoryService by inject()

    // Reading storageService here makes the Koin lookup happen while the object is constructed, so
    // a StorageService must be registered before this model is created. aipPageExporter below
    // receives the same file system.
    internal val fileSystem: FileSystem = storageService.fileSystem

    // Null properties are left out when encoding, absent ones decode as null, and unknown keys are skipped.
    private val jsonFormat = Json(builderAction = AIPModelJsonFormatConfig)

    // One importer is shared by folder, page and high-res image resolution and by the
    // effective-date lookups in isDatabaseUpdateNecessary.
    private val aipImporter = AIPImporter()

    // The exporter works on the same file system as the model, so it sees the same paths.
    internal val aipPageExporter = AIPPageExporter(fileSystem)
    // Every read and write of the model data goes through this manager. configure does not assign
    // it, so it must be set before initialize or any query; otherwise Kotlin throws
    // UninitializedPropertyAccessException on first access.
    internal lateinit var aipDBManager: AIPDBManager
    internal lateinit var aipTripKitInteractionModel: AIPTripKitInteractionModel
    // Set by configure; the downloaded system copies of the core and auxiliary metadata are kept
    // here.
    internal lateinit var rootStorageDir: Path
    private lateinit var httpClient: HttpClient
    // Folder for user-visible exports. Export methods check that it exists and report an ERROR
    // message instead of creating it; only the old-version subfolder is ever created.
    internal lateinit var exportDir: Path
    // The four metadata paths are derived in configure. The system core and aux files live under
    // rootStorageDir, while the user aux file and the trip-kit config live under exportDir.
    private lateinit var systemCoreModelMetadataFile: Path
    private lateinit var userAuxModelMetadataFile: Path
    private lateinit var systemAuxModelMetadataFile: Path
    private lateinit var tripKitConfigFile: Path

    // The same file name is used for the downloaded copy, the URL and the exported copy.
    private val coreModelMetadataName = "aipde-core-model-metadata.json"
    private val coreModelMetadataUrl = "$downloadBaseUrl/$coreModelMetadataName"
    // Only the major part is compared on import. A file at 1.3.0 or 2.0.0 is accepted and one at
    // 0.9.0 is rejected. Exported core metadata is stamped with this version.
    private val coreModelMetadataVersion = SemVer.parse("1.0.0")

    // File name, under exportDir, of the CSV written by exportDiffOfCoreModelMetadata.
    private val diffOfCoreModelMetadataName = "aipde-core-model-metadata__diff.csv"

    private val auxModelMetadataName = "aipde-aux-model-metadata.json"
    private val auxModelMetadataUrl = "$downloadBaseUrl/$auxModelMetadataName"
    // Follows the same major-only rule as the core version. It is also written into each auxiliary
    // export.
    internal val auxModelMetadataVersion = SemVer.parse("1.0.0")

    private val tripKitConfigName = "trip-kit-config.json"
    // Trip-kit configs must have the same major and a minor not above this minor, which is 0. So
    // 1.0.7 passes because the patch is not compared, while 1.1.0 and 2.0.0 are rejected.
    private val tripKitConfigVersion = SemVer.parse("1.0.2")

    // Guards initialize so that repeated calls launch a single initialization. dispose sets it
    // back to true.
    private var needsInitialization = true
    // Kept only so that dispose can cancel a running initialization.
    private var initialization: Job? = null

    // The single source of truth for observers. update re-applies its copy until the
    // compare-and-set succeeds, so coroutines changing different fields at the same time do not
    // overwrite each other.
    internal val _aipModelState = MutableStateFlow(AIPModelState())
    // Read-only view of the state; it never exposes the mutable flow.
    override val aipModelState: StateFlow<AIPModelState> = _aipModelState.asStateFlow()
    // Read from the current state on every access, so it follows setLanguage at once.
    override val language: AIPLang
        get() = _aipModelState.value.language

    // Holds the latest requested geo-reference change. The id "" with a null reference is the
    // starting value and the value that dispose restores.
    internal val _geoReferenceUpdateState = MutableStateFlow(GeoReferenceUpdate("", null))

    // Only stores the arguments and derives file paths. Nothing is created on disk or downloaded
    // here. Calling it again replaces the scope, the client and every path.
    override fun configure(
        rootStorageDir: String,
        exportDir: String,
        httpClient: HttpClient,
        coroutineScope: CoroutineScope
    ) {
        this.coroutineScope = coroutineScope
        this.rootStorageDir = rootStorageDir.toPath()
        this.exportDir = exportDir.toPath()
        this.httpClient = httpClient
        // The paths are resolved from the Path properties set just above, not from the String
        // parameters of the same name.
        systemCoreModelMetadataFile = this.rootStorageDir.resolve(coreModelMetadataName)
        systemAuxModelMetadataFile = this.rootStorageDir.resolve(auxModelMetadataName)
        userAuxModelMetadataFile = this.exportDir.resolve(auxModelMetadataName)
        tripKitConfigFile = this.exportDir.resolve(tripKitConfigName)
    }

    // The busy flag is raised before the launch, so observers see isUpdatingDatabase at once.
    // needsInitialization is cleared synchronously, so a second call made before the coroutine
    // starts does nothing.
    override fun initialize() {
        if (needsInitialization) {
            needsInitialization = false
            _aipModelState.update {
                it.copy(isUpdatingDatabase = true)
            }
            // The job is stored so that dispose can cancel it.
            initialization = coroutineScope?.launch {
                initializeModel()
            }
        }
    }

    // Downloads the core JSON to systemCoreModelMetadataFile, with CoreModelBytesImporter as the
    // success handler. Afterwards the stored file is imported only if it exists and the page table
    // is still empty. Any exception, from the download or from the import, ends as an ERROR
    // message plus a log entry instead of propagating.
    private suspend fun collectAIPCoreModelFromServer() {
        try {
            log.debug { "Fetching AIP core model from: '$coreModelMetadataUrl'" }
            val downloader = ResourceDownloader(httpClient = httpClient, fileSystem = fileSystem)
            downloader.downloadResource(
                url = coreModelMetadataUrl,
                targetPath = systemCoreModelMetadataFile,
                onProgress = { progress ->
                    log.debug { "load mb' $progress.." }
                },
                onSuccess = CoreModelBytesImporter(this)
            )
            if (fileSystem.exists(systemCoreModelMetadataFile)) {
                // A database that already holds pages is not replaced by this fallback import.
                if (aipDBManager.allPages.isEmpty()) {
                    importCoreModelMetadataFromFile(systemCoreModelMetadataFile)
                }
            }
        } catch (e: Exception) {
            addMessage(AIPModelMessageType.ERROR, "Initialization", "Could not fetch AIP core model from server.")
            log.error(e) { "Exception:" }
        }
    }

    // Purge, download, restore of rotations and link reset run in this order and outside any
    // transaction. Rotations are read before purgeAIPCoreModel runs, and they are written back by
    // page id only after collection has refilled the pages.
    internal suspend fun doResetAIPCoreModel() {
        // Rotations set by the user survive the purge, as in the reset from origin.
        val allRotatedPages = aipDBManager.allRotatedPages
        aipDBManager.purgeAIPCoreModel()
        collectAIPCoreModelFromServer()
        allRotatedPages.forEach { page ->
            aipDBManager.updatePageRotation(page.rotationOffset.toInt(), page.id)
        }
        // Called only after the rotations have been written back.
        aipDBManager.resetLinkResolution()
    }

    // Raises the busy flag synchronously, then runs the reset on the stored scope with the
    // caller's progress callback.
    override fun resetAIPCoreModelFromOrigin(progress: (Int, String) -> Unit) {
        _aipModelState.update {
            it.copy(isUpdatingDatabase = true)
        }
        coroutineScope?.launch {
            runResetAIPCoreModelFromOrigin(progress)
            // The busy flag is cleared only after the reset has returned.
            _aipModelState.update {
                it.copy(isUpdatingDatabase = false)
            }
        }
    }

    // Runs synchronously and blocks its caller until the whole re-import is finished. The duration
    // is measured on the monotonic time source, so changes of the wall clock do not affect the
    // logged time. Both progress calls report 0 as the counter.
    internal fun doResetAIPCoreModelFromOrigin(progress: (Int, String) -> Unit, language: AIPLang) {
        val mark = TimeSource.Monotonic.markNow()

        // Rotations set by the user survive the purge and are applied again afterwards.
        val allRotatedPages = aipDBManager.allRotatedPages
        progress(0, "Purge AIP core model.")
        // Purge and collection are one transaction, so a failed collection keeps the old model.
        aipDBManager.runInsideTransaction {
            aipDBManager.purgeAIPCoreModel()
            progress(0, "Start collecting AIP model from origin.")
            // The collect action runs in a transaction nested inside the outer one. It receives a
            // folder resolver built on the shared importer and a progress adapter given both the
            // callback and the language.
            aipDBManager.runInsideTransaction(
                CollectAIPCoreModelFromOriginAction(
                    resolveAllFolders = AllFoldersResolver(aipImporter),
                    importProgress = ImportProgressAdapter(progress, language)
                )
            )
        }
        // Rotations are written back after the outer transaction has returned, one update per
        // saved page.
        allRotatedPages.forEach { page ->
            aipDBManager.updatePageRotation(page.rotationOffset.toInt(), page.id)
        }
        aipDBManager.resetLinkResolution()
        val elapsedTime = mark.elapsedNow()
        log.info { "Reset AIP core model from origin in $elapsedTime" }
    }

    // Reads the whole file into memory as UTF-8 and passes the text on. Decoding and database
    // errors raised inside importCoreModelMetadataFromJsonString also land in this catch and
    // become an ERROR message.
    private fun importCoreModelMetadataFromFile(jsonFile: Path) {
        try {
            if (fileSystem.exists(jsonFile)) {
                // use closes the buffered source even when reading throws.
                val jsonString = fileSystem.source(jsonFile).buffer().use { s -> s.readUtf8() }
                importCoreModelMetadataFromJsonString(jsonString)
            } else {
                addMessage(
                    AIPModelMessageType.ERROR, "Core model import",
                    "Import file does not exist:\n'$jsonFile'."
                )
            }
        } catch (e: Exception) {
            addMessage(
                AIPModelMessageType.ERROR, "Core model import",
                "Could not import core model from\n'$jsonFile'."
            )
            log.e(err = e) { "Exception:" }
        }
    }

    // Decodes in two passes: first only the Version, then, if the major part fits, the full
    // CoreModelMetadata. The whole replacement runs in one transaction whose lambda receiver
    // provides allRotatedPages and the delete and insert calls. Exceptions are not caught here, so
    // callers must handle them.
    internal fun importCoreModelMetadataFromJsonString(jsonString: String) {
        aipDBManager.runInsideTransaction {
            val jsonVersion =
                SemVer.parse(jsonFormat.decodeFromString<Version>(jsonString).version)
            // With the constant at 1.0.0, a file at 1.4.0 passes. A file at 0.9.0 only adds an
            // ERROR message and leaves the stored tables untouched.
            if (jsonVersion.major >= coreModelMetadataVersion.major) {
                val coreModelMetadata =
                    jsonFormat.decodeFromString<CoreModelMetadata>(jsonString)
                // Remember the current page rotations so they survive the re-import.
                val allRotatedPages = this.allRotatedPages
                // All three tables are cleared before inserting, so folders, pages and references
                // missing from the file disappear.
                deleteAllFolders()
                deleteAllPages()
                deleteAllReferences()
                for (folder in coreModelMetadata.folders) {
                    insertOrReplaceFolder(
                        id = folder.id,
                        parentId = folder.parentId,
                        effectiveIsoDate = folder.effectiveIsoDate,
                        false
                    )
                }
                // Each page first takes the rotationOffset stored in the file.
                for (page in coreModelMetadata.pages) {
                    insertOrReplacePage(
                        id = page.id,
                        effectiveIsoDate = page.effectiveIsoDate,
                        modifIsoDate = page.modifIsoDate,
                        headline = page.headline,
                        rotationOffset = page.rotationOffset
                    )
                }
                for (reference in coreModelMetadata.references) {
                    insertOrReplaceReference(
                        refId = reference.refId,
                        parentId = reference.parentId,
                        childId = reference.childId,
                        childIndex = reference.childIndex,
                        title_de = reference.title_de,
                        title_en = reference.title_en,
                        isFolder = reference.isFolder,
                        pageIndex = reference.pageIndex
                    )
                }
                // The rotations saved before the delete then overwrite the values from the file
                // for the same page ids.
                for (page in allRotatedPages) {
                    updatePageRotation(
                        rotationOffset = page.rotationOffset.toInt(),
                        id = page.id
                    )
                }
                log.d { "AIP core model stored in database." }
            } else {
                addMessage(
                    AIPModelMessageType.ERROR, "Initialization",
                    "AIP core model is not compatible with current software version."
                )
            }
        }
    }

    // Writes the core JSON to exportDir itself (isOldVersion is false), then writes the geo-info
    // CSV. Both exports catch their own exceptions and report them through the lambda.
    // extractCoreModelMetadata is evaluated as an argument, outside their try blocks, so the outer
    // catch here mainly sees its failures.
    override fun exportAllPageRelatedMetadata() {
        try {
            exportCoreModelMetadata(
                extractCoreModelMetadata(),
                { type, title, text -> addMessage(type, title, text) },
                false
            )
            exportAllGeoInfosWhichNeedUpdates { type, title, text ->
                addMessage(
                    type,
                    title,
                    text
                )
            }
        } catch (e: Exception) {
            addMessage(
                AIPModelMessageType.ERROR,
                "AIP export",
                "Exporting all AIP page related metadata failed."
            )
            log.e(err = e) { "Exception:" }
        }
    }

    // Builds an in-memory snapshot of the folder, page and reference tables, stamped with
    // coreModelMetadataVersion. rotationOffset, childIndex and pageIndex are narrowed from Long
    // with toInt; a null pageIndex stays null.
    internal fun extractCoreModelMetadata(): CoreModelMetadata {
        val version = coreModelMetadataVersion.toString()
        val folders = aipDBManager.allFolders.map{
            FolderMetadata(it.id, it.parentId, it.effectiveIsoDate)
        }
        val pages = aipDBManager.allPages.map{
            PageMetadata(
                it.id, it.effectiveIsoDate, it.modifIsoDate, it.headline, it.rotationOffset.toInt())
        }
        val references = aipDBManager.allReferences.map{
            ReferenceMetadata(
                it.refId, it.parentId, it.childId, it.childIndex.toInt(), it.title_de, it.title_en,
                it.isFolder, it.pageIndex?.toInt()
            )
        }
        return CoreModelMetadata(version, folders, pages, references)
    }

    // The addMessage parameter shadows the member of the same name, so the caller decides where
    // messages go. exportDir itself must already exist. An existing file at the target is
    // overwritten, because the okio sink truncates it.
    internal fun exportCoreModelMetadata(
        coreModelMetadata: CoreModelMetadata,
        addMessage:(AIPModelMessageType, String, String)-> Unit,
        isOldVersion: Boolean
    ) {
        try {
            if (fileSystem.exists(exportDir)) {
                // For example, with isOldVersion true the file goes to
                // exportDir/old-version/aipde-core-model-metadata.json.
                val dir = if (isOldVersion) exportDir.resolve("old-version") else exportDir
                if(!fileSystem.exists(dir)) fileSystem.createDirectories(dir)
                val path = dir.resolve(coreModelMetadataName)
                fileSystem.sink(path).buffer().use { s ->
                    s.writeUtf8(
                        jsonFormat.encodeToString(CoreModelMetadata.serializer(), coreModelMetadata)
                    )
                }
                addMessage(
                    AIPModelMessageType.INFO, "Core model export",
                    "AIP core model metadata exported to \n'$path'."
                )
            } else {
                addMessage(
                    AIPModelMessageType.ERROR,
                    "Core model export",
                    "No export directory exists at\n'$exportDir'."
                )
            }
        } catch (e: Exception) {
            addMessage(
                AIPModelMessageType.ERROR, "Core model export",
                "Could not export AIP core model metadata to\n'$exportDir'."
            )
            log.e(err = e) { "Exception:" }
        }
    }


    // model actions:

    internal fun exportAllGeoInfosWhichNeedUpdates (addMessage: (msgType: AIPModelMessageType, title: String, msgText: String) -> Unit) {

        // run the query and write the result to a file:
        try {
            // The query runs only after the directory check and before the sink is opened, so a
            // failing query leaves any earlier CSV untouched.
            if (fileSystem.exists(exportDir)) {
                val geoInfoDiffs = aipDBManager.allGeoInfosWhichNeedUpdates
                val pathToExportFile = exportDir.resolve(baseGeoInfoUpdateExport)
                // Writes a header row followed by one row per entry.
                fileSystem.sink(pathToExportFile).buffer().use { sink ->
                    sink.writeUtf8("index, name, geoModifIsoDate, metaModifIsoDate\n")
                    // The index column is zero-based, so the first data row starts with 0.
                    for ((index, diff) in geoInfoDiffs.withIndex()) {
                        sink.writeUtf8("$index, ${diff.name}, ${diff.geoModifIsoDate}, ${diff.pageModifIsoDate}\n")
                    }
                    // With no rows, the file still holds the header row and the message says that
                    // no update is needed.
                    val successText = if (geoInfoDiffs.size > 0) {
                        "${geoInfoDiffs.size} AIP geo-info updates exported to \n'$pathToExportFile'."
                    } else {
                        "No geo-info updates needed."
                    }
                    addMessage(AIPModelMessageType.INFO, "Geo-info export", successText)
                }
            } else {
                addMessage(AIPModelMessageType.ERROR, "Geo-info export",
                    "No export directory exists at\n'$exportDir'.")
            }
        }
        catch (e: Exception) {
            addMessage(AIPModelMessageType.ERROR, "Geo-info export",
                "Could not export geo-info updates to\n'$exportDir'.")
            log.error(e) { "Exception:" }
        }
    }

    // Compares the page lists with pageDiffs, which also receives the auxiliary page geo-infos,
    // and writes one CSV row per difference. Errors become messages through the passed callback,
    // and nothing is thrown.
    internal fun exportDiffOfCoreModelMetadata (newCoreModelMetadata: CoreModelMetadata, oldCoreModelMetadata: CoreModelMetadata,
                                  auxModelMetadata: AuxModelMetadata,
                                  addMessage: (msgType: AIPModelMessageType, title: String, msgText: String) -> Unit) {


        // run the query and write the result to a file:
        try {
            if (fileSystem.exists(exportDir)) {
                // Only the page lists of the two metadata sets are compared; folders and
                // references are not passed to pageDiffs.
                val pageMdDiffs = pageDiffs(newCoreModelMetadata.pages, oldCoreModelMetadata.pages,
                    auxModelMetadata.pageGeoInfos)

                val pathToExportFile = exportDir.resolve(diffOfCoreModelMetadataName)
                fileSystem.sink(pathToExportFile).buffer().use { sink ->
                    sink.writeUtf8("changeType,geoInfoAction,id,modifIsoDate,headline\n")
                    for (diff in pageMdDiffs) {
                        // modifIsoDate and headline come from the new page when it exists,
                        // otherwise from the old one, so removed pages still show their last
                        // values. If both are null, the template writes the text null.
                        sink.writeUtf8(
                            "${diff.changeType},${diff.geoInfoAction},${diff.id},${diff.newPage?.modifIsoDate ?: diff.oldPage?.modifIsoDate},${diff.newPage?.headline ?: diff.oldPage?.headline}\n"
                        )
                    }
                    val successText = if (pageMdDiffs.size > 0) {
                        "${pageMdDiffs.size} AIP core model metadata differences exported to \n'$pathToExportFile'."
                    } else {
                        "No core model metadata differences found."
                    }
                    addMessage(AIPModelMessageType.INFO, "Core model diff export", successText)
                }
            } else {
                addMessage(AIPModelMessageType.ERROR, "Core model diff export",
                    "No export directory exists at\n'$exportDir'.")
            }
        }
        catch (e: Exception) {
            addMessage(AIPModelMessageType.ERROR, "Core model diff export",
                "Could not export core model metadata differences to\n'$exportDir'.")
            log.error(e) { "Exception:" }
        }
    }

    // Downloads the auxiliary metadata to the system file, with AuxModelBytesImporter as the
    // success handler and empty progress and error callbacks. The stored file is then imported
    // only while no page geo-info exists. The import is silent, so its summary is logged and not
    // added as a message.
    internal suspend fun collectAuxModelMetadataFromServer() {
        try {
            // get the metadata for the model from server and save it to a file:
            log.debug { "Fetching auxiliary model metadata from: '$auxModelMetadataUrl'" }
            val resourceDownloader = ResourceDownloader(httpClient, fileSystem)
            resourceDownloader.downloadResource(
                auxModelMetadataUrl,
                systemAuxModelMetadataFile,
                onProgress = { },
                onSuccess = AuxModelBytesImporter(this),
                onError = { }
            )

            // if there is a aux model metadata file, import it:
            if (fileSystem.exists(systemAuxModelMetadataFile)) {
                // import the file only if no page geo-infos are stored yet:
                if (aipDBManager.allPageGeoInfos.isEmpty()) {
                    // Passing true as silent keeps the summary out of the message list.
                    importAuxModelMetadataFromFile(systemAuxModelMetadataFile, true)
                }
            }
        }
        catch (e: Exception) {
            addMessage(AIPModelMessageType.ERROR, "Initialization", "Could not fetch auxiliary model metadata from server.")
            log.error(e) { "Exception:" }
        }
    }


    // Uses the trip-kit-config.json path under exportDir that configure derived.
    override fun exportTripKit(progress: (Int, String) -> Unit) {
        exportTripKit(tripKitConfigFile.toString(), progress)
    }

    // Reads and version-checks the config file, then hands the decoded config to the overload
    // below. That overload only launches the export, so exceptions raised inside the running
    // export do not reach this catch.
    override fun exportTripKit(tripKitConfigFile: String, progress: (Int, String) -> Unit) {
        try {
            val configFilePath = tripKitConfigFile.toPath()
            if (fileSystem.exists(configFilePath)) {
                val configJsonString =
                    fileSystem.read(configFilePath) {
                        this.readUtf8()
                    }
                // decode json string to data class
                val version = jsonFormat.decodeFromString<Version>(configJsonString).version
                val semVer = SemVer.parse(version)
                // The version is decoded from the config JSON first, so an incompatible file is
                // rejected before the full TripKitConfig is decoded.
                if ((semVer.major == tripKitConfigVersion.major) && (semVer.minor <= tripKitConfigVersion.minor)) {
                    // decode json string to data class
                    val tripKitConfig = jsonFormat.decodeFromString<TripKitConfig>(configJsonString)
                    exportTripKit(tripKitConfig, progress)
                }
                else {
                    addMessage(
                        type = ERROR,
                        title = "Trip-Kit export",
                        text = "Incompatible version of Trip-Kit config file: '$tripKitConfigFile'."
                    )
                }
            }
            else {
                addMessage(
                    type = ERROR,
                    title = "Trip-Kit export",
                    text = "Trip-Kit config file does not exist: '$tripKitConfigFile'."
                )
            }
        }
        catch (e: Exception) {
            addMessage(
                type = ERROR,
                title = "Trip-Kit export",
                text = "Could not export trip-kit as specified in '$tripKitConfigFile'." +
                        (e.message?.let { "<br>" + e.message } ?: "")
            )
            log.error(e) { "Exception:" }
        }
    }

    // Raises the busy flag, then runs ExportTripKitAction with this model instance on the stored
    // scope. The method returns before the export finishes.
    override fun exportTripKit(tripKitConfig: TripKitConfig, progress: (Int, String) -> Unit) {
        _aipModelState.update {
            it.copy(
                isUpdatingDatabase = true
            )
        }
        // If no scope is set, nothing is launched and no message is added, though the busy flag has
        // already been set.
        coroutineScope?.launch {
            ExportTripKitAction(
                tripKitConfig = tripKitConfig,
                aipModel = this@AIPModelImpl,
                progress = progress
            ).run()
        }

    }

    // Takes the first reference that points at the page id and resolves it through doSelectPage.
    // That call returns a result without writing it to the state, so the current selection stays
    // unchanged and only its messages are added. Returns null when no reference points at the id.
    override fun getResolvedPageImage(permPageId: String): ByteArray? {
        val references = aipDBManager.referencesForChildId(permPageId)
        if (references.isNotEmpty()) {
            val selectionResult = doSelectPage(
                reference = references.first()
            )
            addMessages(selectionResult.messages)
            return selectionResult.selection.pageImage
        }
        return null
    }

    // Gathers what a PDF page needs: the page row, its geo-reference and the resolved image, with
    // width and height read from the image metadata. Unlike most methods here, it throws: for
    // folder references, and when either the page or its image cannot be resolved.
    internal fun pdfPageInfoForPageReference(
        section: String?,
        pageReference: AIPReference
    ): PDFPageInfo {
        if (!pageReference.isFolder) {
            // page reference
            val page = aipDBManager.page(pageReference.childId)
            val pageId = pageReference.childId
            val pageGeoReference = aipDBManager.pageGeoReference(pageId)
            // Resolving the image may add selection messages to the state as a side effect.
            val pageImage = getResolvedPageImage(pageId)
            if (page != null && pageImage != null) {
                val imageMetadata = imageFactoryService.getMetadata(pageImage)
                return PDFPageInfo(
                    section,
                    page,
                    pageGeoReference,
                    pageImage,
                    imageMetadata.width,
                    imageMetadata.height
                )
            }
            else {
                throw RuntimeException("Page data could not be resolved for: '${pageReference.title_en}'.")
            }
        } else {
            throw IllegalArgumentException("Not a page reference: '${pageReference.title_en}'.")
        }
    }

    // In the background path, failures become an ERROR message and the finally block clears the
    // busy flag. In the foreground path the export runs on the caller's thread, exceptions reach
    // the caller and the busy flag is not touched.
    override fun exportPagesAsPDF(
        baseName: String,
        exportDir: String,
        references: List<AIPReference>,
        counterOffset: Int,
        progress: ((Int, String) -> Unit)?,
        sendToBackground: Boolean
    ) {
        if (sendToBackground) {
            _aipModelState.update {
                it.copy(
                    isUpdatingDatabase = true
                )
            }
            coroutineScope?.launch {
                try {
                    doExportPagesAsPDF(
                        baseName = baseName,
                        exportDir = exportDir,
                        references = references,
                        counterOffset = counterOffset,
                        progress = progress
                    )
                }
                catch (e: Exception) {
                    addMessage(
                        type = ERROR,
                        title = "Page export",
                        text = "Could not export selected pages from '$baseName' to<br>'$exportDir'."
                    )
                    log.error(e) { "Exception:"}
                }
                finally {
                    _aipModelState.update {
                        it.copy(
                            isUpdatingDatabase = false
                        )
                    }
                }
            }
        } else {
            doExportPagesAsPDF(
                baseName = baseName,
                exportDir = exportDir,
                references = references,
                counterOffset = counterOffset,
                progress = progress
            )
        }
    }

    // exportDir here is the caller's String, not the exportDir property. The whole export runs in
    // one PageExportTransaction that holds this model.
    private fun doExportPagesAsPDF(
        baseName: String,
        exportDir: String,
        references: List<AIPReference>,
        counterOffset: Int,
        progress: ((Int, String) -> Unit)?
    ) {
        val path = exportDir.toPath()
        if (fileSystem.exists(path)) {
            aipDBManager.runInsideTransaction(
                PageExportTransaction(
                    counterOffset = counterOffset,
                    references = references,
                    model = this@AIPModelImpl,
                    baseName = baseName,
                    exportDir = exportDir,
                    progress = progress
                )
            )
        }
        else {
            addMessage(
                type = ERROR,
                title = "Page export",
                text = "No export directory exists at<br>'$exportDir'."
            )
        }
    }

    // Exports the current selection into exportDir, under a file base name made from the
    // selection's title in the current language. The busy flag is raised before launch and cleared
    // in finally, whatever the outcome. Nothing is exported when no reference is selected.
    override fun exportSelectedPages() {
        _aipModelState.update {
            it.copy(
                isUpdatingDatabase = true
            )
        }
        coroutineScope?.launch {
            lateinit var baseName: String
            try {
                if (fileSystem.exists(exportDir)) {
                    // The selection is read once, when the coroutine runs, so later selection
                    // changes do not affect this export.
                    val selection = _aipModelState.value.selection
                    if (selection.reference != null) {
                        // build baseName
                        val selectionReference = selection.reference
                        baseName = sanitizeAsFilename(
                            selectionReference.title(
                                _aipModelState.value.language
                            )
                        )

                        // build messagelist (needed for selection of single page)
                        val messages = mutableListOf<AIPModelMessage>()
                        // A folder is exported through exportPagesAsPDF as one reference, with the
                        // counter starting at 0 and no progress callback. A single page goes
                        // through ExportSelectedPagesTransaction, and the messages it collects are
                        // added in one batch afterwards.
                        if (selectionReference.isFolder) {
                            exportPagesAsPDF(
                                baseName = baseName,
                                exportDir = exportDir.toString(),
                                references = listOf(selectionReference),
                                counterOffset = 0,
                                progress = null
                            )
                        }
                        else {
                            aipDBManager.runInsideTransaction(
                                ExportSelectedPagesTransaction(selection, this@AIPModelImpl, baseName, messages)
                            )
                            addMessages(messages)
                        }
                    }
                }
                else {
                    addMessage(
                        type = ERROR,
                        title = "Page export",
                        text = "No export directory exists at<br>'$exportDir'."
                    )
                }
            } catch (e: Exception) {
                addMessage(
                    type = ERROR,
                    title = "Page export",
                    text = "Could not export selected page '$baseName' to<br>'$exportDir'."
                )
                log.error(e) { "Exception:" }
            }
            finally {
                _aipModelState.update {
                    it.copy(
                        isUpdatingDatabase = false
                    )
                }
            }
        }
    }


    // Purges every stored geo-info on the stored scope without raising the busy flag and reports
    // the result as a message.
    override fun deleteAllGeoInfos() {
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

    // The import is not silent, so its summary is added as an INFO message.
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

    // Reads the file as UTF-8 and imports it. Decoding, version and database errors from
    // importAuxModelMetadataFromJsonString are caught here and become an ERROR message.
    private fun importAuxModelMetadataFromFile(
        auxModelMetadataFile: Path,
        silent: Boolean = false
    ) {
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

    // Checks the major version, then runs ImportAuxModelGeoInfosTransaction, which sorts page
    // names into the three lists. A summary built from those lists is reported as an INFO message,
    // or only logged when silent is true. Exceptions are not caught here.
    internal fun importAuxModelMetadataFromJsonString(
        jsonString: String,
        silent: Boolean = false
    ) {
        val version = jsonFormat.decodeFromString<Version>(jsonString)
        val jsonVersion = SemVer.parse(version.version)

        // Only metadata whose major version is not older than the current one is accepted.
        if (jsonVersion.major >= auxModelMetadataVersion.major) {
            val auxModelMetadata = jsonFormat.decodeFromString<AuxModelMetadata>(jsonString)

            // These lists are filled by the transaction through the references passed to it and
            // are read only after it returns.
            val importNames = mutableListOf<String>()
            val skippedNames = mutableListOf<String>()
            val invalidNames = mutableListOf<String>()

            aipDBManager.runInsideTransaction(
                ImportAuxModelGeoInfosTransaction(
                    auxModelMetadata = auxModelMetadata,
                    aipModel = this,
                    importNames = importNames,
                    skippedNames = skippedNames,
                    invalidNames = invalidNames
                )
            )

            // The summary object is invoked as a function to produce its text.
            val message =
                ImportAuxModelMetadataMessage(
                    importNames = importNames,
                    skippedNames = skippedNames,
                    invalidNames = invalidNames,
                    auxModelMetadata = auxModelMetadata
                )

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

    // Writes the auxiliary JSON to the user file under exportDir, the same file that
    // importAuxModelMetadata prefers. An export followed by an import therefore reads this file
    // back. Nothing is launched or reported when no scope is set.
    override fun exportAuxModelMetadata() {
        coroutineScope?.launch {
            try {
                if (fileSystem.exists(exportDir)) {

                    // The dates are updated before the geo-references are read, so the exported
                    // list carries the updated values.
                    aipDBManager.updateAllPageGeoInfoEffectiveIsoDate()

                    val pageGeoInfos = aipDBManager.allAIPPageGeoReferences

                    val auxModelMetadata =
                        AuxModelMetadata(
                            version = auxModelMetadataVersion.toString(),
                            pageGeoInfos = pageGeoInfos
                        )

                    // An earlier user export at this path is overwritten, because the sink
                    // truncates it.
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

    // Each setter below follows the same order: first persist the value through aipDBManager, then
    // mirror it into the state with a fresh lastStateUpdate so that observers react.
    override fun setPrimaryDevice(primaryDevice: PrimaryDevice) {
        aipDBManager.primaryDevice = primaryDevice
        _aipModelState.update { it.copy(lastStateUpdate = Clock.System.now(), primaryDevice = primaryDevice) }
    }

    // Besides being stored, the language decides which title feeds into export file names, and it
    // is returned by the language property.
    override fun setLanguage(language: AIPLang) {
        aipDBManager.language = language
        _aipModelState.update { it.copy(
                lastStateUpdate = Clock.System.now(),
                language = language
        ) }
    }

    // The geo-reference format flags from here to setGeoRefMpCoPilot are stored and mirrored one
    // by one; none of them affects the others.
    override fun setGeoRefVfrNav(geoRefVfrNav: Boolean) {
        aipDBManager.useGeoRefVfrNav = geoRefVfrNav
        _aipModelState.update { it.copy(
                lastStateUpdate = Clock.System.now(),
                geoRefVfrNav = geoRefVfrNav
        ) }
    }

    override fun setGeoRefSimpleVfr(geoRefSimpleVfr: Boolean) {
        aipDBManager.useGeoRefSimpleVfr = geoRefSimpleVfr
        _aipModelState.update { it.copy(
                lastStateUpdate = Clock.System.now(),
                geoRefSimpleVfr = geoRefSimpleVfr
        ) }
    }

    override fun setGeoRefEsri(geoRefEsri: Boolean) {
        aipDBManager.useGeoRefEsri = geoRefEsri
        _aipModelState.update { it.copy(
                lastStateUpdate = Clock.System.now(),
                geoRefEsri = geoRefEsri
        ) }
    }

    override fun setGeoRefTiff(geoRefTiff: Boolean) {
        aipDBManager.useGeoRefTiff = geoRefTiff
        _aipModelState.update { it.copy(
                lastStateUpdate = Clock.System.now(),
                geoRefTiff = geoRefTiff
        ) }
    }

    override fun setGeoRefPdf(geoRefPdf: Boolean) {
        aipDBManager.useGeoRefPdf = geoRefPdf
        _aipModelState.update { it.copy(
                lastStateUpdate = Clock.System.now(),
                geoRefPdf = geoRefPdf
        ) }
    }

    override fun setGeoRefMpCoPilot(geoRefMpCoPilot: Boolean) {
        aipDBManager.useGeoRefMpCoPilot = geoRefMpCoPilot
        _aipModelState.update { it.copy(
                lastStateUpdate = Clock.System.now(),
                geoRefMpCoPilot = geoRefMpCoPilot
        ) }
    }

    // Stored like the format flags; this setter does not read the value anywhere in this class.
    override fun setGeoRefOverwriteOnImport(geoRefOverwriteOnImport: Boolean) {
        aipDBManager.useGeoRefOverwriteOnImport = geoRefOverwriteOnImport
        _aipModelState.update { it.copy(
                lastStateUpdate = Clock.System.now(),
                geoRefOverwriteOnImport = geoRefOverwriteOnImport
        ) }
    }

    override fun setGeoRefAutomaticImport(geoRefAutomaticImport: Boolean) {
        aipDBManager.useGeoRefAutomaticImport = geoRefAutomaticImport
        _aipModelState.update { it.copy(
                lastStateUpdate = Clock.System.now(),
                geoRefAutomaticImport = geoRefAutomaticImport
        ) }
    }

    // Unlike the setters above, developer mode lives only in the state and is not written through
    // aipDBManager.
    override fun setDeveloperMode(developerMode: Boolean) {
        _aipModelState.update { it.copy(
                lastStateUpdate = Clock.System.now(),
                developerMode = developerMode
        ) }
        log.debug { "AIP developer mode selected: $developerMode" }
    }

    override fun select(reference: AIPReference?) {
        // Selecting the current reference again, or selecting anything while the database is being
        // updated, is ignored. A null reference clears the current selection.
        if (reference != aipModelState.value.selection.reference && !aipModelState.value.isUpdatingDatabase) {
            // The guard above reads the state at call time. Two quick calls with different
            // references can therefore both launch, before either one updates the selection.
            coroutineScope?.launch {
                runSelect(reference)
            }
        }
    }

    // Resolves the folder and then replaces the whole selection, so any page, image or
    // geo-reference of the previous selection is dropped.
    internal fun selectFolder(reference: AIPReference) {
        val selectionResult = doSelectFolder(reference)
        _aipModelState.update { it.copy(
                lastStateUpdate = Clock.System.now(),
                selection = selectionResult.selection
        ) }
        addMessages(selectionResult.messages)
    }

    // require throws IllegalArgumentException for a page reference. The folder's links and
    // thumbnails are resolved before the path to it is built. The result never carries messages.
    private fun doSelectFolder(reference: AIPReference): SelectionResult {
        require(reference.isFolder)

        resolveFolder(reference.childId)

        return SelectionResult(
                selection = AIPModelSelection(
                        reference = reference,
                        referencePath = aipDBManager.pathToReference(reference).toPersistentList()
                ),
                messages = persistentListOf()
        )
    }

    // Looks up the current link for the page id and lets the importer download the image, which is
    // stored through insertOrReplaceHighResImage. Returns the bytes, or null after adding an ERROR
    // message when anything throws.
    internal fun loadPageHighResImageFromServer(reference: AIPReference): ByteArray? {
        return try {
            log.debug { "Loading page high-res image '${reference.title_en}' from server." }
            val currentLink = aipDBManager.currentLinkForId(reference.childId)
            aipImporter.resolvePageHighResImage(currentLink, aipDBManager::insertOrReplaceHighResImage)
                    .also { log.debug { "Page high-res image '${reference.title_en}' () successfully stored in database." } }

        } catch (e: Exception) {
            addMessage(AIPModelMessageType.ERROR, "Page loading", "Could not load page high-res image '${reference.title_en}' from server.")
            log.error(e) { "Exception:" }
            null
        }
    }

    // The page counterpart of selectFolder: it resolves, replaces the selection and adds the
    // messages.
    internal fun selectPage(reference: AIPReference) {
        val selectionResult = doSelectPage(reference)
        _aipModelState.update { it.copy(
                lastStateUpdate = Clock.System.now(),
                selection = selectionResult.selection
        ) }
        addMessages(selectionResult.messages)
    }

    // Runs the folder resolution in its own transaction, with a resolver for the folder's links
    // and thumbnails built on the shared importer.
    internal fun resolveFolder(id: String) {
        aipDBManager.runInsideTransaction(ResolveFolderAction(id, FolderLinksAndThumbnailsResolver(aipImporter)))
    }

    // Runs the page resolution in its own transaction, with the given rotation offset.
    internal fun resolvePage(id: String, rotationOffset: Int) {
        aipDBManager.runInsideTransaction(ResolvePageAction(PageResolver(aipImporter), id, rotationOffset))
    }

    // require throws IllegalArgumentException for a folder reference. The returned result is not
    // written to the state; callers such as selectPage do that.
    override fun doSelectPage(reference: AIPReference): SelectionResult {
        require(!reference.isFolder)

        // Resolving the page, its images and its geo-reference share one transaction, so the
        // selection is read from the state that the resolving just wrote.
        return aipDBManager.runInsideTransactionWithResult(SelectPageInTransaction(reference, this))
    }

    override fun getChildReferencesOfFolder(folderId: String): List<AIPReference> {
        return aipDBManager.childReferencesOfFolder(folderId)
    }

    // The lock lives only in the selection state. setGeoReferenceOfSelectedPage checks it, and any
    // new selection replaces it with its own value.
    override fun setPageGeoReferenceUpdatesLocked(locked: Boolean) {
        _aipModelState.update { it.copy(
            lastStateUpdate = Clock.System.now(),
            selection = it.selection.copy(
                pageGeoReferenceUpdatesLocked = locked
        )) }
        log.debug { "Set AIP page georeference locked: $locked" }
    }

    // Applies the selectOnlyAerodromePages flag held in the current state.
    override fun getReferencesForPattern(pattern: String, maxNumReferences: Int): List<AIPReference> {
        return aipDBManager.referencesForPattern(pattern, maxNumReferences,
                selectOnlyAerodromePages = aipModelState.value.selectOnlyAerodromePages)
    }

    // All or nothing: the first unknown title throws IllegalArgumentException and the references
    // already found are discarded. For example, titles A, B and X with X unknown throw at X
    // instead of returning A and B.
    override fun getReferencesForTitles(titles: List<String>): List<AIPReference> {
        val returnList = mutableListOf<AIPReference>()
        titles.forEach { title ->
            aipDBManager.referenceForTitle(title)?.let {
                returnList.add(it)
            } ?: throw IllegalArgumentException("Reference for title '$title' does not exist.")
        }
        return returnList.toList()
    }

    override fun getAllReferences(): List<AIPReference> {
        return aipDBManager.allReferences
    }

    // For a page path [r0, AD Aerodromes, r2, r3, page], of size 5, this returns r3. Every other
    // reference returns null.
    override fun getAerodromeReferenceFor(pageReference: AIPReference): AIPReference? {
        val pathToReference = aipDBManager.pathToReference(pageReference)
        // The aerodrome folder is the fourth entry of a page's path
        return if (isAerodromePageReference(pageReference, pathToReference)) {
            pathToReference[3]
        }
        else {
            null
        }
    }

    // A page counts only when its path has more than four entries, the second entry is titled "AD
    // Aerodromes" and its own title does not start with "AD ".
    private fun isAerodromePageReference(reference: AIPReference, pathToReference: List<AIPReference>) =
            !reference.isFolder
            && pathToReference.size > 4
            && pathToReference[1].title_en == "AD Aerodromes"
            && !reference.title_en.startsWith("AD ")

    // A folder counts only when its path has exactly four entries, so it is the fourth entry
    // itself, under the same "AD Aerodromes" and "AD " title rules.
    private fun isAerodromeFolderReference(reference: AIPReference, pathToReference: List<AIPReference>) =
            reference.isFolder
            && pathToReference.size == 4
            && pathToReference[1].title_en == "AD Aerodromes"
            && !reference.title_en.startsWith("AD ")


    override fun isAerodromeReference(reference: AIPReference): Boolean =
        isAerodromeFolderReference(reference, aipDBManager.pathToReference(reference))

    // A null or folder reference is allowed; selectPageByOffset uses this to find a page to step
    // from.
    override fun getClosestPageReference(reference: AIPReference?): AIPReference? =
        aipDBManager.closestPageReference(reference)

    override fun getFolderChildIdForChildIndex(folderId: String, childIndex: Int): String? =
        aipDBManager.folderChildIdForChildIndex(folderId, childIndex)

    // Returns null when no thumbnail row exists for the id.
    override fun getThumbnailImage(id: String): ByteArray? =
        aipDBManager.thumbnailImage(id)?.image

    // Returns null when no high-res image row exists for the id.
    internal fun getHighResImage(id: String): ByteArray? =
        aipDBManager.highResImage(id)?.image

    // Only the state changes here; it is not persisted and lastStateUpdate is not refreshed.
    override fun setSelectOnlyAerodromePages(value: Boolean) {
        _aipModelState.update { it.copy(selectOnlyAerodromePages = value) }
    }

    // Asks for at most one match and selects it through select, so the same-reference and busy
    // guards apply. With no match, nothing happens.
    override fun selectFirstMatch(pattern: String) {
        getReferencesForPattern(pattern, 1)
            .takeIf { it.isNotEmpty() }
            ?.let {
                log.debug { "AIP page for pattern '$pattern' selected." }
                select(it.first())
            }
    }

    // Does nothing when no reference has that index, for example when stepping past the last page
    // or before index 1.
    private fun selectPage(pageIndex: Int) {
        log.debug { "AIP page index $pageIndex selected." }
        aipDBManager.referenceForPageIndex(pageIndex)
            ?.let { select(it) }
    }

    override fun selectFirstPage() {
        log.debug { "First AIP page selected." }
        // Page indices start at 1.
        selectPage(1)
    }

    // Uses the highest stored page index and does nothing when there is none.
    override fun selectLastPage() {
        log.debug { "Last AIP page selected." }
        aipDBManager.referenceForMaxPageIndex()
            ?.let { select(it) }
    }

    // Both steppers go through selectPageByOffset, which handles folder and empty selections.
    override fun selectNextPage() {
        log.debug { "Next AIP page selected." }
        selectPageByOffset(1)
    }

    override fun selectPreviousPage() {
        log.debug { "Previous AIP page selected." }
        selectPageByOffset(-1)
    }

    // Returns at once when no page is selected. The page is captured before the launch; the
    // database is updated first, and the state copy follows only if that update succeeds. The
    // rotation is stored in the state as a Long.
    override fun setPageRotationOfSelectedPage(rotationOffset: Int) {
        val page = _aipModelState.value.selection.page ?: return

        coroutineScope?.launch {
            try {
                aipDBManager.updatePageRotation(rotationOffset, page.id)
                _aipModelState.update {
                    it.copy(
                        lastStateUpdate = Clock.System.now(),
                        selection = it.selection.copy(page = page.copy(rotationOffset = rotationOffset.toLong()))
                    )
                }
            } catch (e: Exception) {
                addMessage(
                    AIPModelMessageType.ERROR,
                    "Page rotation",
                    "Could not rotate selected page to " + rotationOffset + "\u02da."
                )
                log.error(e) { "Exception:" }
            }
        }
    }

    // Same flow as the rotation setter: the page is captured, the database is written, then the
    // selection's deprecated X and Y offsets are mirrored into the state.
    override fun setDeprecatedHighResImageOffsetOfSelectedPage(xOffset: Int, yOffset: Int) {
        val page = _aipModelState.value.selection.page ?: return

        coroutineScope?.launch {
            try {
                aipDBManager.updateDeprecatedHighResImageOffset(xOffset, yOffset, page.id)
                _aipModelState.update {
                    it.copy(
                        lastStateUpdate = Clock.System.now(),
                        selection = it.selection.copy(
                            deprecatedPageImageXOffset = xOffset,
                            deprecatedPageImageYOffset = yOffset
                        )
                    )
                }
                log.debug { "Deprecated high-res image offset set to ($xOffset, $yOffset)" }
            } catch (e: Exception) {
                addMessage(
                    AIPModelMessageType.ERROR,
                    "Page offset",
                    "Could not set offset of deprecated version of selected page."
                )
                log.error(e) { "Exception:" }
            }
        }
    }

    // Always writes the geo-reference to the database. The selection is updated only when this
    // page is the selected one; with no selected page, the comparison uses an empty id.
    internal fun setGeoReferenceOfPage(pagePermId: String, geoReference: AIPPageGeoReference?) {
        aipDBManager.setGeoReferenceOfPage(pagePermId, geoReference)
        val selectedPageId = _aipModelState.value.selection.page?.id ?: ""
        if (selectedPageId == pagePermId) {
            _aipModelState.update {
                it.copy(
                    lastStateUpdate = Clock.System.now(),
                    selection = it.selection.copy(pageGeoReference = geoReference)
                )
            }
        }
    }

    // The crop box must lie within the page image, and both reference points must lie within
    // the crop box, upper-left before lower-right in image and in geographic coordinates.
    internal fun isValid(geoReference: AIPPageGeoReference): Boolean {
        // For example, with pageImgWidth 100, crop X 10..90 and crop Y 20..80, reference points at
        // (20,30) and (80,70) pass when the first has the smaller or equal longitude and the
        // greater or equal latitude. refPoints must hold at least two entries; the entries after
        // the first two are not checked.
        val cropIsValid = 0 <= geoReference.info.cropMinX &&
                geoReference.info.cropMinX <= geoReference.info.pageImgWidth &&
                0 <= geoReference.info.cropMaxX &&
                geoReference.info.cropMaxX <= geoReference.info.pageImgWidth &&
                geoReference.info.cropMinX < geoReference.info.cropMaxX &&
                0 <= geoReference.info.cropMinY &&
                geoReference.info.cropMinY <= geoReference.info.pageImgHeight &&
                0 <= geoReference.info.cropMaxY &&
                geoReference.info.cropMaxY <= geoReference.info.pageImgHeight &&
                geoReference.info.cropMinY < geoReference.info.cropMaxY
        val refPointUL = geoReference.refPoints[0]
        val refPointLR = geoReference.refPoints[1]
        val refPointsAreValid =  geoReference.info.cropMinX <= refPointUL.x &&
                refPointUL.x <= geoReference.info.cropMaxX &&
                geoReference.info.cropMinY <= refPointUL.y &&
                refPointUL.y <= geoReference.info.cropMaxY &&
                geoReference.info.cropMinX <= refPointLR.x &&
                refPointLR.x <= geoReference.info.cropMaxX &&
                geoReference.info.cropMinY <= refPointLR.y &&
                refPointLR.y <= geoReference.info.cropMaxY &&
                refPointUL.x < refPointLR.x &&
                refPointUL.y < refPointLR.y &&
                refPointUL.longitude <= refPointLR.longitude &&
                refPointUL.latitude >= refPointLR.latitude
        return cropIsValid && refPointsAreValid
    }


    // A pageId with the geo-reference requested for it; a null geoReference means the reference is
    // being cleared.
    internal data class GeoReferenceUpdate(val pageId:String, val geoReference: AIPPageGeoReference?)

    // Checks four facts: same modification date, same checksum of the image bytes, same rotation,
    // and image size matching the stored size. For example, a reference at 90 degrees with
    // pageImgWidth 800 and pageImgHeight 600 matches an image 600 wide and 800 high. Rotations
    // other than 0, 90, 180 and 270 never match the size check. On failure it adds one summary
    // message plus one message per failed check.
    internal fun areConsistent(aipPage: AIPPage, geoReference: AIPPageGeoReference, pageImgData: ByteArray, messages:MutableList<AIPModelMessage>): Boolean {
        log.debug { "Check page georeference consistency." }
        val checksum = hexChecksum(pageImgData)
        /**
         * The image service is obtained through ImageFactoryServiceInjector here instead of the
         * injected field.
         */
        val imgMetaData = ImageFactoryServiceInjector(this, null, null)().getMetadata(pageImgData)
        val modifDateMatch = aipPage.modifIsoDate == geoReference.info.modifIsoDate
        val checksumMatch = (checksum == geoReference.info.checksumHexValue)

        val rotationOffsetMatch = aipPage.rotationOffset.toInt() ==  geoReference.info.rotationOffset

        // Width and height are swapped when the page is rotated by 90 or 270 degrees.
        val pageWidthHeightMatch =
            ((geoReference.info.rotationOffset == 0 || geoReference.info.rotationOffset == 180)
                    && imgMetaData.width == geoReference.info.pageImgWidth && imgMetaData.height == geoReference.info.pageImgHeight)
                    || ((geoReference.info.rotationOffset == 90 || geoReference.info.rotationOffset == 270) && imgMetaData.height == geoReference.info.pageImgWidth && imgMetaData.width == geoReference.info.pageImgHeight)

        val consistent = modifDateMatch && checksumMatch && rotationOffsetMatch && pageWidthHeightMatch
        if(!consistent) {
            messages.add(AIPModelMessage(AIPModelMessageType.ERROR, "Georeference", "Georeference information of page '${aipPage.headline}' is inconsistent."))
            if(!modifDateMatch)
                messages.add(AIPModelMessage(AIPModelMessageType.ERROR, "Georeference", "Modification dates differ: " +
                        "(page) '${aipPage.modifIsoDate}' != (georef) '${geoReference.info.modifIsoDate}'"))
            if(!checksumMatch)
                messages.add(AIPModelMessage(AIPModelMessageType.ERROR, "Georeference", "Checksums differ: " +
                        "(page) '${checksum}' != (georef) '${geoReference.info.checksumHexValue}'"))
            if(!rotationOffsetMatch)
                messages.add(AIPModelMessage(AIPModelMessageType.ERROR, "Georeference", "Rotation offsets differ: " +
                        "(page) '${aipPage.rotationOffset}' != (georef) '${geoReference.info.rotationOffset}'"))
            if(!pageWidthHeightMatch)
                messages.add(AIPModelMessage(AIPModelMessageType.ERROR, "Georeference", "Page width or height differ"))
        }
        return consistent
    }

    // Does nothing while updates are locked or no page is selected, and drops an invalid reference
    // without a message. A null reference skips validation. This method never writes the database;
    // it only publishes the request with the selected page id on _geoReferenceUpdateState.
    override fun setGeoReferenceOfSelectedPage(geoReference: AIPPageGeoReference?) {
        if(_aipModelState.value.selection.pageGeoReferenceUpdatesLocked) return
        if(geoReference == null || isValid(geoReference)) {
            _aipModelState.value.selection.page?.also { page ->
                _geoReferenceUpdateState.update { GeoReferenceUpdate(page.id, geoReference) }
            }
        }
    }

    override fun dispose() {
        // The next initialize starts the model again. The running initialization and its geo
        // reference collector end here, so a restart runs only its own; the last update is cleared
        // so that the new collector does not apply it again.
        initialization?.cancel()
        _geoReferenceUpdateState.value = GeoReferenceUpdate("", null)
        needsInitialization = true
        try {
            // The state returns to its defaults only if the manager's dispose succeeds. If it
            // throws, the old state stays and the error is only logged.
            aipDBManager.dispose()
            _aipModelState.update { AIPModelState() }
        } catch(ex:Exception) {
            log.error(ex) { "Error disposing AIP model state." }
        }
    }

    // Refreshes lastStateUpdate so that observers notice the cleared list.
    override fun clearMessages() {
        _aipModelState.update { state -> state.copy(lastStateUpdate = Clock.System.now(), messages = state.messages.clear()) }
    }

    // Appends to the persistent message list through update, so concurrent callers do not lose
    // messages, then logs the message at the level that matches its type.
    override fun addMessage(type: AIPModelMessageType, title: String, text: String) {
        val message =  AIPModelMessage(type, title, text)
        _aipModelState.update { state -> state.copy(lastStateUpdate = Clock.System.now(), messages = state.messages.add(message)) }
        logMessage(message)
    }

    // An empty list changes nothing, and lastStateUpdate is not refreshed.
    override fun addMessages(messages: List<AIPModelMessage>) {
        if(messages.isNotEmpty()) {
            _aipModelState.update { state -> state.copy(lastStateUpdate = Clock.System.now(), messages = state.messages.addAll(messages)) }
            messages.forEach { logMessage(it) }
        }
    }

    // The when covers all three message types and maps each to the log level of the same name.
    private fun logMessage(message: AIPModelMessage) {
        when (message.type) {
            AIPModelMessageType.ERROR -> {
                log.error { "${message.title}: ${message.text}" }
            }
            AIPModelMessageType.WARNING -> {
                log.warn { "${message.title}: ${message.text}" }
            }
            AIPModelMessageType.INFO -> {
                log.info { "${message.title}: ${message.text}" }
            }
        }
    }

    // From a selected page with index 7, offset 1 selects 8 and offset -1 selects 6. From a folder
    // or no selection, it steps from the closest page reference instead, and a forward step
    // becomes 0. So if the closest page has index 12, next selects 12 and previous selects 11.
    // Nothing happens when no page index can be found.
    private fun selectPageByOffset(offset:Int) {
        var currRef = _aipModelState.value.selection.reference
        val pageOffset = if(currRef == null || currRef.isFolder) {
            val offsetByOne = if(offset > 0) 0 else offset
            currRef = getClosestPageReference(currRef)
            offsetByOne
        } else offset
        currRef?.pageIndex?.also { baseIndex -> selectPage(baseIndex.toInt()+pageOffset) }
    }

    // Refreshes the latest effective dates, then compares only the VFR date with the date of the
    // root reference. Returns true, with a warning, when a page failed to load, no database exists
    // or a newer VFR date is found. When the latest date is unknown, it adds a warning and returns
    // false. Unexpected errors add an ERROR message and also return false.
    internal fun isDatabaseUpdateNecessary(messages:MutableList<AIPModelMessage>, pageLoadingError:Boolean = false): Boolean {
        var updateNecessary = false
        try {
            val oldRootRef = aipDBManager.rootReference
            try {
                // If a lookup throws, its assignment is skipped and the manager keeps its earlier
                // value. When the VFR lookup succeeds and the IFR lookup fails, only the VFR date
                // is refreshed.
                aipDBManager.latestEffectiveVfrIsoDate = aipImporter.resolveFolderEffectiveIsoDate(vfrEntryURL)
                aipDBManager.latestEffectiveIfrIsoDate = aipImporter.resolveFolderEffectiveIsoDate(ifrEntryURL)
            } catch(ex:Exception) {
                // silent catch
            }
            val latestEffectiveIsoDate = aipDBManager.latestEffectiveVfrIsoDate
            val oldEffectiveIsoDate = aipDBManager.effectiveIsoDateOfRootReference
            val validEffectiveCheck = latestEffectiveIsoDate != null
            val databaseDoesNotExist = oldRootRef == null || oldEffectiveIsoDate == null
            // Stays false when either date is null, so a missing database is reported through
            // databaseDoesNotExist instead.
            val newerDbAvailable = oldEffectiveIsoDate != null && latestEffectiveIsoDate != null && latestEffectiveIsoDate > oldEffectiveIsoDate
            // The sub-message order below decides which single reason is shown: a failed check
            // comes first, then a page loading error, then a missing database, then a newer
            // version.
            if(pageLoadingError || !validEffectiveCheck || databaseDoesNotExist || newerDbAvailable) {
                val subMessage =
                    if(!validEffectiveCheck) {"The effective date of the current AIP database could not be checked.<br>"+
                                "Maybe you don't have a network connection."}
                    else if(pageLoadingError) "A page could not be loaded."
                    else if(databaseDoesNotExist) "A valid local AIP database does not seem to exist yet."
                    else if(newerDbAvailable) "A newer version of the AIP is available. "+
                        "The effective date of your current version is <b>$oldEffectiveIsoDate</b> "+
                        "but the latest version is from <b>${latestEffectiveIsoDate}</b>."
                    else ""
                if(!validEffectiveCheck) {
                    messages.add(AIPModelMessage(AIPModelMessageType.WARNING, "AIP update", "!!! Checking of AIP database failed !!!<br>$subMessage"))
                } else {
                    updateNecessary = true
                    messages.add(AIPModelMessage(AIPModelMessageType.WARNING, "AIP update", "!!! Update of AIP database necessary !!!<br>$subMessage"))
                }
            }
        } catch(ex:Exception) {
            messages.add(AIPModelMessage(
                AIPModelMessageType.ERROR,
                "AIP update",
                "Something unexpected went wrong when checking for necessary database updates: ${ex.message}")
            )
            log.error(ex) { "Exception:" }
        }
        return updateNecessary
    }
}

/**
 * Picks deMsg for AIPLang.DE and enMsg for every other language, then forwards the counter
 * unchanged.
 */
internal fun importProgress(progress:(Int, String) -> Unit, lang:AIPLang, counter:Int, deMsg:String, enMsg:String) {
    val message = if(lang == AIPLang.DE) deMsg else enMsg
    progress(counter, message)
}
