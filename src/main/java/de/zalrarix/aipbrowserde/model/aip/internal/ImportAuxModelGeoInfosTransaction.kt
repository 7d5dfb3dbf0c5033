/*
 * Imports the page georeferences carried by aux model metadata, run as a function that receives an
 * AIPDBManager. Each entry lands in exactly one of three caller-supplied lists: invalid when the
 * model rejects it, skipped when its page already has a georeference and overwriting is not
 * enabled, otherwise imported. The lists are filled in place, so the caller can pass them on to
 * ImportAuxModelMetadataMessage for a summary. The georeference write goes through the passed
 * manager, while the existence check and the rotation update use the model's own aipDBManager.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.AIPPageGeoReference
import de.zalrarix.aipbrowserde.model.aip.AuxModelMetadata

internal class ImportAuxModelGeoInfosTransaction(
    private val auxModelMetadata: AuxModelMetadata,
    private val aipModel: AIPModelImpl,
    private val importNames: MutableList<String>,
    private val skippedNames: MutableList<String>,
    private val invalidNames: MutableList<String>
) : (AIPDBManager) -> Unit {

    override fun invoke(manager: AIPDBManager) {
        val geoInfos: List<AIPPageGeoReference> = auxModelMetadata.pageGeoInfos
        for (georeference in geoInfos) {
            if (aipModel.isValid(georeference)) {
                // A null overwrite flag counts as false, so existing georeferences are replaced
                // only when the flag is explicitly true.
                if ((aipModel.aipModelState.value.geoRefOverwriteOnImport == true)
                    || (aipModel.aipDBManager.pageGeoInfo(id = georeference.info.permPageId) == null)
                ) {
                    manager.setGeoReferenceOfPage(
                        pagePermId = georeference.info.permPageId,
                        geoReference = georeference,
                    )
                    val aipPage = aipModel.aipDBManager.page(
                        id = georeference.info.permPageId,
                    )
                    // Rotation is written only when the page exists and its stored offset differs.
                    // For example, stored 90 and imported 0 trigger an update, while equal values
                    // skip the write.
                    if ((aipPage != null) && (georeference.info.rotationOffset.toLong() != aipPage.rotationOffset)) {
                        aipModel.aipDBManager.updatePageRotation(
                            rotationOffset = georeference.info.rotationOffset,
                            id = aipPage.id,
                        )
                    }
                    importNames.add(georeference.name)
                } else {
                    skippedNames.add(georeference.name)
                }
            } else {
                invalidNames.add(georeference.name)
            }
        }
    }
}
