/*
 * Holds a key paired with a string value that may be null.
 */
package de.zalrarix.aipbrowserde

data class Property(
    val key: String,
    val stringValue: String?,
)
