/*
 * Keeps app-wide navigation state: a stack of screen selectors plus an observable target that
 * ScreenDispatcher reads to choose which screen to compose. Selecting a screen pushes it, and
 * going back pops one.
 */
package de.zalrarix.aipbrowserde.gui.screens.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import de.zalrarix.aipbrowserde.gui.screens.BrowserScreen
import de.zalrarix.aipbrowserde.gui.screens.SettingsScreen
import org.lighthousegames.logging.logging

private val log = logging()
val HOME_SCREEN = Screen.BROWSER_SCREEN

/**
 * Starts with the home selector so targetScreen has an initial value.
 */
private var screenSelectorStack = mutableListOf(ScreenSelector(HOME_SCREEN))

val targetScreen: MutableState<ScreenSelector> = mutableStateOf(screenSelectorStack.first())

val onNavSelection: (ScreenSelector) -> Unit = {
    if (it != targetScreen.value) {
        // Both screens clear the stack first, so after any selection it holds exactly one entry.
        when (it.selector) {
            Screen.BROWSER_SCREEN -> screenSelectorStack.clear()
            Screen.SETTINGS_SCREEN -> screenSelectorStack.clear()
        }
        screenSelectorStack.add(it)
        log.d { "onNavSelection (${screenSelectorStack.size}) : $it" }
        targetScreen.value = it
    }
}

val onBackSelection: () -> Unit = {
    screenSelectorStack.removeLastOrNull()
    val newScreenSelector = screenSelectorStack.lastOrNull()
    if (newScreenSelector == null) {
        log.d { "onBackSelection was null. Going to home screen." }
        val defaultScreenSelector = ScreenSelector(HOME_SCREEN)
        screenSelectorStack.add(defaultScreenSelector)
        targetScreen.value = defaultScreenSelector
    } else {
        log.d { "onBackSelection (${screenSelectorStack.size}) : $newScreenSelector" }
        targetScreen.value = newScreenSelector
    }
}

@Composable
fun ScreenDispatcher() {
    // Reading the state here recomposes the dispatcher whenever targetScreen changes.
    when (targetScreen.value.selector) {
        Screen.BROWSER_SCREEN -> BrowserScreen(onNavSelection)

        Screen.SETTINGS_SCREEN -> SettingsScreen(onNavSelection)
    }

}
