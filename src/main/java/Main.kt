/*
 * Sets up the model before the Compose application runs, then opens one 1200 x 800 window. The
 * window's minimized state decides whether the model runs. A remembered Boolean holds the last
 * state acted on, so each real change calls start or stop exactly once. Where the desktop supports
 * a preferences action, that action switches the shared target screen to settings.
 */
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import de.zalrarix.aipbrowserde.gui.common.mainWindow
import de.zalrarix.aipbrowserde.gui.screens.common.Screen
import de.zalrarix.aipbrowserde.gui.screens.common.ScreenSelector
import de.zalrarix.aipbrowserde.gui.screens.common.targetScreen
import java.awt.Desktop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Parses the options and starts dependency injection, configures the model, then opens the main
 * window, whose content starts and stops the model as the window is restored or minimized.
 */
fun main(args: Array<String>) {
    ModelBridge.initialize(args)
    ModelBridge.configure()
    application {
        val wstate: WindowState =
            rememberWindowState(
                size = DpSize(width = 1200.dp, height = 800.dp),
            )
        // Starts as true so that snapshotFlow's first emission passes the filter. A shown window
        // emits false, so ModelBridge.start runs once when the window opens.
        var isMinimized: Boolean by remember { mutableStateOf(value = true) }
        if (Desktop.getDesktop().isSupported(Desktop.Action.APP_PREFERENCES)) {
            Desktop.getDesktop().setPreferencesHandler {
                // Runs outside composition, whenever the desktop's preferences action fires.
                targetScreen.value = ScreenSelector(Screen.SETTINGS_SCREEN)
            }
        }
        Window(
            onCloseRequest = ::exitApplication,
            state = wstate,
            title = "AIP Browser DE",
            icon = painterResource("appIcon.svg"),
        ) {
            // Keyed on wstate, so the collector is launched once for this window state and is
            // cancelled when the effect leaves composition.
            LaunchedEffect(key1 = wstate) {
                // Published for other code that needs the AWT window.
                mainWindow = window
                // Stop the model while the window is minimized and restart it when restored.
                snapshotFlow { wstate.isMinimized }
                    .filter(predicate = {
                        it != isMinimized
                    })
                    .onEach(action = {
                        isMinimized = it
                        if (isMinimized) ModelBridge.stop() else ModelBridge.start()
                    })
                    .launchIn(scope = this)
            }
            MainView()
        }
    }
}
