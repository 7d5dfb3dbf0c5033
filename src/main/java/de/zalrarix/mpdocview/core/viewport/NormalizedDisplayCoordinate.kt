package de.zalrarix.mpdocview.core.viewport

/**
 * Represents a point in normalized display coordinates, i.e. relative to the display bounds
 * with 0 denoting the minimum and 1 the maximum of each direction.
 */
interface NormalizedDisplayCoordinate {
    val x: Double
    val y: Double
    /**
     * Abstract overrides force implementers to compare and hash by value, not identity.
     */
    override fun hashCode(): Int

    override fun equals(other: Any?): Boolean
}
