/*
 * Serializable settings record that holds only the local database version number.
 */
package de.zalrarix.aipbrowserde.model.aip

import kotlinx.serialization.Serializable

@Serializable
internal data class AIPConfig(
    val localDatabaseVersion: Int
)
