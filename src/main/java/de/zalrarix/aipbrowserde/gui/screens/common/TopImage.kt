/*
 * Draws a full-width banner image at a fixed 120 dp height, scaled to fill that height, with the
 * caller's alignment choosing which part shows when widths differ.
 */
package de.zalrarix.aipbrowserde.gui.screens.common

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

@Composable
fun TopImage(painter: Painter, alignment: Alignment) {
    // A null contentDescription marks the image as decorative for accessibility services.
    Image(
        painter = painter,
        contentDescription = null,
        modifier = Modifier
            .fillMaxWidth()
            .height(120.dp),
        contentScale = ContentScale.FillHeight,
        alignment = alignment,
    )
}
