/*
 * Draws the zoom-out magnifier icon with zoomOutDescription as its accessibility label.
 */
package de.zalrarix.aipbrowserde.gui.views.aip

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ZoomOut
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

class ZoomOutIcon(
    private val zoomOutDescription: String,
    private val buttonTint: Color,
) {
    /**
     * The tint always comes from buttonTint and does not depend on the zoom level, because no
     * state is read here.
     */
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Default.ZoomOut,
            contentDescription = zoomOutDescription,
            tint = buttonTint,
        )
    }
}
