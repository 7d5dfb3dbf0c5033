package de.zalrarix.aipbrowserde

/**
 * Generated equals compares the ByteArray by reference, so equal bytes can still compare unequal.
 */
public data class AIPHighResImage(
  public val id: String,
  public val effectiveIsoDate: String,
  public val modifIsoDate: String,
  public val imgSize: Long?,
  public val image: ByteArray?,
)
