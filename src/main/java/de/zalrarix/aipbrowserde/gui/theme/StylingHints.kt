/*
 * Layout hints for touch or pointer input; the defaults form Theme.kt's pointer-optimized set.
 */
package de.zalrarix.aipbrowserde.gui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class StylingHints(
    val optimizeForTouchDevice: Boolean = false,
    val navBarSize: Int = 40,
    val cornerSize: Int = 5,
    val defaultButtonPadding: Dp = 5.dp,
)
