/*
 * Callback that decodes received bytes as UTF-8 text and imports them as core model metadata,
 * ignoring null.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

internal class CoreModelBytesImporter(
    private val impl: AIPModelImpl,
) : (ByteArray?) -> Unit {

    override fun invoke(bytes: ByteArray?) {
        if (bytes != null) {
            impl.importCoreModelMetadataFromJsonString(bytes.decodeToString())
        }
    }
}
