package de.zalrarix.aipbrowserde.model.aip.internal

/**
 * The parameter order differs from the doc order: image comes last. imgSize may be null.
 */
fun interface InsertOrReplaceHighResImage {
    /**
     * Inserts or updates a [HighResImage] into the database.
     *
     * @param id see [HighResImage]
     * @param image see [HighResImage]
     * @param effectiveIsoDate the date when this [HighResImage] becomes official in yyyy-mm-dd format.
     * @param modifIsoDate the date when a [HighResImage] was last modified in yyyy-mm-dd format.
     * @param imgSize see [HighResImage]
     */
    operator fun invoke(id: String, effectiveIsoDate: String, modifIsoDate: String, imgSize: Int?, image: ByteArray?)
}
