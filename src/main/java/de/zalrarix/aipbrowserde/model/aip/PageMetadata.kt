/*
 * Holds a page's id, two ISO date strings, headline and rotation offset, serializable through
 * kotlinx.serialization.
 */
package de.zalrarix.aipbrowserde.model.aip

import kotlinx.serialization.Serializable

@Serializable
data class PageMetadata(
    val id: String,
    val effectiveIsoDate: String,
    val modifIsoDate: String,
    val headline: String,
    val rotationOffset: Int,
)
