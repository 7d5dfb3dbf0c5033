/*
 * Serializable holder for one version string, via kotlinx.serialization.
 */
package de.zalrarix.aipbrowserde.model.aip

import kotlinx.serialization.Serializable

@Serializable
data class Version(
    val version: String
)
