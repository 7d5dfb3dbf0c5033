/*
 * Maps the Trip-Kit interaction contract onto the core model, the DB manager and the page
 * exporter, mostly forwarding each call unchanged. Messages, language, page images and aerodrome
 * checks come from the core model. Geo references and parent references come from the DB manager,
 * and cropped image export goes to the page exporter. Only title lookup adds a check of its own,
 * and PDF export is pinned to the foreground.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.AIPReference
import de.zalrarix.aipbrowserde.model.aip.AIPLang
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessage
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.AIPPageGeoReference
import de.zalrarix.mpcore.gis.geo.GeoBounds

import okio.Path

import org.koin.core.component.KoinComponent

/**
 * Implementation of [AIPTripKitInteractionModel].
 *
 * The functions delegate the work to the core model, the DB manager and the page exporter.
 */
internal class AIPTripKitInteractionModelImpl(
    val aipCoreModel: AIPCoreModel,
    val aipDBManager: AIPDBManager,
    val aipPageExporter: AIPPageExporter
) :
    AIPTripKitInteractionModel, KoinComponent {
    override val language: AIPLang
        get() = aipCoreModel.language

    override fun addMessage(type: AIPModelMessageType, title: String, text: String) {
        aipCoreModel.addMessage(type, title, text)
    }

    override fun addMessages(messages: List<AIPModelMessage>) {
        aipCoreModel.addMessages(messages)
    }

    override fun pageImage(permPageId: String): ByteArray? =
        aipCoreModel.getResolvedPageImage(permPageId)

    override fun pageGeoReferences(geoBounds: GeoBounds): List<AIPPageGeoReference> =
        aipDBManager.allAIPPageGeoReferences

    override fun exportCroppedGeoreferencedPageImage(baseName: String, exportDir: Path,
                                                     pageImageBytes: ByteArray, geoRef: AIPPageGeoReference,
                                                     geoRefType: GeoRefType, messagelist: MutableList<AIPModelMessage>,
                                                     verbose: Boolean): String? =
        aipPageExporter.exportCroppedGeoreferencedPageImage(baseName, exportDir,
            pageImageBytes, geoRef, geoRefType, messagelist, verbose)

    override fun isAerodromeReference(reference: AIPReference): Boolean =
        aipCoreModel.isAerodromeReference(reference)

    /**
     * The core model's list is returned as is after every entry has been checked. A folder that is
     * not an aerodrome aborts the whole lookup with IllegalArgumentException, while non-folder
     * references always pass.
     */
    override fun getReferencesForTitles(titles: List<String>): List<AIPReference> =
        aipCoreModel.getReferencesForTitles(titles).also { references ->
            references.forEach {
                if (it.isFolder && !aipCoreModel.isAerodromeReference(it)) {
                    throw IllegalArgumentException("Only aerodrome folders are allowed in this context.")
                }
            }
        }

    override fun getAerodromeReferenceFor(pageReference: AIPReference): AIPReference? =
        aipCoreModel.getAerodromeReferenceFor(pageReference)

    /**
     * Lists every reference that contains the child ID; the exporter takes the first of them.
     */
    override fun getReferencesForChildId(childId: String): List<AIPReference> =
        aipDBManager.referencesForChildId(childId)

    /**
     * The export runs directly, not in the background, so the files exist when the call returns.
     */
    override fun exportPagesAsPDF(baseName: String, exportDir: String, references: List<AIPReference>,
                                  counterOffset: Int, progress: (Int, String) -> Unit) {
        // Name, directory, references, counter offset and progress callback are forwarded
        // unchanged; only the background flag is fixed.
        aipCoreModel.exportPagesAsPDF(baseName, exportDir, references, counterOffset, progress,
            sendToBackground = false)
    }
}
