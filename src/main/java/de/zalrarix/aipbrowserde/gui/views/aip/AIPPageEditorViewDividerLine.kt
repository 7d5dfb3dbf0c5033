package de.zalrarix.aipbrowserde.gui.views.aip

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import de.zalrarix.aipbrowserde.gui.theme.primaryDarkColor

// Draws the content and then a vertical line along its left edge
val AIPPageEditorViewDividerLine: ContentDrawScope.() -> Unit = {
    drawContent()
    drawLine(primaryDarkColor, Offset(0f, 0f), Offset(0f, size.height), 1f)
}
