package de.zalrarix.aipbrowserde.model.aip

import kotlinx.serialization.Serializable

/**
 * Configuration subsection for pages in one AIP.
 *
 * @property coveredArea The geographical area covered by this AIP.
 * @property references A list of references to other AIP files.
 * @property pageFormat The format of AIP pages in this AIP. Defaults to "pdf".
 * @property asSingleFile If pdf: whether AIP pages are in one single file (true, default) or individual files (false)
 * @property useICAOSubdirs Whether pages are organized in individual ICAO subdirectories or not (false, default).
 */
@Serializable
data class PagesConfig(
    val coveredArea: List<GeoArea>? = null,
    val references: List<String>? = null,
    val pageFormat: String = "pdf",
    val asSingleFile: Boolean = true,
    val useICAOSubdirs: Boolean = false,
)
