/*
 * Builds an AIPHighResImage from five row values, kept in order, so it fits as the mapper argument
 * of HighResImageCursorMapper.
 */
package de.zalrarix.aipbrowserde

internal object HighResImageRowMapper : Function5<String, String, String, Long?, ByteArray?, AIPHighResImage> {
  override fun invoke(
    id: String,
    effectiveIsoDate: String,
    modifIsoDate: String,
    imgSize: Long?,
    image: ByteArray?
  ): AIPHighResImage = AIPHighResImage(
    id,
    effectiveIsoDate,
    modifIsoDate,
    imgSize,
    image
  )
}
