/*
 * Lists the app's screens, each with its title text.
 */
package de.zalrarix.aipbrowserde.gui.screens.common

enum class Screen(val title: String) {
    BROWSER_SCREEN("AIP Browser"),
    SETTINGS_SCREEN("Settings"),

}
