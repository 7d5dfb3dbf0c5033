/*
 * Serializable record pairing a name and GeoInfo with an immutable list of GeoRefPoint values.
 */
package de.zalrarix.aipbrowserde.model.aip

import kotlinx.collections.immutable.PersistentList
import kotlinx.serialization.Serializable

/**
 * refPoints names its own serializer, since kotlinx.serialization has no built-in one for
 * PersistentList.
 */
@Serializable
data class AIPPageGeoReference(
    val name: String,
    val info: GeoInfo,
    @Serializable(GeoRefPointPersistentListSerializer::class) val refPoints: PersistentList<GeoRefPoint>
)
