/*
 * Serializable holder that groups a version string with lists of folder, page and reference
 * metadata.
 */
package de.zalrarix.aipbrowserde.model.aip

import kotlinx.serialization.Serializable

@Serializable
data class CoreModelMetadata(
    val version: String,
    val folders: List<FolderMetadata>,
    val pages: List<PageMetadata>,
    val references: List<ReferenceMetadata>
)
