/*
 * Selects an AIP page for display inside a database transaction and returns the selection together
 * with user messages. First it resolves the parent folder. It then refreshes the page record if it
 * is missing or older than the newest known effective date. Next it reloads the high-res image if
 * that image is missing or older than the page, keeping the replaced image as a deprecated
 * version. It then picks the image bytes to show, applies geo info and syncs the rotation. Finally
 * it flags a database check when loading failed. Most reads go through model.aipDBManager, while
 * the passed manager is used only to build the geo reference.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.AIPReference
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessage
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.AIPModelSelection
import de.zalrarix.aipbrowserde.model.aip.AIPPageGeoReference
import de.zalrarix.aipbrowserde.model.aip.title

import kotlinx.collections.immutable.toPersistentList

import org.lighthousegames.logging.logging

private val log = logging()

/**
 * Callable run with the database manager. The model supplies the database, the server loading and
 * the message helpers that this class calls.
 */
internal class SelectPageInTransaction(
    private val reference: AIPReference,
    private val model: AIPModelImpl
) : (AIPDBManager) -> SelectionResult {
    override fun invoke(manager: AIPDBManager): SelectionResult {
        val messages = mutableListOf<AIPModelMessage>()

        // Only a reference that has a parent triggers folder resolution; a reference without one
        // skips this step.
        val parentId = reference.parentId
        if (parentId != null) {
            model.resolveFolder(
                parentId
            )
        }
        // The newest effective date known for this page's AIP type, which is derived from the
        // child id, is the freshness bar for the stored page.
        val latestKnownEffectiveIsoDate = model.aipDBManager.latestKnownEffectiveIsoDate(
            aipTypeOfPermId(reference.childId)
        )
        var page = model.aipDBManager.page(
            reference.childId
        )
        // A page counts as outdated only when both the page and the bar exist and its effective
        // date is earlier. With no known bar, a stored page is kept as it is.
        val isPageNull = page == null
        val isPageOutdated = page != null
                && latestKnownEffectiveIsoDate != null
                && page.effectiveIsoDate < latestKnownEffectiveIsoDate
        val isPageUpdateNeeded =
            isPageNull || isPageOutdated
        if (isPageUpdateNeeded) {
            // A missing page is resolved with rotation offset 0, while an existing page passes its
            // stored offset so the refresh keeps it.
            if (isPageNull) {
                model.resolvePage(
                    reference.childId,
                    0
                )
            } else {
                model.resolvePage(
                    reference.childId,
                    page!!.rotationOffset.toInt()
                )
            }
            // re-read page because it was maybe updated.
            page = model.aipDBManager.page(
                reference.childId
            )
        }
        var highResImage = model.aipDBManager.highResImage(
            reference.childId
        )
        // The image is stale when its modification date is before the page's. If the page is still
        // null, only a missing image forces a load.
        val isHighResImageNull = highResImage == null
        val isHighResImageOutdated = (highResImage != null
                && page != null
                && highResImage.modifIsoDate < page.modifIsoDate)
        var highResImageLoadingError = false
        val isHighResImageUpdateNeeded = isHighResImageNull || isHighResImageOutdated
        if (isHighResImageUpdateNeeded) {
            if (isHighResImageNull) {
                log.debug { "Loading high-res image '${reference.title_en}' because it does not exist yet." }
            }
            if (isHighResImageOutdated) {
                log.debug { "Updating high-res image '${reference.title_en}' because it may be outdated." }
            }
            // The old record is held in memory before the delete so it can be archived as the
            // deprecated version below.
            val previousHighResImage = highResImage
            model.aipDBManager.deleteHighResImage(
                reference.childId
            )
            model.loadPageHighResImageFromServer(
                reference
            )

            // re-read highres image.
            highResImage = model.aipDBManager.highResImage(
                reference.childId
            )
            // After the delete and reload, a null re-read means the server load produced no image.
            highResImageLoadingError = highResImage == null
            // The previous image is archived, and the user told of the update, only when its
            // modification date differs from the page's. A first load has no previous image and
            // archives nothing.
            if (page != null
                && previousHighResImage != null
                && page.modifIsoDate != previousHighResImage.modifIsoDate
            ) {
                log.debug { "Updating deprecated high-res image for '${reference.title_en}'." }
                model.aipDBManager.insertOrReplaceDeprecatedHighResImage(
                    previousHighResImage.id,
                    previousHighResImage.effectiveIsoDate,
                    previousHighResImage.modifIsoDate,
                    previousHighResImage.imgSize?.toInt(),
                    previousHighResImage.image
                )
                messages.add(
                    element = AIPModelMessage(
                        type = AIPModelMessageType.INFO,
                        title = "Page loading",
                        text = "Page '${reference.title_en}' was recently updated."
                    )
                )
            } else {
                log.debug { "No update of deprecated high-res image for '${reference.title_en}' needed." }
            }
        } else {
            log.debug { "No update of '${reference.title_en}' needed." }
        }
        // The thumbnail is always read because it is both the fallback image and a field of the
        // selection.
        val image = model.aipDBManager.thumbnailImage(
            reference.childId
        )
        val thumbImageData = image?.image
        var imageData: ByteArray? = null
        val highResImageData = highResImage?.image
        // This is read after any archiving above, so it includes a version stored during this
        // call.
        val deprecatedHighResImage =
            model.aipDBManager.deprecatedHighResImage(
                reference.childId
            )
        val deprecatedHighResImageData = deprecatedHighResImage?.image
        // Display data prefers the high-res bytes and falls back to the thumbnail, which may
        // itself be null.
        imageData = if (highResImageData != null) {
            highResImageData
        } else { // No high-res could be loaded.
            thumbImageData
        }
        var pageGeoReference: AIPPageGeoReference? = null
        var errorMessage: String? = null
        // Geo-referencing and the consistency check run only with high-res bytes and a page that
        // has stored geo info; otherwise pageGeoReference stays null.
        if (highResImageData != null) {
            page?.let {
                model.aipDBManager.pageGeoInfo(
                    it.id
                )?.let { pageGeoInfo ->
                    pageGeoReference =
                        manager.asAIPPageGeoReference(
                            pageGeoInfo
                        )
                    // Check whether page rotation needs to be updated.
                    if (it.rotationOffset != pageGeoInfo.rotationOffset) {
                        // The geo info's rotation wins. For example, a page stored with offset 0
                        // and geo info with 90 is copied with 90 and its row updated, so
                        // areConsistent sees the rotated page.
                        page = it.copy(rotationOffset = pageGeoInfo.rotationOffset)
                        model.aipDBManager.updatePageRotation(
                            rotationOffset = pageGeoInfo.rotationOffset.toInt(),
                            id = pageGeoInfo.id
                        )
                    }

                    // The shared messages list is passed so the consistency check can add its
                    // findings to the result.
                    model.areConsistent(
                        aipPage = page!!,
                        geoReference = pageGeoReference!!,
                        pageImgData = highResImageData,
                        messages = messages
                    )
                }
            }
        } else {
            // Without high-res bytes the thumbnail is shown, and the notice uses the reference
            // title in the model's current language.
            errorMessage =
                "Using image with reduced resolution for '${
                    reference.title(
                        model.aipModelState.value.language
                    )
                }'"
            // A failed fresh load is only logged here, while a missing image without a failed load
            // becomes an ERROR message. In both cases the flag ends up set.
            if (!highResImageLoadingError)
                messages.add(
                    element = AIPModelMessage(
                        type = AIPModelMessageType.ERROR,
                        title = "Page loading",
                        text = errorMessage
                    )
                )
            else {
                log.error { errorMessage }
            }
            highResImageLoadingError = true
        }
        if (deprecatedHighResImageData != null) {
            log.debug { "Page has deprecated high-res image version." }
        }
        // A failed image load, or a page still missing after resolution, asks the model whether a
        // database update is necessary, reporting through the same messages list.
        if (highResImageLoadingError || page == null) {
            model.isDatabaseUpdateNecessary(
                messages = messages,
                pageLoadingError = true
            )
        }

        // Without a deprecated image, both offsets default to 0.
        return SelectionResult(
            selection = AIPModelSelection(
                reference = reference,
                referencePath = model.aipDBManager.pathToReference(
                    reference = reference
                ).toPersistentList(),
                page = page,
                pageThumbnail = thumbImageData,
                pageImage = imageData,
                pageGeoReference = pageGeoReference,
                deprecatedPageImage = deprecatedHighResImageData,
                deprecatedPageImageXOffset = deprecatedHighResImage?.xOffset?.toInt()
                    ?: 0,
                deprecatedPageImageYOffset = deprecatedHighResImage?.yOffset?.toInt()
                    ?: 0
            ),
            messages = messages.toPersistentList()
        )
    }
}
