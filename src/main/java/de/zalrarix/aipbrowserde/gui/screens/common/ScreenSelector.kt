package de.zalrarix.aipbrowserde.gui.screens.common

/**
 * Data-class equality compares both fields; onNavSelection relies on this to ignore reselection.
 */
data class ScreenSelector(
    val selector: Screen,                    // The screen to show
    val arguments: List<Any> = emptyList(),  // Value to pass to this screen
)
