/*
 * Describes one trip kit as serializable data: name, optional export and content settings,
 * packaging flag and kit type.
 */
package de.zalrarix.aipbrowserde.model.aip

import kotlinx.serialization.Serializable

/**
 * When decoding, only version, name and description are required, and the other properties fall
 * back to their defaults.
 */
@Serializable
data class TripKitConfig(val version: String,
                         val name: String, val description: String,
                         val exportDir: String? = null,
                         val charts: ChartsConfig? = null,
                         val pages: PagesConfig? = null,
                         val noZIP: Boolean = false,
                         val type: TripKitType = TripKitType.NATIVE)
