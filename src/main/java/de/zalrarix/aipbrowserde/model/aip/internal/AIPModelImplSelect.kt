/*
 * Applies a selection change to the AIP model state, routed by the kind of reference. A null
 * reference clears the selection, a folder goes to selectFolder and anything else to selectPage.
 * Both select paths raise isUpdatingDatabase for their duration and lower it in finally, so the
 * flag drops even when selection throws. A failure becomes one error message that names the
 * English title.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.AIPReference
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.AIPModelSelection
import de.zalrarix.aipbrowserde.model.aip.title

import kotlinx.coroutines.flow.update
import kotlinx.datetime.Clock
import org.lighthousegames.logging.logging

private val log = logging()

internal fun AIPModelImpl.runSelect(
    reference: AIPReference?
) {
    // Clearing touches no database, so the updating flag is left alone. Only the timestamp and an
    // empty selection are written.
    if (reference == null) {
        _aipModelState.update { prevValue ->
            prevValue.copy(
                lastStateUpdate = Clock.System.now(),
                selection = AIPModelSelection()
            )
        }
    } else if (reference.isFolder) {
        try {
            _aipModelState.update { prevValue ->
                prevValue.copy(
                    isUpdatingDatabase = true,
                )
            }
            selectFolder(reference)
        } catch (e: Exception) {
            addMessage(
                AIPModelMessageType.ERROR,
                "Folder selection",
                "Could not select folder '${reference.title_en}'."
            )
            log.e(e) { "Exception:" }
        } finally {
            _aipModelState.update { prevValue ->
                prevValue.copy(
                    isUpdatingDatabase = false,
                )
            }
        }
    } else {
        try {
            _aipModelState.update { prevValue ->
                prevValue.copy(
                    isUpdatingDatabase = true,
                )
            }
            selectPage(reference)
            // Read after selectPage, so the debug line shows the selection actually stored in
            // state rather than the argument. The title is rendered in the state's language.
            val aipModelState = aipModelState.value
            log.d {
                """Selected AIP page index: [${aipModelState.selection.reference?.pageIndex}, ${
                    aipModelState.selection.reference?.title(aipModelState.language)
                }]"""
            }
        } catch (e: Exception) {
            addMessage(
                AIPModelMessageType.ERROR,
                "Page selection",
                "Could not select page '${reference.title_en}'."
            )
            log.e(e) { "Exception:" }
        } finally {
            _aipModelState.update { prevValue ->
                prevValue.copy(
                    isUpdatingDatabase = false,
                )
            }
        }
    }
}
