/*
 * Immutable pairing of an id string with a current link string.
 */
package de.zalrarix.aipbrowserde

data class AIPCurrentLink(
  val id: String,
  val currentLink: String,
)
