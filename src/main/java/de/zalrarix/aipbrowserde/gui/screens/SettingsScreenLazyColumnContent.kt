/*
 * Fills a lazy settings list with six items in a fixed order, one per lazyColumn.item call. The
 * first five delegate to settings helper composables that share the same SettingsScreenContext.
 * The last builds the input-device panel inline: explanatory text above a two-option Selection.
 * Its highlighted option is derived from settings.aip.primaryDevice, and the change handler comes
 * from onSelectionChanged(settings).
 */
package de.zalrarix.aipbrowserde.gui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.zalrarix.aipbrowserde.gui.theme.primaryColor
import de.zalrarix.aipbrowserde.gui.theme.primaryDarkColor
import de.zalrarix.aipbrowserde.model.aip.PrimaryDevice
import de.zalrarix.compose.taggedtext.parseTaggedText

/** Builds the items of the settings list; the last item selects the primary input device. */
internal class SettingsScreenLazyColumnContent(
    private val settings: SettingsScreenContext,
) : (LazyListScope) -> Unit {
    /**
     * Items are added without keys, so the order of these calls is the top-to-bottom display order
     * and each item's position is its identity.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item { settingsHeaderImage() }
        lazyColumn.item { settingsLanguageAndDeveloperModeItem(settings) }
        lazyColumn.item { settingsGeoRefFormatsItem(settings) }
        lazyColumn.item { settingsAipDataHeading() }
        lazyColumn.item { settingsGeoRefImportAndAipDataItem(settings) }
        lazyColumn.item {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .border(1.dp, primaryColor, settings.shape),
            ) {
                val options = listOf("Touch", "Pointer")
                // The index must follow the order of options: TOUCH maps to 0 ("Touch"), and every
                // other PrimaryDevice value maps to 1 ("Pointer").
                val index = if (settings.aip.primaryDevice == PrimaryDevice.TOUCH) 0 else 1

                Column(modifier = Modifier.fillMaxWidth().padding(20.dp)) {
                    // remember keeps the parsed tagged text across recompositions, so the constant
                    // string is parsed only when this item first enters composition.
                    Text(
                        remember {
                            """
                                            Select the kind of input device that you primarily want to use with the application.
                                            This will result in some GUI optimization for the chosen device type.
                                            """.parseTaggedText()
                        },
                        Modifier.fillMaxWidth(),
                        color = primaryDarkColor,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                    )
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Selection receives the current index and the handler from
                        // onSelectionChanged(settings); the shown code does not update the index
                        // here.
                        Selection(options, index, settings.buttonPadding, onSelectionChanged(settings))
                    }
                }
            }
        }
    }
}
