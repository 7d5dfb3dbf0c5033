/*
 * Draw callback that mirrors the left-edge drawer, painting a 1-pixel ultra-light primary line
 * down the right edge.
 */
package de.zalrarix.aipbrowserde.gui.views.aip

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import de.zalrarix.aipbrowserde.gui.theme.primaryUltraLightColor

object RightEdgeLineDrawer : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        // Placing x at width minus one keeps the line on the last column inside the bounds, for
        // example x = 199 when the width is 200.
        drawScope.drawLine(
            color = primaryUltraLightColor,
            start = Offset(drawScope.size.width - 1, 0f),
            end = Offset(drawScope.size.width - 1, drawScope.size.height),
            strokeWidth = 1f
        )
    }
}
