/*
 * Serializable root of the bundled release configuration, holding only its Release data.
 */
package de.zalrarix.aipbrowserde.model

import kotlinx.serialization.Serializable

@Serializable
data class Config(
    val release: Release
)
