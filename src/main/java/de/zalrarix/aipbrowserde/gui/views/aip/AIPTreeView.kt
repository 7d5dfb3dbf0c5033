/*
 * Builds the AIP navigation screen: a toolbar with an aerodrome-only toggle and a headline search
 * field, the tree content below it, and a popup listing matching titles. Each edit in the search
 * field queries aipModel.getReferencesForPattern with the text wrapped in % wildcards and stores
 * the hits in referenceSelections. A single hit is selected at once, while two or more open the
 * popup. The popup shows those hits' titles in the current language, and clicking one looks the
 * reference up again by its exact title and selects it. The field text, hits, flags and popup
 * visibility are remembered once in AIPTreeView and shared by the nested SearchView and
 * ReferenceSuggestions composables.
 */
package de.zalrarix.aipbrowserde.gui.views.aip

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.IconToggleButton
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import de.zalrarix.aipbrowserde.AIPReference
import de.zalrarix.aipbrowserde.gui.common.ToolbarTooltipArea
import de.zalrarix.aipbrowserde.gui.common.cursorForWait
import de.zalrarix.aipbrowserde.gui.theme.primaryColor
import de.zalrarix.aipbrowserde.gui.theme.primaryDarkColor
import de.zalrarix.aipbrowserde.gui.theme.primaryExtraLightColor
import de.zalrarix.aipbrowserde.gui.theme.primaryUltraLightColor
import de.zalrarix.aipbrowserde.gui.theme.stylingHints
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelState
import de.zalrarix.aipbrowserde.model.aip.PrimaryDevice
import de.zalrarix.aipbrowserde.model.aip.title
import kotlin.math.min

/**
 * Gives the toolbar icon tint: primaryUltraLightColor while a toggle is on, primaryExtraLightColor
 * while it is off.
 */
internal fun buttonTint(enabled: Boolean): Color =
    if (enabled)
        primaryUltraLightColor
    else
        primaryExtraLightColor

@Composable
fun AIPTreeView(aipModel: AIPModel, aip: AIPModelState) {
    // The hints depend on whether the model's primary device is touch, and they supply navBarSize
    // and cornerSize for every size computed below.
    val stylingHints = stylingHints(aipModel.aipModelState.value.primaryDevice == PrimaryDevice.TOUCH)
    // The suggestion popup is placed directly below the navigation bar.
    val selectionPopupOffset = with(LocalDensity.current) {
        // navBarSize is multiplied by density because the Popup offset is in pixels, so navBarSize
        // 48 at density 2 places the popup 96 pixels down.
        IntOffset(0, (stylingHints.navBarSize * density).toInt())
    }
    // Set by typing, by clicking a suggestion, by the clear button and by the popup's dismiss
    // request.
    var selectionPopupExpanded by remember { mutableStateOf(value = false) }
    // Holds the references from the latest query, at most maxNumSuggestions of them, or an empty
    // list for blank input.
    val referenceSelections = remember { mutableStateOf(value = emptyList<AIPReference>()) }
    val lang = aip.language
    // Titles are recomputed when referenceSelections or the language changes.
    val suggestions = remember(lang) { derivedStateOf { referenceSelections.value.map { it.title(lang) } } }
    // Caps both the number of results requested from the model and the number of rows the popup
    // renders.
    val maxNumSuggestions = 12
    // Cleared to an empty value whenever a reference gets selected, so the field does not keep a
    // finished search.
    val selectedText = remember { mutableStateOf(TextFieldValue()) }
    val valid = remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(stylingHints.cornerSize.dp)

    @Composable
    fun ReferenceSuggestions() {
        // When the popup is collapsed, nothing is emitted at all.
        if (selectionPopupExpanded)
            Popup(
                alignment = Alignment.TopStart,
                offset = selectionPopupOffset,
                onDismissRequest = { selectionPopupExpanded = false }
            ) {
                Column(
                    modifier = Modifier
                        .padding(5.dp)
                        .clip(shape)
                        .border(1.dp, primaryDarkColor, shape)
                        .background(primaryUltraLightColor)
                ) {
                    // The upper bound is min(size - 1, 11): 5 suggestions show indices 0..4, and
                    // 12 show 0..11. An empty list gives the range 0..-1, which renders nothing.
                    for (i in 0..min(suggestions.value.size - 1, maxNumSuggestions - 1))
                        suggestions.value[i].let { suggestion ->
                            Text(
                                text = suggestion,
                                modifier = Modifier.padding(5.dp).clickable {
                                    // The title itself is used as the pattern, without % wildcards
                                    // and with limit 1. If no reference matches, nothing is
                                    // selected, but the field is still cleared and the popup
                                    // closed.
                                    aipModel.getReferencesForPattern(suggestion, 1).firstOrNull()?.let {
                                        aipModel.select(it)
                                    }
                                    selectedText.value = TextFieldValue("")
                                    valid.value = true
                                    selectionPopupExpanded = false
                                }
                            )
                        }
                    // Shows the ellipsis once 12 results came back, which equals the query limit,
                    // so more matches may exist.
                    if (suggestions.value.size > maxNumSuggestions - 1)
                        Text("...", modifier = Modifier.padding(5.dp))
                }
            }
    }

    @Composable
    fun SearchView(
        modifier: Modifier = Modifier,
    ) {
        // The field sits 6 dp inside the nav bar on each side. With navBarSize 48 the height is
        // 36, the font is 18 sp and the icons are 22 dp.
        val textFieldPadding = 6
        val textFieldHeight = stylingHints.navBarSize - 2 * textFieldPadding
        val fontSize = textFieldHeight / 2
        val iconSize = fontSize + 4

        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier.height(stylingHints.navBarSize.dp).padding(textFieldPadding.dp)
                    .clip(shape)
                    .background(primaryUltraLightColor),
                contentAlignment = Alignment.Center
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Compares the whole TextFieldValue, including selection and composition, with
                    // an empty one. It decides whether the clear button is shown.
                    val hasText = selectedText.value != TextFieldValue("")
                    Icon(
                        Icons.Default.Search,
                        contentDescription = "",
                        modifier = Modifier.padding(start = 5.dp, end = 2.dp).size(iconSize.dp)
                    )
                    // Each edit runs a substring query, and blank text clears the hits without
                    // querying. A single hit is selected immediately and the typed text discarded.
                    // Otherwise the text is kept, and the popup opens only for two or more hits.
                    // The field stays disabled until aip.rootReference is set.
                    BasicTextField(
                        value = selectedText.value,
                        onValueChange = {
                            referenceSelections.value =
                                if (it.text.isNotBlank())
                                    aipModel.getReferencesForPattern("%${it.text}%", maxNumSuggestions)
                                else
                                    emptyList()
                            if (referenceSelections.value.size == 1) {
                                aipModel.select(referenceSelections.value[0])
                                selectedText.value = TextFieldValue("")
                                selectionPopupExpanded = false
                                valid.value = true
                            } else {
                                selectedText.value = it
                                valid.value = false
                            }
                            selectionPopupExpanded = referenceSelections.value.size > 1
                        },
                        modifier = Modifier.weight(1F),
                        enabled = aip.rootReference != null,
                        textStyle = LocalTextStyle.current.copy(
                            color = primaryDarkColor,
                            fontSize = fontSize.sp,
                            textAlign = TextAlign.Left
                        ),
                        singleLine = true
                    )
                    if (hasText) {
                        // Clearing resets the text and closes the popup but leaves
                        // referenceSelections as they were.
                        IconButton(
                            onClick = {
                                selectedText.value = TextFieldValue("")
                                valid.value = false
                                selectionPopupExpanded = false
                            },
                            modifier = Modifier.padding(start = 2.dp, end = 5.dp).size(iconSize.dp)
                        ) {
                            Icon(
                                Icons.Default.Clear,
                                contentDescription = "",
                            )
                        }
                    }
                }
            }
        }
    }

    // Shows a wait cursor over the whole view while aip.isUpdatingDatabase is true.
    Column(
        modifier = Modifier
            .cursorForWait(aip.isUpdatingDatabase),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .height(stylingHints.navBarSize.dp)
                .fillMaxWidth()
                .background(primaryColor),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            val onlyAerodromesButtonDescription = "Search only for aerodrome pages."
            ToolbarTooltipArea(onlyAerodromesButtonDescription) {
                // The checked state is read from aip and written back only through aipModel, so
                // the icon tint follows the model's flag.
                IconToggleButton(
                    checked = aip.selectOnlyAerodromePages,
                    onCheckedChange = { aipModel.setSelectOnlyAerodromePages(it) },
                    modifier = Modifier.padding(start = 6.dp)
                ) {
                    Icon(
                        Icons.Default.Place,
                        contentDescription = onlyAerodromesButtonDescription,
                        tint = buttonTint(aip.selectOnlyAerodromePages)
                    )
                }
            }
            // weight(1F) lets the search area take all toolbar width left after the toggle button.
            ToolbarTooltipArea("Search in chapter and page headlines.", modifier = Modifier.weight(1F)) {
                SearchView()
            }
        }
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The tree content takes the rest of the space below the toolbar.
            AIPTreeContent(aipModel, aip)
        }
        // Composed last in the column. As a Popup it draws in its own layer above the content,
        // aligned to the column's top-left and shifted down by selectionPopupOffset so it sits
        // under the nav bar.
        ReferenceSuggestions()
    }
}
