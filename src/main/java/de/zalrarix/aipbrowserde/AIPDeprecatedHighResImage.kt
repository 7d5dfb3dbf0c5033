package de.zalrarix.aipbrowserde

/**
 * Like AIPHighResImage plus xOffset and yOffset; image and imgSize may be null.
 */
public data class AIPDeprecatedHighResImage(
  public val id: String,
  public val effectiveIsoDate: String,
  public val modifIsoDate: String,
  public val imgSize: Long?,
  public val image: ByteArray?,
  public val xOffset: Long,
  public val yOffset: Long,
)
