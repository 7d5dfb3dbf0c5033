/*
 * Draws the menu icon for the geo-reference editor and colours it by the editor's visibility flag,
 * which it reads from shared view-model state.
 */
package de.zalrarix.aipbrowserde.gui.views.aip

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import de.zalrarix.aipbrowserde.gui.theme.secondaryLightColor
import de.zalrarix.aipbrowserde.viewmodel.aip.AIPGeoRefEditorViewModelState

class GeoRefEditorIcon(
    private val geoReferenceEditorDescription: String,
    private val buttonTint: Color,
    private val vms: State<AIPGeoRefEditorViewModelState>,
) {
    /**
     * Reading vms.value during composition makes Compose redraw the icon when showGeoRefEditor
     * changes. True gives secondaryLightColor and false gives the given buttonTint.
     */
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Default.Menu,
            contentDescription = geoReferenceEditorDescription,
            tint = if (vms.value.showGeoRefEditor) secondaryLightColor else buttonTint,
        )
    }
}
