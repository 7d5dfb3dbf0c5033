/*
 * Serializable Toc record of version, name, description and a creation date-time kept as an
 * unparsed string.
 */
package de.zalrarix.aipbrowserde.model.aip

import kotlinx.serialization.Serializable

@Serializable
data class Toc(val version: String,
               val name: String,
               val description: String,
               val creationIsoDateTime: String)
