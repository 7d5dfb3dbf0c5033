/*
 * Shows App inside a MaterialTheme whose colors come from LightColorPalette.
 */
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable

import de.zalrarix.aipbrowserde.gui.App
import de.zalrarix.aipbrowserde.gui.theme.LightColorPalette

@Composable
fun MainView() {
  MaterialTheme(
    colors = LightColorPalette
  ) {
    App()
  }
}
