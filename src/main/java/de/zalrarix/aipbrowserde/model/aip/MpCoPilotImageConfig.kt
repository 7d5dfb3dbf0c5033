/*
 * Serializable record pairing a lastUpdated string with a list of image source entries; both
 * fields are required when decoding.
 */
package de.zalrarix.aipbrowserde.model.aip

import kotlinx.serialization.Serializable

@Serializable
data class MpCoPilotImageConfig(
    val lastUpdated: String,
    val imageSourceConfigs: List<MpCoPilotImageSourceConfig>,
)
