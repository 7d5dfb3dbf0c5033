/*
 * Converts a persistent list of geo reference points to and from the same encoded form as a plain
 * list. It does this by delegating to the standard list serializer built from the element
 * serializer, and by converting between List and PersistentList on each side. The descriptor takes
 * everything from the List<GeoRefPoint> descriptor except its serial name, so the encoded shape
 * stays a list under a name of its own.
 */
package de.zalrarix.aipbrowserde.model.aip

import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.toPersistentList
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.serialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializer for [PersistentList] instances of [GeoRefPoint].
 */
class GeoRefPointPersistentListSerializer(
    private val dataSerializer: KSerializer<GeoRefPoint>
) : KSerializer<PersistentList<GeoRefPoint>> {
    override val descriptor: SerialDescriptor = PersistentListDescriptor()

    override fun serialize(encoder: Encoder, value: PersistentList<GeoRefPoint>) {
        ListSerializer(dataSerializer).serialize(encoder, value.toList())
    }

    override fun deserialize(decoder: Decoder): PersistentList<GeoRefPoint> {
        // Decoding yields an ordinary list, which toPersistentList turns into the persistent form
        // with the element order kept.
        return ListSerializer(dataSerializer).deserialize(decoder).toPersistentList()
    }

    /**
     * Custom descriptor based on the list descriptor of [GeoRefPoint], with its own serial name.
     */
    private class PersistentListDescriptor : SerialDescriptor by serialDescriptor<List<GeoRefPoint>>() {
        @ExperimentalSerializationApi
        override val serialName = "de.zalrarix.aipbrowserde.model.aip.GeoRefPointPersistentList"
    }
}
