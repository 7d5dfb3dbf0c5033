/*
 * Serializable pairing of a version string with a list of AIPPageGeoReference entries.
 */
package de.zalrarix.aipbrowserde.model.aip

import kotlinx.serialization.Serializable

@Serializable
data class AuxModelMetadata(val version: String, val pageGeoInfos: List<AIPPageGeoReference>)
