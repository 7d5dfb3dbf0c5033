package de.zalrarix.mpdocview.core.viewport

/**
 * Represents a point in document coordinates.
 */
interface DocumentCoordinate {
    val x: Double
    val y: Double
    /**
     * Redeclared so every implementation must define equality and hashing by value.
     */
    override fun hashCode(): Int

    override fun equals(other: Any?): Boolean
}
