/*
 * Serializable entry of three required strings (id, format, relativeFilePath), none of which has a
 * default value.
 */
package de.zalrarix.aipbrowserde.model.aip

import kotlinx.serialization.Serializable

@Serializable
data class MpCoPilotImageSourceConfig(
    val id: String,
    val format: String,
    val relativeFilePath: String,
)
