/*
 * Draws the left-chevron icon with the description and tint fixed when the class is built.
 */
package de.zalrarix.aipbrowserde.gui.views.aip

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

class PreviousPageIcon(
    private val goToPreviousPageDescription: String,
    private val buttonTint: Color,
) {
    /**
     * Reads no observable state, so it redraws only when its caller recomposes it. The look
     * changes only through new constructor values.
     */
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Default.ChevronLeft,
            contentDescription = goToPreviousPageDescription,
            tint = buttonTint
        )
    }
}
