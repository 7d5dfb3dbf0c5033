package de.zalrarix.aipbrowserde

/**
 * @property refId Identification string
 * @property parentId Optional id of parent
 * @property childId Id of child element
 * @property childIndex Index of the child
 * @property title_de German title
 * @property title_en English title
 * @property isFolder If this reference is a folder or a document
 * @property pageIndex Optional page index
 */
data class AIPReference(
    val refId:      String,
    val parentId:   String?,
    val childId:    String,
    val childIndex: Long,
    val title_de:   String,
    val title_en:   String,
    val isFolder:   Boolean,
    val pageIndex:  Long?
)
