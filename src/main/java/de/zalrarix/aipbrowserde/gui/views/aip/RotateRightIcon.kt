/*
 * Composable that shows the Material filled rotate-right icon, passing the caller's accessibility
 * description and tint straight through to Icon.
 */
package de.zalrarix.aipbrowserde.gui.views.aip

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun RotateRightIcon(
    contentDescription: String,
    tint: Color
) {
    Icon(
        imageVector = Icons.Default.RotateRight,
        contentDescription = contentDescription,
        tint = tint
    )
}
