package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.CoreModelMetadata
import de.zalrarix.aipbrowserde.model.aip.FolderMetadata
import de.zalrarix.aipbrowserde.model.aip.PageMetadata
import de.zalrarix.aipbrowserde.model.aip.ReferenceMetadata
import de.zalrarix.aipbrowserde.model.aip.Version
import kotlinx.serialization.json.Json
import net.swiftzer.semver.SemVer
import okio.FileSystem
import okio.Path
import okio.buffer
import org.koin.core.component.KoinComponent

class AIPModelImpl : AIPModel, AIPCoreModel, KoinComponent {

    private val coreModelMetadataName: String
    private val coreModelMetadataVersion: SemVer

    private val fileSystem: FileSystem

    private val jsonFormat: Json

    private lateinit var aipDBManager: AIPDBManager

    private lateinit var exportDir: Path

    /**
     * Failures are reported through addMessage and logged, never thrown to the caller.
     */
    private fun importCoreModelMetadataFromFile(jsonFile: Path) {
        try {
            if (fileSystem.exists(jsonFile)) {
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

    private fun importCoreModelMetadataFromJsonString(jsonString: String) {
        // Deletes, inserts and the rotation restore run as one block, so a failure partway does
        // not leave the tables half rebuilt.
        aipDBManager.runInsideTransaction {
            // Only the version field is decoded first, so an incompatible file is rejected before
            // its full content is parsed.
            val jsonVersion =
                SemVer.parse(jsonFormat.decodeFromString<Version>(jsonString).version)
            // Only the major number is compared, and newer majors pass. With current 2.0, a 3.1
            // file is imported and a 1.9 file is rejected.
            if (jsonVersion.major >= coreModelMetadataVersion.major) {
                val coreModelMetadata =
                    jsonFormat.decodeFromString<CoreModelMetadata>(jsonString)
                // Remember the current page rotations so they survive the re-import.
                val allRotatedPages = this.allRotatedPages
                // The rotations must be read before this point, because the deletions remove them.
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
                // Runs after the page inserts, so each saved rotation overrides the rotationOffset
                // that came from the file.
                for (page in allRotatedPages) {
                    updatePageRotation(
                        rotationOffset = page.rotationOffset.toInt(),
                        pageId = page.id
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

    /**
     * exportCoreModelMetadata catches its own exceptions, so the geo info export still runs when
     * the core export fails.
     */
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

    internal fun extractCoreModelMetadata(): CoreModelMetadata {
        // The file is stamped with this software's version, not the version of the file that was
        // imported.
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

    internal fun exportCoreModelMetadata(
        coreModelMetadata: CoreModelMetadata,
        addMessage:(AIPModelMessageType, String, String)-> Unit,
        isOldVersion: Boolean
    ) {
        try {
            // exportDir itself is never created; only the "old-version" subdirectory is created on
            // demand.
            if (fileSystem.exists(exportDir)) {
                // Setting isOldVersion writes into the "old-version" subdirectory, so the main
                // export file is not overwritten.
                val dir = if (isOldVersion) exportDir.resolve("old-version") else exportDir
                if(!fileSystem.exists(dir)) fileSystem.createDirectories(dir)
                val path = dir.resolve(coreModelMetadataName)
                // An existing file with the same name is overwritten.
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
}
