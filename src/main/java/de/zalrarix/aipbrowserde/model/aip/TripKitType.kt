/*
 * Lists the two trip kit kinds, which are serialized by constant name.
 */
package de.zalrarix.aipbrowserde.model.aip

import kotlinx.serialization.Serializable

@Serializable
enum class TripKitType { NATIVE, FFCP }
