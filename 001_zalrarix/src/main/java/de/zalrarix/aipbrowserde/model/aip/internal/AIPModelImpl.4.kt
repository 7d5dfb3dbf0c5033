package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.AIPReference
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessage
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType.ERROR
import de.zalrarix.aipbrowserde.model.aip.AIPModelState
import de.zalrarix.aipbrowserde.model.aip.TripKitConfig
import de.zalrarix.aipbrowserde.model.aip.Version
import de.zalrarix.aipbrowserde.model.aip.title

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

import net.swiftzer.semver.SemVer
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

internal class AIPModelImpl : AIPModel, AIPCoreModel, KoinComponent {

    private val _aipModelState = MutableStateFlow(AIPModelState())

    private var coroutineScope: CoroutineScope? = null
    private lateinit var aipDBManager: AIPDBManager
    private val fileSystem: FileSystem = get()
    private lateinit var exportDir: Path
    private val jsonFormat: Json = get()
    /**
     * The supported config version is parsed once, when the model is constructed.
     */
    private val tripKitConfigVersion =
        SemVer.parse(BuildKonfig.TripKitConfigVersion)



    /**
     * Every failure here ends as an ERROR message, and this method does not rethrow. This includes
     * a missing file, an incompatible version, and malformed JSON or version text.
     */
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
                // Compatible means the same major version and a minor version no newer than the
                // supported one. For example, with 1.3 supported, files at 1.0 to 1.3 pass, while
                // 1.4 and 2.0 are rejected. The patch level is ignored.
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

    override fun exportTripKit(tripKitConfig: TripKitConfig, progress: (Int, String) -> Unit) {
        // The busy flag is raised before the export is launched, so the state shows work in
        // progress right away.
        _aipModelState.update {
            it.copy(
                isBusy = true
            )
        }
        // If no scope is set, nothing is launched and no message is added, though isBusy has
        // already been set.
        coroutineScope?.launch {
            exportTripKitLaunch(
                tripKitConfig = tripKitConfig,
                aipModel = this@AIPModelImpl,
                emit = progress
            )
        }

    }

    override fun getResolvedPageImage(permPageId: String): ByteArray? {
        val references = aipDBManager.referencesForChildId(permPageId)
        if (references.isNotEmpty()) {
            val selectionResult = doSelectPage(
                reference = references.first()
            )
            addMessages(selectionResult.messages)
            return selectionResult.selection.pageImage
        }
        // Null means the page id has no references.
        return null
    }

    private fun pdfPageInfoForPageReference(
        section: String,
        pageReference: AIPReference
    ): PDFPageInfo {
        // Folders are rejected, and a page without data or image throws. Callers get an exception,
        // never a partial PDFPageInfo.
        if (!pageReference.isFolder) {
            // page reference
            val page = aipDBManager.page(pageReference.childId)
            val pageId = pageReference.childId
            val pageGeoReference = aipDBManager.pageGeoReference(pageId)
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

    override fun exportPagesAsPDF(
        baseName: String,
        exportDir: String,
        references: List<AIPReference>,
        counterOffset: Int,
        progress: ((Int, String) -> Unit)?,
        sendToBackground: Boolean
    ) {
        // In the background, failures become an error message and isBusy is cleared in finally. In
        // the direct call, exceptions go to the caller and isBusy is not touched.
        if (sendToBackground) {
            _aipModelState.update {
                it.copy(
                    isBusy = true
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
                    // Because this is in finally, isBusy is cleared even when the export throws.
                    _aipModelState.update {
                        it.copy(
                            isBusy = false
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

    private fun doExportPagesAsPDF(
        baseName: String,
        exportDir: String,
        references: List<AIPReference>,
        counterOffset: Int,
        progress: ((Int, String) -> Unit)?
    ) {
        val path = exportDir.toPath()
        if (fileSystem.exists(path)) {
            // All page exports run in one database transaction.
            aipDBManager.runInsideTransaction(
                exportPagesAsPDFTransaction(
                    counterStartOffset = counterOffset,
                    pageReferences = references,
                    aipModel = this@AIPModelImpl,
                    pdfName = baseName,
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

    override fun exportSelectedPages() {
        _aipModelState.update {
            it.copy(
                isBusy = true
            )
        }
        coroutineScope?.launch {
            lateinit var baseName: String
            try {
                if (fileSystem.exists(exportDir)) {
                    val selection = _aipModelState.value.selection
                    // With no current selection, nothing is exported and no message is added.
                    if (selection.reference != null) {
                        // build baseName
                        val selectionReference = selection.reference
                        baseName = sanitizeAsFilename(
                            title(
                                selectionReference,
                                _aipModelState.value.language
                            )
                        )

                        // build messagelist (needed for selection of single page)
                        val messages = mutableListOf<AIPModelMessage>()
                        // A folder is exported through exportPagesAsPDF with counter 0 and no
                        // progress callback. A single page uses its own transaction and collects
                        // messages.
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
                                exportSelectedPagesTransaction(selection, this@AIPModelImpl, baseName, messages)
                            )
                            // Messages gathered inside the transaction are published only after it
                            // has run.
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
                // finally clears isBusy whether the export succeeded, failed, or found no
                // directory.
                _aipModelState.update {
                    it.copy(
                        isBusy = false
                    )
                }
            }
        }
    }

}
