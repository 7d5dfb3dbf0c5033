/*
 * Converts persistent lists of GeoPoint to and from the same encoded form as a plain list, using
 * the element serializer passed in. Serializing copies the persistent list into a standard list
 * and hands it to a list serializer. Deserializing decodes a standard list and turns the result
 * into a persistent list. The descriptor matches a list of GeoPoint in every structural property
 * and differs only in its serial name.
 */
package de.zalrarix.aipbrowserde.model.aip

import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.toPersistentList
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.serialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

class GeoPointPersistentListSerializer(
    private val dataSerializer: KSerializer<GeoPoint>
) : KSerializer<PersistentList<GeoPoint>> {

    @OptIn(ExperimentalSerializationApi::class)
    override val descriptor: SerialDescriptor = PersistentListDescriptor()

    override fun serialize(encoder: Encoder, value: PersistentList<GeoPoint>) {
        // A new list serializer is built on each call, so the encoded output is the same as for a
        // plain List<GeoPoint>.
        ListSerializer(dataSerializer).serialize(encoder, value.toList())
    }

    override fun deserialize(decoder: Decoder): PersistentList<GeoPoint> {
        // An empty encoded list yields an empty persistent list.
        return ListSerializer(dataSerializer).deserialize(decoder).toPersistentList()
    }

    // Same structure as a list of GeoPoint, but with its own serial name.
    @ExperimentalSerializationApi
    private class PersistentListDescriptor : SerialDescriptor {

        /**
         * Built from the type, so element descriptors come from GeoPoint's generated serializer
         * rather than from dataSerializer.
         */
        private val delegate: SerialDescriptor = serialDescriptor<List<GeoPoint>>()

        /**
         * This is the only member not forwarded to the delegate, so formats see list structure
         * under this name.
         */
        override val serialName: String = "de.zalrarix.aipbrowserde.model.aip.GeoPointPersistentList"
        override val kind: SerialKind get() = delegate.kind
        override val elementsCount: Int get() = delegate.elementsCount
        override val isInline: Boolean get() = delegate.isInline
        override val isNullable: Boolean get() = delegate.isNullable
        override fun getElementAnnotations(index: Int): List<Annotation> = delegate.getElementAnnotations(index)
        override fun getElementDescriptor(index: Int): SerialDescriptor = delegate.getElementDescriptor(index)
        override fun getElementIndex(name: String): Int = delegate.getElementIndex(name)
        override fun getElementName(index: Int): String = delegate.getElementName(index)
        override fun isElementOptional(index: Int): Boolean = delegate.isElementOptional(index)
        override val annotations: List<Annotation> get() = delegate.annotations
    }
}
