/*
 * Draw callback that paints a 1-pixel vertical line in the ultra-light primary color down the left
 * edge, from top to the draw area's full height.
 */
package de.zalrarix.aipbrowserde.gui.views.aip

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import de.zalrarix.aipbrowserde.gui.theme.primaryUltraLightColor

object LeftEdgeLineDrawer : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        drawScope.drawLine(
            color = primaryUltraLightColor,
            start = Offset(0f, 0f),
            end = Offset(0f, drawScope.size.height),
            strokeWidth = 1f
        )
    }
}
