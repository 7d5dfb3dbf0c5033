/*
 * Exports a trip kit by picking an exporter from the configured trip-kit type and handing it the
 * model's trip-kit interaction model, export directory and file system along with the caller's
 * progress callback. Any exception becomes a generic error message on the model plus a log entry.
 * Whatever the outcome, the model state's isUpdatingDatabase flag is set back to false.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.TripKitConfig
import de.zalrarix.aipbrowserde.model.aip.TripKitType
import kotlinx.coroutines.flow.update
import org.lighthousegames.logging.logging

private val log = logging()

internal class ExportTripKitAction(
    private val tripKitConfig: TripKitConfig,
    private val aipModel: AIPModelImpl,
    private val progress: ((Int, String) -> Unit),
) {

    // Runs synchronously on the caller's thread, and the progress callback is passed to the
    // exporter unchanged.
    fun run() {
        try {
            when (tripKitConfig.type) {
                TripKitType.NATIVE -> {
                    // Each run builds a fresh exporter; the FFCP branch gets the same three
                    // dependencies and differs only in exporter class.
                    AIPTripKitExporterNative(
                        aipTripKitInteractionModel = aipModel.aipTripKitInteractionModel,
                        defaultExportDir = aipModel.exportDir,
                        fileSystem = aipModel.fileSystem
                    ).exportTripKit(tripKitConfig, progress)
                }

                TripKitType.FFCP -> {
                    AIPTripKitExporterFFCP(
                        aipTripKitInteractionModel = aipModel.aipTripKitInteractionModel,
                        defaultExportDir = aipModel.exportDir,
                        fileSystem = aipModel.fileSystem
                    ).exportTripKit(tripKitConfig, progress)
                }
            }
        } catch (e: Exception) {
            // The user sees only a generic error; the exception details go to the log alone.
            aipModel.addMessage(AIPModelMessageType.ERROR, "Trip-Kit export", "Export of Trip-Kit failed.")
            log.e(e) { "Exception:" }
        } finally {
            // Runs after success and after a caught failure alike, so the busy flag is always
            // cleared once the export ends.
            aipModel._aipModelState.update {
                it.copy(
                    isUpdatingDatabase = false,
                )
            }
        }
    }
}
