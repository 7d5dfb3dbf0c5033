package de.zalrarix.aipbrowserde.model.aip.internal

/**
 * Both dates are plain yyyy-mm-dd strings rather than LocalDate values.
 */
fun interface InsertOrReplacePage {
    /**
     * Inserts or updates a page into the database.
     *
     * @param id see [Page]
     * @param effectiveIsoDate the date when this [Page] becomes official in yyyy-mm-dd format.
     * @param modifIsoDate the date when the content of a [HighResImage] was last updated in yyyy-mm-dd format.
     * @param headline see [Page]
     * @param rotationOffset see [Page]
     */
    operator fun invoke(id: String, effectiveIsoDate: String, modifIsoDate: String, headline: String, rotationOffset: Int)
}
