/*
 * One page change: its kind, geo info action, id, and old and new metadata.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.PageMetadata

data class PageDiffs internal constructor(
    val changeType: PageChangeType,
    val geoInfoAction: GeoInfoAction,
    val id: String,
    val oldPage: PageMetadata?,
    val newPage: PageMetadata?
)
