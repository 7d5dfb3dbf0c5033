package de.zalrarix.mpdocview.core.viewport

/**
 * Represents a point in normalized document coordinates, i.e. relative to the document bounds
 * with 0 denoting the minimum and 1 the maximum of each direction.
 */
interface NormalizedDocumentCoordinate {
    val x: Double
    val y: Double

    /**
     * Declared here so implementations cannot fall back to identity equality and hashing.
     */
    override fun hashCode(): Int

    override fun equals(other: Any?): Boolean
}
