/*
 * Applies each georeference update collected from a flow to its page in the model, ignoring
 * updates whose page id is blank. A failure while setting the georeference is turned into an error
 * message on the model and logged, so it does not propagate to the collecting flow.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import kotlinx.coroutines.flow.FlowCollector
import org.lighthousegames.logging.logging

private val log = logging()

internal class GeoReferenceUpdateCollector(
    private val aipModel: AIPModelImpl,
) : FlowCollector<AIPModelImpl.GeoReferenceUpdate> {

    override suspend fun emit(geoReferenceUpdate: AIPModelImpl.GeoReferenceUpdate) {
        // Blank ids, whether empty or whitespace only, skip the update silently and add no
        // message.
        if (geoReferenceUpdate.pageId.isNotBlank()) {
            try {
                aipModel.setGeoReferenceOfPage(geoReferenceUpdate.pageId, geoReferenceUpdate.geoReference)
            } catch (e: Exception) {
                aipModel.addMessage(
                    type = AIPModelMessageType.ERROR,
                    title = "Page georeference",
                    text = "Could not set georeference of selected page.",
                )
                log.e(e) { "Exception:" }
            }
        }
    }
}
