/*
 * Builds an AIPThumbnailImage from an id, an optional size and optional image bytes, unchanged.
 */
package de.zalrarix.aipbrowserde

object ThumbnailImageFactory : (String, Long?, ByteArray?) -> AIPThumbnailImage {
  override fun invoke(id: String, imgSize: Long?, image: ByteArray?): AIPThumbnailImage =
      AIPThumbnailImage(
      id,
      imgSize,
      image
  )
}
