/*
 * Wraps another painter and draws it turned by a multiple of 90 degrees, reporting its intrinsic
 * size with width and height swapped for 90 and 270. The rotation is reduced modulo 360 and
 * checked once in the constructor, so drawing only sees 0, 90, 180 or 270.
 */
package de.zalrarix.compose.painter

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.painter.Painter
import kotlin.math.max

class RotatePainter(
    val painter: Painter,
    rotation: Int
) : Painter() {

    /**
     * E.g. 450 becomes 90 and 720 becomes 0.
     */
    private val adjustedRotation = max(rotation % 360, 0)

    init {
        require(adjustedRotation in listOf(0, 90, 180, 270)) {
            "Rotation must be one of 0, 90, 180, 270. Rotation = $rotation"
        }
    }

    override val intrinsicSize: Size
        get() {
            return when (adjustedRotation) {
                0, 180 -> painter.intrinsicSize
                else -> Size(
                    width = painter.intrinsicSize.height,
                    height = painter.intrinsicSize.width,
                )
            }
        }

    override fun DrawScope.onDraw() {
        when (adjustedRotation) {
            0, 180 -> {
                withTransform({
                    rotate(adjustedRotation.toFloat())
                }) { painter.run { draw(size) } }
            }

            else -> {
                // For a 200 x 100 area, insetSize is 50, giving a centred 100 x 200 area. Turning
                // that area 90 degrees about its centre makes the wrapped painter, drawn at the
                // inset size, cover the original 200 x 100 bounds.
                withTransform({
                    // Swap width and height of the drawing area around its center.
                    val insetSize = (size.width - size.height) / 2
                    inset(
                        left = insetSize,
                        top = -insetSize,
                        right = insetSize,
                        bottom = -insetSize
                    )
                    rotate(degrees = adjustedRotation.toFloat())
                }) {
                    painter.run { draw(size) }
                }
            }
        }
    }

}
