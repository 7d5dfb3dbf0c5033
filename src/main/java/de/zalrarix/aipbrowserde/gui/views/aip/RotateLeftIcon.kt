/*
 * Draws the rotate-left icon with the description and tint fixed when the class is built.
 */
package de.zalrarix.aipbrowserde.gui.views.aip

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RotateLeft
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

class RotateLeftIcon(
    private val rotate90DegreesCcwDescription: String,
    private val buttonTint: Color,
) {
    /**
     * Reads no observable state, so it redraws only when its caller recomposes it. The look
     * changes only through new constructor values.
     */
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Default.RotateLeft,
            contentDescription = rotate90DegreesCcwDescription,
            tint = buttonTint,
        )
    }
}
