package de.zalrarix.aipbrowserde

/**
 * parentId is nullable, so a folder without a parent is representable.
 */
public data class AIPFolder(
  public val id: String,
  public val parentId: String?,
  public val effectiveIsoDate: String,
  public val isResolved: Boolean,
)
