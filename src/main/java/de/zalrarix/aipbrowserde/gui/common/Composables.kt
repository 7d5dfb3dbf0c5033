/*
 * Converts between dp and pixels using the density of the current composition, so these extensions
 * can only be called from composable code.
 */
package de.zalrarix.aipbrowserde.gui.common

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp

@Composable fun Dp.toPx() = with(LocalDensity.current) { this@toPx.toPx() }
@Composable fun Int.toDp(  ) = with(LocalDensity.current) { this@toDp.toDp() }
