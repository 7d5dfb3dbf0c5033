package de.zalrarix.aipbrowserde.model.aip.internal

/**
 * Index ranges in x and y direction.
 */
data class IndexRange internal constructor(val x: IntRange, val y: IntRange) {
    /**
     * Empty if either axis has no indices, so there are no (x, y) pairs.
     */
    fun isEmpty(): Boolean = x.isEmpty() || y.isEmpty()

    fun isNotEmpty(): Boolean = isEmpty().not()

    /**
     * Number of indices in [x]; only meaningful if [isEmpty] returns `false`.
     */
    val sizeX: Int get() = x.last - x.first + 1

    /**
     * Number of indices in [y]; only meaningful if [isEmpty] returns `false`.
     */
    val sizeY: Int get() = y.last - y.first + 1
}
