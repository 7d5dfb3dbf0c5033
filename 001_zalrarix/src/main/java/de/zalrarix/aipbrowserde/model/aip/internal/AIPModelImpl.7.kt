package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.AIPReference
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.AIPModelState
import de.zalrarix.aipbrowserde.model.aip.AIPPageGeoReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import org.koin.core.component.KoinComponent

/**
 * Model implementation that answers lookups of aerodrome references, pages and images,
 * and applies page selection, page rotation, offsets and geo-references to the model state.
 */
internal class AIPModelImpl : AIPModel, AIPCoreModel, KoinComponent {

    internal val _aipModelState: MutableStateFlow<AIPModelState>

    private var coroutineScope: CoroutineScope? = null

    internal lateinit var aipDBManager: AIPDBManager

    override fun isAerodromeReference(reference: AIPReference): Boolean =
        isAerodromeFolderReference(reference, aipDBManager.pathToReference(reference))

    override fun getClosestPageReference(reference: AIPReference?): AIPReference =
        aipDBManager.closestPageReference(reference)

    override fun getFolderChildIdForChildIndex(folderId: String, childIndex: Int): String =
        aipDBManager.folderChildIdForChildIndex(folderId, childIndex)

    override fun getThumbnailImage(id: String): ByteArray? =
        aipDBManager.thumbnailImage(id)?.image

    internal fun getHighResImage(id: String): ByteArray? =
        aipDBManager.highResImage(id)?.image

    override fun setSelectOnlyAerodromePages(value: Boolean) {
        _aipModelState.update { it.copy(selectOnlyAerodromePages = value) }
    }

    override fun selectFirstMatch(pattern: String) {
        // Asks for at most one match. If nothing matches, the selection stays as it was.
        getReferencesForPattern(pattern, 1)
            .takeIf { it.isNotEmpty() }
            ?.let {
                log.debug { "AIP page for pattern '$pattern' selected." }
                select(it.first())
            }
    }

    private fun selectPage(pageIndex: Int) {
        log.debug { "AIP page index $pageIndex selected." }
        // An index with no matching reference leaves the selection unchanged.
        aipDBManager.referenceForPageIndex(pageIndex)
            ?.let { select(it) }
    }

    override fun selectFirstPage() {
        log.debug { "First AIP page selected." }
        selectPage(0)
    }

    override fun selectLastPage() {
        log.debug { "Last AIP page selected." }
        aipDBManager.referenceForMaxPageIndex()
            ?.let { select(it) }
    }

    override fun selectNextPage() {
        log.debug { "Next AIP page selected." }
        selectPageByOffset(1)
    }

    override fun selectPreviousPage() {
        log.debug { "Previous AIP page selected." }
        selectPageByOffset(-1)
    }

    override fun setPageRotationOfSelectedPage(rotationOffset: Int) {
        // Without a selected page the call is ignored.
        val page = _aipModelState.value.selection.page ?: return

        // Nothing happens while coroutineScope is null. The database write runs first, so a
        // failure leaves the state untouched and only adds an error message.
        coroutineScope?.launch {
            try {
                aipDBManager.updatePageRotation(rotationOffset, page.id)
                _aipModelState.update {
                    it.copy(
                        timestamp = Clock.System.now(),
                        selection = it.selection.copy(page = page.copy(rotation = rotationOffset))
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

    override fun setDeprecatedHighResImageOffsetOfSelectedPage(xOffset: Int, yOffset: Int) {
        val page = _aipModelState.value.selection.page ?: return

        coroutineScope?.launch {
            try {
                aipDBManager.updateDeprecatedHighResImageOffset(xOffset, yOffset, page.id)
                _aipModelState.update {
                    it.copy(
                        timestamp = Clock.System.now(),
                        selection = it.selection.copy(
                            deprecatedHighResImageOffsetX = xOffset,
                            deprecatedHighResImageOffsetY = yOffset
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

    internal fun setGeoReferenceOfPage(pagePermId: String, geoReference: AIPPageGeoReference) {
        // There is no try/catch here, so a failing write reaches the caller and the state stays
        // unchanged. The write happens even when the page is not selected.
        aipDBManager.setGeoReferenceOfPage(pagePermId, geoReference)
        val selectedPageId = _aipModelState.value.selection.page?.id ?: ""
        // Only the selected page's geo-reference is mirrored into the state.
        if (selectedPageId == pagePermId) {
            _aipModelState.update {
                it.copy(
                    timestamp = Clock.System.now(),
                    selection = it.selection.copy(geoReference = geoReference)
                )
            }
        }
    }

    // The crop box must lie within the page image, and both reference points must lie within
    // the crop box, upper-left before lower-right in image and in geographic coordinates.
    internal fun isValid(geoReference: AIPPageGeoReference): Boolean {
        // Bounds are inclusive, so the crop may touch the image edge. Min must be strictly below
        // max, which rejects a zero-width or zero-height crop. For example, with width 1000, crop
        // 0..1000 passes but 400..400 fails.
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
        // refPoints must hold at least two entries, or this throws. Index 0 is taken as the
        // upper-left point and index 1 as the lower-right.
        val refPointUL = geoReference.refPoints[0]
        val refPointLR = geoReference.refPoints[1]
        // Example that passes: crop 0..1000 x 0..800, UL at (100, 50) and lat 48.2, LR at (900,
        // 700) and lat 47.9.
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

}
