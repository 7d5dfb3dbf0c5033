/*
 * Holds a release's vendor, app name and version as one kotlinx-serializable value.
 */
package de.zalrarix.aipbrowserde.model

import kotlinx.serialization.Serializable

@Serializable
data class Release (

    val vendor: String,
    val appname: String,
    val version: String,
)
