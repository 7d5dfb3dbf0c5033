/*
 * Folder record where a null parentId marks a folder without a parent.
 */
package de.zalrarix.aipbrowserde

data class AIPFolder(
  val id: String,
  val parentId: String?,
  val effectiveIsoDate: String,
  val isResolved: Boolean,
)
