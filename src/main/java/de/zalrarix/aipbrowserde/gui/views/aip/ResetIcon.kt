/*
 * Draws the fit-screen icon with resetDescription as its accessibility label and buttonTint as its
 * colour.
 */
package de.zalrarix.aipbrowserde.gui.views.aip

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FitScreen
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

class ResetIcon(
    private val resetDescription: String,
    private val buttonTint: Color,
) {
    /**
     * Both values are fixed at construction, so any restyling has to happen where this class is
     * built.
     */
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Default.FitScreen,
            contentDescription = resetDescription,
            tint = buttonTint,
        )
    }
}
