/*
 * Builds a one-line summary of a georeference import from the sizes of the three result lists,
 * with the total taken from the metadata's entries.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.AuxModelMetadata

internal class ImportAuxModelMetadataMessage(
    private val importNames: List<String>,
    private val skippedNames: List<String>,
    private val invalidNames: List<String>,
    private val auxModelMetadata: AuxModelMetadata,
) : () -> String {

    override fun invoke(): String {
        // Sizes are read at invoke time, so entries added to the lists after construction are
        // counted.
        return "AIP geo-infos: imported: ${importNames.size}, skipped: ${skippedNames.size}, invalid: ${invalidNames.size}, total: ${auxModelMetadata.pageGeoInfos.size}."
    }
}
