package de.zalrarix.aipbrowserde.model.aip.internal

/**
 * Simple delegation to the insertOrReplaceHighResImage method of the local database.
 */
internal class AIPModelHighResImageInserter(
  val target: AIPDBManager
) : InsertOrReplaceHighResImage {

  /**
   * All arguments are forwarded unchanged; a null page number or image data is passed on as is.
   */
  override fun invoke(
    modelMetaData: String,
    tile: String,
    filePath: String,
    pageNumber: Int?,
    highResImageData: ByteArray?
  ) {
    target.insertOrReplaceHighResImage(
      modelMetaData,
      tile,
      filePath,
      pageNumber,
      highResImageData
    )
  }
}
