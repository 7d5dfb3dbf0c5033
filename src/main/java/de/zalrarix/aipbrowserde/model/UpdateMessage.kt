/*
 * Serializable update notice carrying a version, headline, message text and URI, all plain
 * strings.
 */
package de.zalrarix.aipbrowserde.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateMessage (

    val version: String,
    val headline: String,
    val message: String,
    val uri: String
)
