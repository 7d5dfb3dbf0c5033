/*
 * Immutable snapshot of the current selection: the reference and its path, the page, thumbnail and
 * image bytes, the geo-reference, and a deprecated image with offsets. Every field has a default,
 * and updates-locked defaults to true.
 */
package de.zalrarix.aipbrowserde.model.aip

import de.zalrarix.aipbrowserde.AIPPage
import de.zalrarix.aipbrowserde.AIPReference
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf

/**
 * The generated equals compares the ByteArray fields by identity, so two selections holding equal
 * bytes in separate arrays are unequal.
 */
data class AIPModelSelection(
    val reference: AIPReference? = null,
    val referencePath: PersistentList<AIPReference> = persistentListOf(),
    val page: AIPPage? = null,
    val pageThumbnail: ByteArray? = null,
    val pageImage: ByteArray? = null,
    val pageGeoReference: AIPPageGeoReference? = null,
    val pageGeoReferenceUpdatesLocked: Boolean = true,
    val deprecatedPageImage: ByteArray? = null,
    val deprecatedPageImageXOffset: Int = 0,
    val deprecatedPageImageYOffset: Int = 0
)
