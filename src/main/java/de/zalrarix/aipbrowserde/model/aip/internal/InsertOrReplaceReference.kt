package de.zalrarix.aipbrowserde.model.aip.internal

/**
 * parentId and pageIndex may be null.
 */
fun interface InsertOrReplaceReference {
    operator fun invoke(refId: String, parentId: String?, childId: String, childIndex: Int, title_de: String, title_en: String, isFolder: Boolean, pageIndex: Int?)
}
