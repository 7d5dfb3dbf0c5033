/*
 * Composable that shows the Material filled save icon, passing the caller's accessibility
 * description and tint straight through to Icon.
 */
package de.zalrarix.aipbrowserde.gui.views.aip

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun SaveIcon(
    contentDescription: String,
    tint: Color
) {
    Icon(
        imageVector = Icons.Default.Save,
        contentDescription = contentDescription,
        tint = tint
    )
}
