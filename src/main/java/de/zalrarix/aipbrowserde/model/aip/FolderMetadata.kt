/*
 * Serializable folder record with an id, a nullable parent id and an ISO date string.
 */
package de.zalrarix.aipbrowserde.model.aip

import kotlinx.serialization.Serializable

@Serializable
data class FolderMetadata(
    val id: String,
    val parentId: String?,
    val effectiveIsoDate: String
)
