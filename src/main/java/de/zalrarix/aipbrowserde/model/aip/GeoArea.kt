/*
 * Sealed serializable base type, so kotlinx.serialization handles its subtypes polymorphically
 * through a class discriminator.
 */
package de.zalrarix.aipbrowserde.model.aip

import kotlinx.serialization.Serializable

@Serializable
sealed interface GeoArea
