/*
 * Adapts AIPModelImpl to a byte-array callback that decodes the bytes as UTF-8 text and imports
 * them as auxiliary model metadata.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import org.lighthousegames.logging.logging

private val log = logging()

internal class AuxModelBytesImporter(
    private val impl: AIPModelImpl,
) : (ByteArray?) -> Unit {

    override fun invoke(bytes: ByteArray?) {
        if (bytes != null) {
            impl.importAuxModelMetadataFromJsonString(bytes.decodeToString(), true)
        }
        // This debug line is logged even when bytes is null and nothing was imported.
        log.debug { "Updated auxiliary model metadata from server imported into database." }
    }
}
