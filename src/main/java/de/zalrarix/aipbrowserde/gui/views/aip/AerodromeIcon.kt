/*
 * Draws a takeoff icon whose tint signals whether only aerodrome pages are selected: the secondary
 * light color while the state's flag is set, otherwise what buttonTint returns for true.
 */
package de.zalrarix.aipbrowserde.gui.views.aip

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FlightTakeoff
import androidx.compose.runtime.Composable
import de.zalrarix.aipbrowserde.gui.theme.secondaryLightColor
import de.zalrarix.aipbrowserde.model.aip.AIPModelState

@Composable
fun AerodromeIcon(
    contentDescription: String,
    aip: AIPModelState
) {
    // The state is read only for its aerodrome-only flag, and the caller's description passes
    // through unchanged.
    Icon(
        imageVector = Icons.Default.FlightTakeoff,
        contentDescription = contentDescription,
        tint = if (aip.selectOnlyAerodromePages) secondaryLightColor else buttonTint(true)
    )
}
