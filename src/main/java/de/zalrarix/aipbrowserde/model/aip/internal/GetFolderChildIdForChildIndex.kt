/*
 * Function type that maps a folder id and a child index to the child's id, or to null.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

fun interface GetFolderChildIdForChildIndex {

    operator fun invoke(folderId: String, childIndex: Int): String?

}
