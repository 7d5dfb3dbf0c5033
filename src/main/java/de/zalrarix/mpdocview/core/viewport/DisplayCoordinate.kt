package de.zalrarix.mpdocview.core.viewport

/**
 * Represents a point in display coordinates.
 */
interface DisplayCoordinate {
    val x: Double
    val y: Double
    /**
     * Redeclared so every implementation has to supply its own value-based equality and hashing.
     */
    override fun hashCode(): Int

    override fun equals(other: Any?): Boolean
}
