package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.AIPPage
import de.zalrarix.aipbrowserde.model.aip.AIPPageGeoReference

/**
 * A page with its optional section and geo reference, together with its image bytes and size.
 */
data class PDFPageInfo internal constructor(
    val section: String?,
    val page: AIPPage,
    val pageGeoReference: AIPPageGeoReference?,
    val image: ByteArray,
    val width: Int,
    val height: Int
)
