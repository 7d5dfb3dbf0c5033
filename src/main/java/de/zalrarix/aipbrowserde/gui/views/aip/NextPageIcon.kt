/*
 * Draws the right-chevron icon with the description and tint fixed when the class is built.
 */
package de.zalrarix.aipbrowserde.gui.views.aip

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

class NextPageIcon(
    private val goToNextPageDescription: String,
    private val buttonTint: Color,
) {
    /**
     * Holds no state of its own, so every composition draws the same icon. Pass other constructor
     * values to restyle it.
     */
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Default.ChevronRight,
            contentDescription = goToNextPageDescription,
            tint = buttonTint
        )
    }
}
