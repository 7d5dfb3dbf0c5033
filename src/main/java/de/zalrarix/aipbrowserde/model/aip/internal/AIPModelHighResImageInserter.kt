package de.zalrarix.aipbrowserde.model.aip.internal

/**
 * Simple delegation to the insertOrReplaceHighResImage method of the local database.
 */
internal class AIPModelHighResImageInserter(
  val target: AIPDBManager
) : InsertOrReplaceHighResImage {

  /**
   * All arguments are forwarded unchanged; a null image size or image is passed on as is.
   */
  override fun invoke(
    id: String,
    effectiveIsoDate: String,
    modifIsoDate: String,
    imgSize: Int?,
    image: ByteArray?
  ) {
    target.insertOrReplaceHighResImage(
      id,
      effectiveIsoDate,
      modifIsoDate,
      imgSize,
      image
    )
  }
}
