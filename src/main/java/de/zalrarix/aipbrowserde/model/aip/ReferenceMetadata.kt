/*
 * Holds one serializable entry of a hierarchy, with its own id, an optional parent id, a child id
 * and index, and German and English titles.
 */
package de.zalrarix.aipbrowserde.model.aip

import kotlinx.serialization.Serializable

/**
 * No property has a default, so every value, nullable ones included, must be passed on
 * construction.
 */
@Serializable
data class ReferenceMetadata(val refId: String,
                             val parentId: String?,
                             val childId: String,
                             val childIndex: Int,
                             val title_de: String,
                             val title_en: String,
                             val isFolder: Boolean,
                             val pageIndex: Int?)
