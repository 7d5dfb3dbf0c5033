/*
 * Resets the AIP core model from its origin and records metadata snapshots around the reset. Core
 * metadata is extracted and exported before and after the rebuild. Then the geo infos that need
 * updates are exported, followed by a diff of new against old that carries auxiliary metadata. Any
 * failure becomes one error message, and the model state is refreshed either way.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.AIPModelSelection
import de.zalrarix.aipbrowserde.model.aip.AuxModelMetadata
import de.zalrarix.aipbrowserde.model.aip.CoreModelMetadata

import kotlinx.coroutines.flow.update
import kotlinx.datetime.Clock
import org.lighthousegames.logging.logging

private val log = logging()

internal fun AIPModelImpl.runResetAIPCoreModelFromOrigin(
    progress: (progressPercentage: Int, step: String) -> Unit,
) {
    try {
        // Taken before the reset, so the later diff has the pre-reset metadata to compare against.
        val oldCoreModelMetadata: CoreModelMetadata = extractCoreModelMetadata()
        exportCoreModelMetadata(
            coreModelMetadata = oldCoreModelMetadata,
            addMessage = AddMessageForwarder(this@runResetAIPCoreModelFromOrigin),
            isOldVersion = true
        )
        // The language is read once from the current state at this point and used for the whole
        // reset.
        doResetAIPCoreModelFromOrigin(progress, _aipModelState.value.language)
        val newCoreModelMetadata: CoreModelMetadata = extractCoreModelMetadata()
        exportCoreModelMetadata(
            coreModelMetadata = newCoreModelMetadata,
            addMessage = AddMessageForwarder(this@runResetAIPCoreModelFromOrigin),
            isOldVersion = false
        )
        exportAllGeoInfosWhichNeedUpdates(
            AddMessageForwarder(this@runResetAIPCoreModelFromOrigin)
        )
        // Pairs the aux metadata version, as text, with every page geo reference the database
        // manager holds after the reset.
        val auxModelMetadata = AuxModelMetadata(
            auxModelMetadataVersion.toString(),
            aipDBManager.allAIPPageGeoReferences
        )
        exportDiffOfCoreModelMetadata(
            newCoreModelMetadata,
            oldCoreModelMetadata,
            auxModelMetadata,
            AddMessageForwarder(this@runResetAIPCoreModelFromOrigin)
        )
    } catch (e: Exception) {
        // An exception from any step ends the sequence here, so later exports are skipped. The
        // message is the same whichever step failed.
        addMessage(AIPModelMessageType.ERROR, "AIP update", "Updating AIP table of contents failed.")
        log.e(e) { "Exception:" }
    } finally {
        // Runs on success and failure alike. It clears the selection, stamps the update time and
        // re-reads the root reference from the database manager.
        _aipModelState.update { prevValue ->
            prevValue.copy(
                lastStateUpdate = Clock.System.now(),
                isUpdatingDatabase = false,
                rootReference = aipDBManager.rootReference,
                selection = AIPModelSelection()
            )
        }
        _aipModelState.update { prevValue ->
            prevValue.copy(
                isUpdatingDatabase = false,
            )
        }
    }
}
