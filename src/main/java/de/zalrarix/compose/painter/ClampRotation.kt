/*
 * Maps any integer angle into 0..359, e.g. -90 becomes 270.
 */
package de.zalrarix.compose.painter

fun clampRotation(rotation: Int): Int =
    (rotation % 360).let { if (it >= 0) it else it + 360 }
