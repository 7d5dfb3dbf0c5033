/*
 * Wraps a screen's content in a row with a vertical navigation rail on its left side. The rail can
 * go back, switch between the browser and settings screens, and open online help. ScreenFrame is
 * the public entry point: it lays out the private rail, then a box that fills the remaining space
 * with the caller's content. The rail only reports choices through callbacks and leaves the screen
 * state to the caller. It takes the map service and the AIP model from Koin, using them to open
 * the help page and to size the rail for the primary input device.
 */
package de.zalrarix.aipbrowserde.gui.screens.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.NavigationRail
import androidx.compose.material.NavigationRailItem
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Help
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.zalrarix.aipbrowserde.gui.common.ToolbarTooltipArea
import de.zalrarix.aipbrowserde.gui.theme.primaryExtraLightColor
import de.zalrarix.aipbrowserde.gui.theme.primaryUltraLightColor
import de.zalrarix.aipbrowserde.gui.theme.stylingHints
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.PrimaryDevice
import de.zalrarix.system.MapService
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Page opened by the rail's help item, through the map service's showUrl rather than a navigation
 * callback.
 */
private val helpURL = "https://docs.example/products/AIPBrowserDE/help/AIPBrowserDE.html"

/**
 * Every rail item shares these colors: a selected item uses the extra-light tone and any other
 * item the ultra-light tone.
 */
private val selectedContentColor = primaryExtraLightColor
private val unselectedContentColor = primaryUltraLightColor

/**
 * The item for the current screen is shown selected and also disabled, so clicking the active
 * screen cannot fire navigation again.
 */
@Composable
private fun ScreenSelectionNavigationRail(
    currentNavSelection: Screen,
    onNavSelection: (ScreenSelector) -> Unit,
    onBackSelection: (() -> Unit)?,
) {
    // Local helper that gives each item the shared colors; enabled is always the inverse of
    // selected, and no label is passed.
    @Composable
    fun ScreenSelectionItem(
        icon: @Composable () -> Unit,
        selected: Boolean,
        onClick: () -> Unit
    ) {
        NavigationRailItem(
            selected = selected,
            onClick = onClick,
            icon = icon,
            enabled = !selected,
            alwaysShowLabel = false,
            selectedContentColor = selectedContentColor,
            unselectedContentColor = unselectedContentColor
        )
    }

    // The anonymous KoinComponent gives this composable injected access to services. Building
    // stylingHints reads aipModel when the object is created, and a touch primary device selects
    // the touch hint set, whose navBarSize sets the rail width in dp.
    val koinComponent = object : KoinComponent {
        val mapService: MapService by inject()
        val aipModel: AIPModel by inject()
        val stylingHints =
            stylingHints(aipModel.aipModelState.value.primaryDevice == PrimaryDevice.TOUCH)
    }
    // Inside with, the rail body can use mapService and stylingHints directly.
    with(koinComponent) {
        NavigationRail(
            modifier = Modifier.width(stylingHints.navBarSize.dp),
            backgroundColor = MaterialTheme.colors.primaryVariant,
        ) {
            // The back item appears only when the caller supplies a callback, and it is never
            // shown as selected.
            if (onBackSelection != null) {
                val goBackDescription = "Go back."
                ToolbarTooltipArea(goBackDescription) {
                    ScreenSelectionItem(
                        icon = {
                            Icon(
                                Icons.Default.ArrowBack,
                                goBackDescription
                            )
                        },
                        selected = false,
                        onClick = { onBackSelection() }
                    )
                }
            }
            // Marked selected when the current screen is the browser screen; a click sends a
            // ScreenSelector for that screen.
            val goToBrowserScreenDescription = "Go to browser screen."
            ToolbarTooltipArea(goToBrowserScreenDescription) {
                ScreenSelectionItem(
                    icon = {
                        Icon(
                            Icons.Default.MenuBook,
                            goToBrowserScreenDescription
                        )
                    },
                    selected = currentNavSelection == Screen.BROWSER_SCREEN,
                    onClick = { onNavSelection(ScreenSelector(Screen.BROWSER_SCREEN)) })
            }
            // Works the same way as the browser item, but for the settings screen.
            val goToSettingsScreenDescription = "Go to settings screen."
            ToolbarTooltipArea(goToSettingsScreenDescription) {
                ScreenSelectionItem(
                    icon = {
                        Icon(
                            Icons.Default.Settings,
                            goToSettingsScreenDescription
                        )
                    },
                    selected = currentNavSelection == Screen.SETTINGS_SCREEN,
                    onClick = { onNavSelection(ScreenSelector(Screen.SETTINGS_SCREEN)) })
            }
            // Take up the remaining space:
            Spacer(Modifier.weight(1f))
            // The spacer above pushes this item to the bottom of the rail; it is never selected,
            // so it stays enabled.
            val helpDescription = "Open online help in browser."
            ToolbarTooltipArea(helpDescription) {
                ScreenSelectionItem(
                    icon = {
                        Icon(
                            Icons.Default.Help,
                            helpDescription
                        )
                    },
                    selected = false,
                    onClick = { mapService.showUrl(helpURL) })
            }
        }
    }
}

/**
 * The active rail item is marked by currentNavSelection; onNavSelection and onBackSelection are
 * passed to the rail unchanged, and a null onBackSelection hides the back item.
 */
@Composable
fun ScreenFrame(
    currentNavSelection: Screen,
    onNavSelection: (ScreenSelector) -> Unit,
    onBackSelection: (() -> Unit)?,
    content: @Composable () -> Unit,
) {
    BoxWithConstraints {
        Row {
            ScreenSelectionNavigationRail(currentNavSelection, onNavSelection, onBackSelection)
            // The screen content fills the space beside the navigation rail.
            Box(modifier = Modifier.fillMaxSize()) {
                content()
            }
        }
    }
}
