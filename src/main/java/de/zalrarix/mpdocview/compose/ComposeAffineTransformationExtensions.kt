/*
 * Converts a 2D affine transformation, given as six doubles, into a Compose Matrix for drawing.
 */
package de.zalrarix.mpdocview.compose

import androidx.compose.ui.graphics.Matrix
import de.zalrarix.kts.geom.util.AffineTransformation

fun DoubleArray.toMatrix(): Matrix = asMatrix(this)

// Expands the six affine entries (row-major 2x3) into a column-major 4x4 matrix.
fun asMatrix(m: DoubleArray): Matrix {
    // Any other length throws IllegalArgumentException.
    require(m.size == 6)
    // Translation m[2], m[5] fills the last column; z stays identity.
    return Matrix(
        values = floatArrayOf(
            m[0].toFloat(), m[3].toFloat(), 0.0f, 0.0f,
            m[1].toFloat(), m[4].toFloat(), 0.0f, 0.0f,
            0.0f, 0.0f, 1.0f, 0.0f,
            m[2].toFloat(), m[5].toFloat(), 0.0f, 1.0f
        )
    )
}

fun AffineTransformation.toMatrix(): Matrix {
    return asMatrix(this.matrixEntries)
}
