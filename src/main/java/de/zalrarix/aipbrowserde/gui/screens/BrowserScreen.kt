/*
 * Shows the AIP browsing screen. The injected AIP model and its collected state feed the chapter
 * tree on the left. The page view on the right takes no arguments. The whole split view sits
 * inside the common screen frame. Whether the primary device is a touch device is passed on to the
 * split view.
 */
package de.zalrarix.aipbrowserde.gui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.dp
import de.zalrarix.aipbrowserde.gui.screens.common.Screen
import de.zalrarix.aipbrowserde.gui.screens.common.ScreenFrame
import de.zalrarix.aipbrowserde.gui.screens.common.ScreenSelector
import de.zalrarix.aipbrowserde.gui.screens.common.onBackSelection
import de.zalrarix.aipbrowserde.gui.theme.primaryColor
import de.zalrarix.aipbrowserde.gui.theme.primaryDarkColor
import de.zalrarix.aipbrowserde.gui.theme.primaryExtraLightColor
import de.zalrarix.aipbrowserde.gui.views.aip.AIPPageView
import de.zalrarix.aipbrowserde.gui.views.aip.AIPTreeView
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.PrimaryDevice
import de.zalrarix.compose.splitview.VerticalSplitView
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * The chapter tree on the left and the page view on the right, beside the navigation rail.
 */
@Composable
fun BrowserScreen(onNavSelection: (ScreenSelector) -> Unit) {
    // A new anonymous KoinComponent is built on each recomposition; it only gives this function
    // access to inject, which resolves the model lazily on first read.
    val koinComponent = object : KoinComponent {
        val aipModel: AIPModel by inject()
    }
    val aipModel = koinComponent.aipModel
    // Collecting the state makes the screen recompose on each new model state, which refreshes
    // both the tree and the touch flag below.
    val aip by aipModel.aipModelState.collectAsState()

    ScreenFrame(Screen.BROWSER_SCREEN, onNavSelection, onBackSelection) {
        // The left pane starts with a weight of 0.3 of the width and is kept at 200 dp or more,
        // while the right pane keeps at least 300 dp.
        VerticalSplitView(
            minWidthLeft = 200.dp,
            minWidthRight = 300.dp,
            leftView = { AIPTreeView(aipModel, aip) },
            rightView = { AIPPageView() },
            initialLeftWidthWeight = 0.3f,
            nobBackgroundColor = primaryExtraLightColor,
            nobBorderColor = primaryDarkColor,
            separatorLineColor = primaryColor,
            optimizeForTouchDevice = aip.primaryDevice == PrimaryDevice.TOUCH
        )
    }
}
