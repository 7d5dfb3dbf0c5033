package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.AIPMultiLangString

/**
 * Every resolver is declared non-null, so failure cannot be signalled by returning null.
 */
interface HTMLScraper {

    fun resolveCurrentLink(): String

    fun resolveAIPType(): AIPType

    fun resolveEffectiveIsoDate(): String

    fun resolveAbsolutePermaLink(): String

    fun resolvePermId(): String

    fun resolveFolderTitle(): AIPMultiLangString

    // folder only!

    fun resolveFolderChildInfos(): List<FolderChildInfo>

    // page only!

    fun resolvePageHeadline(): String

    fun resolvePageModifIsoDate(): String

    fun resolvePageHighResImage(): ByteArray

}
