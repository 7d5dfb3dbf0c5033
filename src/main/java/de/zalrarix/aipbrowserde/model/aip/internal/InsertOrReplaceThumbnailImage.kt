package de.zalrarix.aipbrowserde.model.aip.internal

/**
 * Unlike high-resolution images, thumbnails carry no dates. imgSize may be null.
 */
fun interface InsertOrReplaceThumbnailImage {
    /**
     * Inserts or updates a [ThumbnailImage] into the database.
     *
     * @param id see [ThumbnailImage]
     * @param image see [ThumbnailImage]
     * @param imgSize see [ThumbnailImage]
     */
    operator fun invoke(id: String, imgSize: Int?, image: ByteArray?)
}
