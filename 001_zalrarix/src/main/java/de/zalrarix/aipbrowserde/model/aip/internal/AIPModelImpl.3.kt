package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.AuxModelMetadata
import de.zalrarix.aipbrowserde.model.aip.CoreModelMetadata
import de.zalrarix.core.net.ResourceDownloader
import io.ktor.client.HttpClient
import okio.FileSystem
import okio.Path
import okio.buffer
import org.koin.core.component.KoinComponent

class AIPModelImpl : AIPModel, AIPCoreModel, KoinComponent {

    private val baseGeoInfoUpdateExport: String
    private val diffOfCoreModelMetadataName: String
    private val auxModelMetadataUrl: String

    // abstraction from target OS, provides access to file system:
    internal val fileSystem: FileSystem

    /**
     * These lateinit fields throw UninitializedPropertyAccessException if read before they are
     * assigned.
     */
    internal lateinit var aipDBManager: AIPDBManager

    // abstraction from HTTP client:
    private lateinit var httpClient: HttpClient

    internal lateinit var exportDir: Path

    // local copy of the auxiliary model metadata fetched from the server:
    private lateinit var systemAuxModelMetadataFile: Path

    private lateinit var tripKitConfigFile: Path

    // model actions:

    internal fun exportAllGeoInfosWhichNeedUpdates (addMessage: (msgType: AIPModelMessageType, title: String, msgText: String) -> Unit) {

        // run the query and write the result to a file:
        try {
            // The export directory is never created here; if it is absent, an error message is
            // reported and no file is written.
            if (fileSystem.exists(exportDir)) {
                val geoInfoDiffs = aipDBManager.getAllGeoInfosWhichNeedUpdates()
                val pathToExportFile = exportDir.resolve(baseGeoInfoUpdateExport)
                // Opening the sink replaces any earlier export at this path, so each run leaves
                // only the latest result.
                fileSystem.sink(pathToExportFile).buffer().use { sink ->
                    sink.writeUtf8("index, name, geoModifIsoDate, metaModifIsoDate\n")
                    // The index column counts from 0 and only numbers the rows in this file.
                    for ((index, diff) in geoInfoDiffs.withIndex()) {
                        sink.writeUtf8("$index, ${diff.name}, ${diff.geoModifIsoDate}, ${diff.pageModifIsoDate}\n")
                    }
                    // With an empty result the file still gets the header row, and the message
                    // says no updates are needed.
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

    internal fun exportDiffOfCoreModelMetadata (newCoreModelMetadata: CoreModelMetadata, oldCoreModelMetadata: CoreModelMetadata,
                                  auxModelMetadata: AuxModelMetadata,
                                  addMessage: (msgType: AIPModelMessageType, title: String, msgText: String) -> Unit) {


        // run the query and write the result to a file:
        try {
            if (fileSystem.exists(exportDir)) {
                val pageMdDiffs = pageDiffs(newCoreModelMetadata.pages, oldCoreModelMetadata.pages,
                    auxModelMetadata.pageGeoInfos)

                val pathToExportFile = exportDir.resolve(diffOfCoreModelMetadataName)
                fileSystem.sink(pathToExportFile).buffer().use { sink ->
                    sink.writeUtf8("changeType,geoInfoAction,id,modifIsoDate,headline\n")
                    for (diff in pageMdDiffs) {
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

    private suspend fun collectAuxModelMetadataFromServer() {
        try {
            // get the metadata for the model from server and save it to a file:
            log.debug { "Fetching auxiliary model metadata from: '$auxModelMetadataUrl'" }
            val resourceDownloader = ResourceDownloader(httpClient, fileSystem)
            // Download failures passed to onDownloadError are ignored here, so the exists check
            // below also accepts a metadata file left from an earlier run.
            resourceDownloader.downloadResource(
                auxModelMetadataUrl,
                systemAuxModelMetadataFile,
                onDownloadProgress = { },
                onDownloadError = { }
            )

            // if there is a aux model metadata file, import it:
            if (fileSystem.exists(systemAuxModelMetadataFile)) {
                // import the file only if no page geo-infos are stored yet:
                if (aipDBManager.getAllPageGeoInfos().isEmpty()) {
                    importAuxModelMetadataFromFile(systemAuxModelMetadataFile, true)
                }
            }
        }
        catch (e: Exception) {
            addMessage(AIPModelMessageType.ERROR, "Initialization", "Could not fetch auxiliary model metadata from server.")
            log.error(e) { "Exception:" }
        }
    }


    override fun exportTripKit(progress: (Int, String) -> Unit) {
        // Passes the trip kit config path as a string to the overload that does the export.
        exportTripKit(tripKitConfigFile.toString(), progress)
    }
}
