/*
 * Draws the zoom-in magnifier icon with zoomInDescription as its accessibility label.
 */
package de.zalrarix.aipbrowserde.gui.views.aip

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

class ZoomInIcon(
    private val zoomInDescription: String,
    private val buttonTint: Color,
) {
    /**
     * The tint always comes from buttonTint and does not depend on the zoom level, because no
     * state is read here.
     */
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Default.ZoomIn,
            contentDescription = zoomInDescription,
            tint = buttonTint,
        )
    }
}
