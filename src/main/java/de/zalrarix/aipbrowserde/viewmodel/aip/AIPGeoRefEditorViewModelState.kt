/*
 * Bundles one read-only snapshot of the geo-reference editor view model's state: update flag,
 * device, selection, editor and visibility.
 */
package de.zalrarix.aipbrowserde.viewmodel.aip

import de.zalrarix.aipbrowserde.model.aip.AIPModelSelection
import de.zalrarix.aipbrowserde.model.aip.PageGeoReferenceEditor
import de.zalrarix.aipbrowserde.model.aip.PrimaryDevice

/**
 * All fields are val, so an update is a new instance, usually made with the generated copy().
 */
data class AIPGeoRefEditorViewModelState(
    val isUpdatingDatabase: Boolean,
    val primaryDevice: PrimaryDevice,
    val selection: AIPModelSelection,
    val editor: PageGeoReferenceEditor,
    val showGeoRefEditor: Boolean,
)
