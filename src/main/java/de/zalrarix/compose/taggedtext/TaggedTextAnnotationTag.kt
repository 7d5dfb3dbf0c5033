/*
 * Names the string-annotation tag used to mark hyperlink text.
 */
package de.zalrarix.compose.taggedtext

internal enum class TaggedTextAnnotationTag {
    Hyperlink
}
