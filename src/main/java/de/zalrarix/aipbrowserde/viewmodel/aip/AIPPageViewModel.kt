package de.zalrarix.aipbrowserde.viewmodel.aip

import de.zalrarix.aipbrowserde.AIPReference
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelSelection
import de.zalrarix.aipbrowserde.model.aip.AIPPageGeoReference
import de.zalrarix.aipbrowserde.model.aip.MoveHandlerImpl
import de.zalrarix.aipbrowserde.model.aip.PageGeoReferenceEditor
import de.zalrarix.mpdocview.core.MoveHandler
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.lighthousegames.logging.logging

// Logger object
private val log = logging()

/**
 * Provides the view model for the AIP page and geo reference editor
 */
class AIPPageViewModel(
    // The scope for running the view model
    private val scope: CoroutineScope
): KoinComponent, MoveHandler {
    // Reference to the aip model
    private val aipModel: AIPModel by inject()

    // This is the actual state flow. All modifications must occur via this flow
    // and they must happen atomically. To accomplish that, we can use update functions that provide references
    // to the current values
    private val _viewModelState = MutableStateFlow(
        AIPGeoRefEditorViewModelState(
            aipModel.aipModelState.value.isUpdatingDatabase,
            aipModel.aipModelState.value.primaryDevice,
            AIPModelSelection(),
            PageGeoReferenceEditor(),
            false
        )
    )

    // Public access is allowed only to the immutable StateFlow portion of the MutableStateFlow
    val viewModelState: StateFlow<AIPGeoRefEditorViewModelState> = _viewModelState.asStateFlow()

    // This is handed to MoveHandlerImpl when moveHandler is constructed.
    val markerSize = 20.0f

    init {
        // Start collector coroutine for the aip model state flow
        scope.launch {
            aipModel.aipModelState.collect { aip ->
                // Update the own isUpdating and primaryDevice
                _viewModelState.update {
                    it.copy(
                        isUpdatingDatabase = aip.isUpdatingDatabase,
                        primaryDevice = aip.primaryDevice
                    )
                }

                // If the model selection changed, then update the geo reference editor
                if (viewModelState.value.selection != aip.selection) {
                    updatePageGeoReferenceEditor(aip.selection, viewModelState.value.showGeoRefEditor)
                }
            }
        }
    }

    // Handles movement of the origin point(s)
    private val moveHandler = MoveHandlerImpl(::pageGeoReference, ::setGeoReferenceOfSelectedPage, markerSize)

    // Updates the page geo reference editor of the aip viewmodel state
    private fun updatePageGeoReferenceEditor(selection: AIPModelSelection, showGeoRefEditor: Boolean) {
        try {
            log.debug { "AIP model selection changed." }

            val reference = selection.reference
            // A real editor exists only when the editor is shown and the reference, page and page
            // image are all present; otherwise an empty editor is used.
            val editor =
            // If the selection has reference ...
            if (showGeoRefEditor && reference != null &&
                // ... and selection has a page number
                selection.page != null &&
                // ... and selection has a valid page image
                selection.pageImage != null) {
                // Create a new editor from the current pageGeoReference (if any ...)
                PageGeoReferenceEditor(
                    selection.page,
                    reference.title_en,
                    selection.pageImage,
                    selection.pageGeoReference
                )
            }
            // No geo reference editor available
            else PageGeoReferenceEditor()

            // Selection and editor are set in one atomic update so the comparison in the collector
            // always sees the editor that matches the selection.
            _viewModelState.update {
                it.copy(
                    selection = selection,
                    editor = editor
                )
            }
        }
        // If something is going wrong, set an default geo ref editor
        catch (e: Exception) {
            // The selection is stored even on failure, so the same selection does not trigger
            // another rebuild attempt on the next emission.
            _viewModelState.update {
                it.copy(
                    selection = selection,
                    editor = PageGeoReferenceEditor()
                )
            }
            log.error(e) { "Exception:" }
        }
    }

    /**
     * Sets the aip model in lock state and applies the current geo reference when unlocking
     */
    fun setPageGeoReferenceUpdatesLocked(locked: Boolean) {
        aipModel.setPageGeoReferenceUpdatesLocked(locked)
        // Unlocking applies the editor's current geo reference without a shift.
        if (!locked) setCurrentGeoReference()
    }

    /**
     * Sets the deprecated offset of the high resolution image of the current page
     */
    fun setCurrentDeprecatedHighResImageOffset(shiftX: Int = 0, shiftY: Int = 0) {
        // Offsets are relative to the values in the current selection; with both shifts at 0 the
        // current offset is written again.
        aipModel.setDeprecatedHighResImageOffsetOfSelectedPage(
            aipModel.aipModelState.value.selection.deprecatedPageImageXOffset + shiftX,
            aipModel.aipModelState.value.selection.deprecatedPageImageYOffset + shiftY
        )
    }

    /**
     * Sets the intermediate page geo reference as geo reference of the current page of the current reference
     */
    fun setCurrentGeoReference(shiftX: Int = 0, shiftY: Int = 0) {
        // The shift moves the crop rectangle and the first two reference points by the same
        // amount; for example, shiftX = 5 and shiftY = -3 turn cropMinX 100 into 105 and a point
        // at y 40 into 37. The geo reference needs at least two reference points, and the result
        // always holds exactly those two. Nothing is stored when the editor has no current geo
        // reference.
        _viewModelState.value.editor.currentPageGeoReference?.let { pageGeoReference ->
            if (shiftX == 0 && shiftY == 0) aipModel.setGeoReferenceOfSelectedPage(pageGeoReference) else {
                val info = pageGeoReference.info
                aipModel.setGeoReferenceOfSelectedPage(pageGeoReference.copy(
                    info = info.copy(
                        cropMinX = info.cropMinX + shiftX,
                        cropMinY = info.cropMinY + shiftY,
                        cropMaxX = info.cropMaxX + shiftX,
                        cropMaxY = info.cropMaxY + shiftY
                    ),
                    refPoints = persistentListOf(
                        pageGeoReference.refPoints[0].copy(
                            x = pageGeoReference.refPoints[0].x + shiftX,
                            y = pageGeoReference.refPoints[0].y + shiftY
                        ),
                        pageGeoReference.refPoints[1].copy(
                            x = pageGeoReference.refPoints[1].x + shiftX,
                            y = pageGeoReference.refPoints[1].y + shiftY
                        )
                    )
                ))
            }
        }
    }

    /**
     * Clears current geo reference
     */
    fun clearCurrentGeoReference() = aipModel.setGeoReferenceOfSelectedPage(null)

    /**
     * Selects the next page of the current reference
     */
    fun selectNextPage() = aipModel.selectNextPage()

    /**
     * Selects the previous page of the current reference
     */
    fun selectPreviousPage() = aipModel.selectPreviousPage()

    /**
     * Sets the rotation offset of the current page of the current reference
     */
    fun setPageRotationOfSelectedPage(rotationOffset: Int) = aipModel.setPageRotationOfSelectedPage(rotationOffset)

    /**
     * Exports the selected pages
     */
    fun exportSelectedPages() = aipModel.exportSelectedPages()

    /**
     * Sets the show geo ref editor flag and (re-)sets the aip view model state
     */
    fun setShowGeoRefEditor(showGeoRefEditor: Boolean) {
        // The new flag is passed directly because it is stored only afterwards. This always
        // rebuilds the editor, even for an unchanged selection, which drops any unsaved edits.
        updatePageGeoReferenceEditor(aipModel.aipModelState.value.selection, showGeoRefEditor)
        // Set the showGeoRefEditor flag
        _viewModelState.update {
            it.copy(
                showGeoRefEditor = showGeoRefEditor
            )
        }
    }

    /**
     * Convenience function to check if a reference is aerodrome chart
     */
    fun isAerodromeReference(reference: AIPReference) = aipModel.isAerodromeReference(reference)

    /**
     * Returns the page geo reference of the current page (to be used by the move handler)
     */
    private fun pageGeoReference() = aipModel.aipModelState.value.selection.pageGeoReference

    /**
     * Sets the page geo reference of the current page (to be used by the move handler)
     */
    private fun setGeoReferenceOfSelectedPage(pageGeoReference: AIPPageGeoReference?) =
        aipModel.setGeoReferenceOfSelectedPage(pageGeoReference)

    /**
     * Passes a move gesture on to the move handler
     */
    override fun move(deviceX: Float, deviceY: Float, painterX: Float, painterY: Float, gestureId: Int) =
        moveHandler.move(deviceX, deviceY, painterX, painterY, gestureId)

    /**
     * Needs to be called to release resources
     */
    fun dispose() {

        // We need to apply the latest state of the aip model
        val state = aipModel.aipModelState.value

        // Clear the model state
        _viewModelState.update {
            // The database flag and primary device come from the model, while the selection,
            // editor and visibility flag return to their defaults. Any later non-empty selection
            // therefore counts as a change.
            AIPGeoRefEditorViewModelState(
                state.isUpdatingDatabase,
                state.primaryDevice,
                AIPModelSelection(),
                PageGeoReferenceEditor(),
                false
            )
        }

    }

}
