package de.zalrarix.aipbrowserde.gui.screens

/** Forwards progress updates to the settings screen's progress function. */
internal class SettingsScreenProgressCallback(
    private val settings: SettingsScreenContext,
) : (Int, String) -> Unit {
    /**
     * Passes step and text unchanged, bound to this screen's context.
     */
    override fun invoke(step: Int, text: String) {
        settingsScreenProgress(settings, step, text)
    }
}
