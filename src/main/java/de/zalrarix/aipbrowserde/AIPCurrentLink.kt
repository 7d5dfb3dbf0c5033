package de.zalrarix.aipbrowserde

/**
 * One row pairing an id with its current link string.
 */
public data class AIPCurrentLink(
  public val id: String,
  public val currentLink: String,
)
