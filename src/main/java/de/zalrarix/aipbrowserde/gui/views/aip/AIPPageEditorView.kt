/*
 * Builds the page editor's side panel, which shows the view model's current selection and the
 * editor's text field states as Compose UI. The view model state and each editor field are exposed
 * as flows. Collecting each one into Compose state makes the panel recompose whenever any of them
 * emits. The image buttons write only the caller-owned imgSelection. The shift buttons, the lock
 * toggle and the clear and save buttons call into the view model. Typed text passes through
 * PropertyInput into each field's TextFieldState, and whatever stringValue holds afterwards is
 * written back into the field. One flag, the georeference lock from the view model's selection,
 * enables or disables all georeference inputs and their controls together.
 */
package de.zalrarix.aipbrowserde.gui.views.aip

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Button
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.IconToggleButton
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.zalrarix.aipbrowserde.gui.common.ToolbarTooltipArea
import de.zalrarix.aipbrowserde.gui.theme.primaryColor
import de.zalrarix.aipbrowserde.gui.theme.primaryDarkColor
import de.zalrarix.aipbrowserde.gui.theme.primaryUltraLightColor
import de.zalrarix.aipbrowserde.viewmodel.aip.AIPPageViewModel
import de.zalrarix.core.guisupport.TextFieldState

// Side panel of the page editor: image selection, deprecated image offset
// and the georeference fields with their lock, shift, clear and save controls.
@Composable
fun AIPPageEditorView(viewModel: AIPPageViewModel, imgSelection: MutableState<PageEditorImageSelection>) {
    // Collecting the view model state makes the whole panel recompose on each new state object;
    // `selection` and `editor` below are read from it through the `with` receiver.
    val vms by viewModel.viewModelState.collectAsState()
    with(vms) {
        // Each editor field has its own flow. Collecting them separately means a new
        // TextFieldState for any one field recomposes the panel and reaches its PropertyInput.
        val invScale by editor.invScale.stateFlow.collectAsState()
        val pageMinX by editor.pageMinX.stateFlow.collectAsState()
        val pageMinY by editor.pageMinY.stateFlow.collectAsState()
        val pageMaxX by editor.pageMaxX.stateFlow.collectAsState()
        val pageMaxY by editor.pageMaxY.stateFlow.collectAsState()
        val cropMinX by editor.cropMinX.stateFlow.collectAsState()
        val cropMinY by editor.cropMinY.stateFlow.collectAsState()
        val cropMaxX by editor.cropMaxX.stateFlow.collectAsState()
        val cropMaxY by editor.cropMaxY.stateFlow.collectAsState()
        val refPt1LonDeg by editor.refPt1LonDeg.stateFlow.collectAsState()
        val refPt1LonMin by editor.refPt1LonMin.stateFlow.collectAsState()
        val refPt1LatDeg by editor.refPt1LatDeg.stateFlow.collectAsState()
        val refPt1LatMin by editor.refPt1LatMin.stateFlow.collectAsState()
        val refPt1X by editor.refPt1X.stateFlow.collectAsState()
        val refPt1Y by editor.refPt1Y.stateFlow.collectAsState()
        val refPt2LonDeg by editor.refPt2LonDeg.stateFlow.collectAsState()
        val refPt2LonMin by editor.refPt2LonMin.stateFlow.collectAsState()
        val refPt2LatDeg by editor.refPt2LatDeg.stateFlow.collectAsState()
        val refPt2LatMin by editor.refPt2LatMin.stateFlow.collectAsState()
        val refPt2X by editor.refPt2X.stateFlow.collectAsState()
        val refPt2Y by editor.refPt2Y.stateFlow.collectAsState()

        // smallFontSize is used for the section captions, fontSize for the degree and minute marks
        // between the coordinate fields.
        val smallFontSize = 10.sp
        val fontSize = 13.sp

        // The panel is fixed at 340 dp wide; the weighted rows below share this width minus the 10
        // dp padding on each side, so 320 dp in all.
        Box(
            modifier = Modifier
                .width(340.dp)
                .fillMaxHeight()
                .background(MaterialTheme.colors.background)
                .drawWithContent(AIPPageEditorViewDividerLine),
        ) {
            // With no deprecated image, the three comparison buttons, the offset shifter and both
            // offset outputs are disabled, and "current page" is the only usable image button.
            val hasDeprecatedImage = selection.deprecatedPageImage != null

            Column(modifier = Modifier.fillMaxSize().padding(10.dp)) {
                Text(
                    text = "Updates",
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )

                Spacer(Modifier.height(10.dp))

                // Each button writes one enum value into imgSelection and is disabled while that
                // value is already selected. For example, with a deprecated image present and
                // OVERLAY selected, the current, deprecated and difference buttons are enabled and
                // overlay is not.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Equal weights of 1f give each of the four buttons a quarter of the row; the
                    // 3 dp end padding separates them and is left off the last one.
                    ToolbarTooltipArea(
                        contentDescription = "Show current page (default).",
                        modifier = Modifier.weight(1f).padding(end = 3.dp)
                    ) {
                        // imgSelection belongs to the caller, so this click changes only the
                        // caller's state, not the view model's.
                        Button(
                            onClick = {
                                imgSelection.value = PageEditorImageSelection.CURRENT
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = imgSelection.value != PageEditorImageSelection.CURRENT,
                        ) {
                            Text("current page")
                        }
                    }
                    ToolbarTooltipArea(
                        contentDescription = "Show deprecated page.",
                        modifier = Modifier.weight(1f).padding(end = 3.dp)
                    ) {
                        Button(
                            onClick = {
                                imgSelection.value = PageEditorImageSelection.DEPRECATED
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = hasDeprecatedImage &&
                                    imgSelection.value != PageEditorImageSelection.DEPRECATED,
                        ) {
                            Text("deprecated page")
                        }
                    }
                    ToolbarTooltipArea(
                        contentDescription = "Show overlay of deprecated over current page.",
                        modifier = Modifier.weight(1f).padding(end = 3.dp)
                    ) {
                        Button(
                            onClick = {
                                imgSelection.value = PageEditorImageSelection.OVERLAY
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = hasDeprecatedImage &&
                                    imgSelection.value != PageEditorImageSelection.OVERLAY,
                        ) {
                            Text("overlay")
                        }
                    }
                    ToolbarTooltipArea(
                        contentDescription = "Show difference between deprecated and current page.",
                        modifier = Modifier.weight(1f)
                    ) {
                        Button(
                            onClick = {
                                imgSelection.value = PageEditorImageSelection.DIFFERENCE
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = hasDeprecatedImage &&
                                    imgSelection.value != PageEditorImageSelection.DIFFERENCE,
                        ) {
                            Text("difference")
                        }
                    }
                }

                Spacer(Modifier.height(10.dp))

                // Shifter sends unit steps to the view model, and the two outputs show the x and y
                // offsets that come back in selection.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The method reference must match the (Int, Int) -> Unit shape; it receives
                    // steps of -1, 0 or 1 on one axis per click.
                    Shifter(
                        enabled = hasDeprecatedImage,
                        onShift = viewModel::setCurrentDeprecatedHighResImageOffset
                    )
                    // This output is read-only; its text changes only when the view model emits a
                    // new selection with a different offset.
                    PropertyOutput(
                        value = selection.deprecatedPageImageXOffset.toString(),
                        enabled = hasDeprecatedImage,
                        modifier = Modifier.width(40.dp)
                    )
                    Spacer(Modifier.width(3.dp))
                    PropertyOutput(
                        value = selection.deprecatedPageImageYOffset.toString(),
                        enabled = hasDeprecatedImage,
                        modifier = Modifier.width(40.dp)
                    )
                }

                Spacer(Modifier.height(10.dp))

                Text(
                    text = "Georeference",
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )

                Spacer(Modifier.height(10.dp))

                // A lock disables every georeference input plus the shifter, clear and save below.
                // The lock toggle itself depends only on whether a page image exists, so it stays
                // usable for unlocking.
                val geoRefUpdatesEnabled = !selection.pageGeoReferenceUpdatesLocked

                Text(
                    "Map scale: 1 / (inv. scale)",
                    Modifier.padding(bottom = 5.dp),
                    color = primaryDarkColor,
                    fontSize = smallFontSize,
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("1 : ")

                    // This single field holds the denominator. For example, entering 500000 reads
                    // as scale 1 : 500000.
                    PropertyInput(
                        invScale, geoRefUpdatesEnabled,
                        keyboardType = KeyboardType.Number,
                        modifier = Modifier.width(70.dp)
                    )

                }

                Spacer(Modifier.height(10.dp))

                Text(
                    "Page size: (xMin, yMin), (xMax, yMax)",
                    Modifier.padding(bottom = 5.dp),
                    color = primaryDarkColor,
                    fontSize = smallFontSize,
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The page bounds pass readOnly = true, so they stay grey and cannot be typed
                    // into even when updates are unlocked.
                    PropertyInput(
                        pageMinX, geoRefUpdatesEnabled, true, keyboardType = KeyboardType.Number,
                        modifier = Modifier.weight(1f).padding(end = 3.dp)
                    )
                    PropertyInput(
                        pageMinY, geoRefUpdatesEnabled, true, keyboardType = KeyboardType.Number,
                        modifier = Modifier.weight(1f).padding(end = 3.dp)
                    )
                    PropertyInput(
                        pageMaxX, geoRefUpdatesEnabled, true, keyboardType = KeyboardType.Number,
                        modifier = Modifier.weight(1f).padding(end = 3.dp)
                    )
                    PropertyInput(
                        pageMaxY, geoRefUpdatesEnabled, true, keyboardType = KeyboardType.Number,
                        modifier = Modifier.weight(1f)
                    )
                }

                Spacer(Modifier.height(10.dp))

                Text(
                    "Crop size: (xMin, yMin), (xMax, yMax)",
                    Modifier.padding(bottom = 5.dp),
                    color = primaryDarkColor,
                    fontSize = smallFontSize,
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The crop bounds keep the default readOnly = false, so unlike the page bounds
                    // they can be edited whenever updates are unlocked.
                    PropertyInput(
                        cropMinX, geoRefUpdatesEnabled, keyboardType = KeyboardType.Number,
                        modifier = Modifier.weight(1f).padding(end = 3.dp)
                    )
                    PropertyInput(
                        cropMinY, geoRefUpdatesEnabled, keyboardType = KeyboardType.Number,
                        modifier = Modifier.weight(1f).padding(end = 3.dp)
                    )
                    PropertyInput(
                        cropMaxX, geoRefUpdatesEnabled, keyboardType = KeyboardType.Number,
                        modifier = Modifier.weight(1f).padding(end = 3.dp)
                    )
                    PropertyInput(
                        cropMaxY, geoRefUpdatesEnabled, keyboardType = KeyboardType.Number,
                        modifier = Modifier.weight(1f)
                    )
                }

                Spacer(Modifier.height(10.dp))

                Text(
                    "Reference point 1: (lon, lat, x, y)",
                    Modifier.padding(bottom = 5.dp),
                    color = primaryDarkColor,
                    fontSize = smallFontSize,
                )

                // The unweighted degree and minute marks and the spacers are measured first. The
                // rest of the width is then split over weights 3+2+3+2+4+4 = 18 parts, so each
                // pixel coordinate gets 4/18 of it.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Longitude and latitude are each entered as separate degree and minute
                    // fields, and each field is bound to its own TextFieldState.
                    PropertyInput(
                        refPt1LonDeg, geoRefUpdatesEnabled, keyboardType = KeyboardType.Number,
                        modifier = Modifier.weight(3f)
                    )
                    // The degree mark has no weight, so it keeps its text width and takes no part
                    // in the weighted split.
                    Text("˚", color = primaryDarkColor, fontSize = fontSize)
                    PropertyInput(
                        refPt1LonMin, geoRefUpdatesEnabled, keyboardType = KeyboardType.Number,
                        modifier = Modifier.weight(2f)
                    )
                    Text("'", color = primaryDarkColor, fontSize = fontSize)

                    Spacer(Modifier.width(10.dp))

                    PropertyInput(
                        refPt1LatDeg, geoRefUpdatesEnabled, keyboardType = KeyboardType.Number,
                        modifier = Modifier.weight(3f)
                    )
                    Text("˚", color = primaryDarkColor, fontSize = fontSize)
                    PropertyInput(
                        refPt1LatMin, geoRefUpdatesEnabled, keyboardType = KeyboardType.Number,
                        modifier = Modifier.weight(2f)
                    )
                    Text("'", color = primaryDarkColor, fontSize = fontSize)

                    Spacer(Modifier.width(10.dp))

                    PropertyInput(
                        refPt1X, geoRefUpdatesEnabled, keyboardType = KeyboardType.Number,
                        modifier = Modifier.weight(4f).padding(end = 3.dp)
                    )
                    PropertyInput(
                        refPt1Y, geoRefUpdatesEnabled, keyboardType = KeyboardType.Number,
                        modifier = Modifier.weight(4f)
                    )
                }

                Spacer(Modifier.height(10.dp))

                Text(
                    "Reference point 2: (lon, lat, x, y)",
                    Modifier.padding(bottom = 5.dp),
                    color = primaryDarkColor,
                    fontSize = smallFontSize,
                )

                // Same layout and weights as reference point 1, bound to the second point's
                // fields.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    PropertyInput(
                        refPt2LonDeg, geoRefUpdatesEnabled, keyboardType = KeyboardType.Number,
                        modifier = Modifier.weight(3f)
                    )
                    Text("˚", color = primaryDarkColor, fontSize = fontSize)
                    PropertyInput(
                        refPt2LonMin, geoRefUpdatesEnabled, keyboardType = KeyboardType.Number,
                        modifier = Modifier.weight(2f)
                    )
                    Text("'", color = primaryDarkColor, fontSize = fontSize)

                    Spacer(Modifier.width(10.dp))

                    PropertyInput(
                        refPt2LatDeg, geoRefUpdatesEnabled, keyboardType = KeyboardType.Number,
                        modifier = Modifier.weight(3f)
                    )
                    Text("˚", color = primaryDarkColor, fontSize = fontSize)
                    PropertyInput(
                        refPt2LatMin, geoRefUpdatesEnabled, keyboardType = KeyboardType.Number,
                        modifier = Modifier.weight(2f)
                    )
                    Text("'", color = primaryDarkColor, fontSize = fontSize)

                    Spacer(Modifier.width(10.dp))

                    PropertyInput(
                        refPt2X, geoRefUpdatesEnabled, keyboardType = KeyboardType.Number,
                        modifier = Modifier.weight(4f).padding(end = 3.dp)
                    )
                    PropertyInput(
                        refPt2Y, geoRefUpdatesEnabled, keyboardType = KeyboardType.Number,
                        modifier = Modifier.weight(4f)
                    )
                }

                Spacer(Modifier.height(20.dp))

                // The lock toggle sits at the left, and a weighted spacer pushes the shifter and
                // the two buttons to the right edge.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // checked mirrors selection and keeps no state of its own. A click asks the
                    // view model to change the lock, and the icon changes only when the new
                    // selection is emitted. The toggle is disabled while selection has no page
                    // image.
                    IconToggleButton(
                        checked = selection.pageGeoReferenceUpdatesLocked,
                        onCheckedChange = { locked -> viewModel.setPageGeoReferenceUpdatesLocked(locked) },
                        modifier = Modifier
                            .padding(end = 10.dp)
                            .border(1.dp, primaryColor, CircleShape)
                            .size(30.dp),
                        enabled = (selection.pageImage != null),
                    ) {
                        Icon(
                            imageVector = if (selection.pageGeoReferenceUpdatesLocked)
                                Icons.Default.Lock else Icons.Default.LockOpen,
                            contentDescription = null,
                        )
                    }
                    // The 1f weight takes all leftover width after the fixed-size children, so the
                    // shifter, clear and save end up right-aligned.
                    Spacer(Modifier.weight(1f))

                    // Each click moves the georeference by one unit through the view model;
                    // disabled while updates are locked.
                    Shifter(
                        enabled = geoRefUpdatesEnabled,
                        onShift = viewModel::setCurrentGeoReference
                    )

                    ToolbarTooltipArea(
                        contentDescription = "Clear georeference data.",
                    ) {
                        // A new ClearGeoReferenceAction is built on each recomposition, and the
                        // resulting value serves as the click handler.
                        Button(
                            onClick = ClearGeoReferenceAction(viewModel),
                            enabled = geoRefUpdatesEnabled,
                        ) {
                            Text("clear")
                        }
                    }
                    ToolbarTooltipArea(
                        contentDescription = "Save modified georeference data.",
                    ) {
                        // Save uses the same unlocked condition as clear, so both become available
                        // and unavailable together.
                        Button(
                            onClick = SaveGeoReferenceAction(viewModel),
                            enabled = geoRefUpdatesEnabled,
                        ) {
                            Text("save")
                        }
                    }
                }
            }
        }
    }
}

// A column of three rows holding the four shift buttons (up; left and right with a spacer between them; down).
@Composable
fun Shifter(
    enabled: Boolean,
    onShift: (xShift: Int, yShift: Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // shifterSize sets the height of each of the three rows and also the width of the gap between
    // the left and right buttons.
    val shifterSize = 14.dp
    // The caller's modifier comes first, then the fixed 100 dp width; the centred rows place the
    // buttons in a cross pattern.
    Column(
        modifier
            .width(100.dp)
    ) {
        Row(
            Modifier
                .height(shifterSize)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The up step is (0, -1), so a negative y step means up; the down button sends (0, 1).
            IconButton(onClick = { onShift(0, -1) }, modifier = Modifier.size(48.dp), enabled = enabled) {
                // Each button's content is two 14 dp dividers rotated by 45 and -45 degrees, both
                // moved down by 14 dp / 3 ≈ 4.67 dp.
                Divider(
                    Modifier
                        .width(14.dp)
                        .offset(0.dp, (14.dp / 3))
                        .rotate(45f)
                )
                Divider(
                    Modifier
                        .width(14.dp)
                        .offset(0.dp, (14.dp / 3))
                        .rotate(-45f)
                )
            }
        }
        Row(
            Modifier
                .height(shifterSize)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The left step is (-1, 0); the right button sends (1, 0), so each click changes x by
            // exactly one.
            IconButton(onClick = { onShift(-1, 0) }, modifier = Modifier.size(48.dp), enabled = enabled) {
                Divider(
                    Modifier
                        .width(14.dp)
                        .offset(0.dp, (14.dp / 3))
                        .rotate(-45f)
                )
                Divider(
                    Modifier
                        .width(14.dp)
                        .offset(0.dp, (14.dp / 3))
                        .rotate(45f)
                )
            }
            // The gap has the same size as one row height, which keeps the left and right buttons
            // apart around the centre.
            Spacer(Modifier.width(shifterSize))
            IconButton(onClick = { onShift(1, 0) }, modifier = Modifier.size(48.dp), enabled = enabled) {
                Divider(
                    Modifier
                        .width(14.dp)
                        .offset(0.dp, (14.dp / 3))
                        .rotate(45f)
                )
                Divider(
                    Modifier
                        .width(14.dp)
                        .offset(0.dp, (14.dp / 3))
                        .rotate(-45f)
                )
            }
        }
        Row(
            Modifier
                .height(shifterSize)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Down step (0, 1), the mirror of the up button.
            IconButton(onClick = { onShift(0, 1) }, modifier = Modifier.size(48.dp), enabled = enabled) {
                Divider(
                    Modifier
                        .width(14.dp)
                        .offset(0.dp, (14.dp / 3))
                        .rotate(-45f)
                )
                Divider(
                    Modifier
                        .width(14.dp)
                        .offset(0.dp, (14.dp / 3))
                        .rotate(45f)
                )
            }
        }
    }
}

// A single-line, right-aligned text field in a bordered box that stays in sync
// with the given text state.
@Composable
private fun PropertyInput(textFieldState: TextFieldState<*>, enabled: Boolean, readOnly: Boolean = false, keyboardType: KeyboardType = KeyboardType.Text, modifier: Modifier = Modifier) {
    // The focus manager is captured so the Done key action can drop focus from this field.
    LocalFocusManager.current.let { focusManager ->
        val isError = !textFieldState.isValid
        // This is a plain number, turned into sp for both font size and line height so one line of
        // text fits the 26 dp box.
        val fontSize = 13

        val roundedCornerShape = RoundedCornerShape(3.dp)

        Row(modifier = modifier, horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .height(26.dp)
                    .clip(roundedCornerShape)
                    .background(primaryUltraLightColor)
                    .border(1.dp, if (isError) Color.Red else primaryDarkColor, roundedCornerShape),
                contentAlignment = Alignment.Center
            ) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // remember keeps the cursor and selection across recompositions; only the text
                    // part is replaced by the side effect below.
                    var textFieldValue by remember { mutableStateOf(TextFieldValue(text = textFieldState.stringValue)) }

                    // textFieldValue is local state that does not follow changes of textFieldState.stringValue,
                    // so a side effect keeps textFieldValue.text up to date wrt/ textFieldState.stringValue
                    SideEffect {
                        // copy keeps the old selection, but TextFieldValue clamps it to the new
                        // text length; for example, selection 0..6 over new text "12" becomes
                        // 0..2. Because state compares TextFieldValue by equality, writing an
                        // unchanged copy does not trigger another recomposition.
                        textFieldValue = textFieldValue.copy(text = textFieldState.stringValue)
                    }

                    val keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.None,
                        autoCorrect = false,
                        keyboardType = keyboardType,
                        imeAction = ImeAction.Done
                    )

                    // Done only clears focus; it does not move focus to the next field.
                    val keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() })
                    // Grey marks both read-only and disabled fields; editable fields use the dark
                    // primary colour.
                    val textStyle = LocalTextStyle.current.copy(
                        color = if (readOnly || !enabled) Color.Gray else primaryDarkColor,
                        fontSize = fontSize.sp,
                        lineHeight = fontSize.sp,
                        textAlign = TextAlign.Right
                    )

                    // On a keystroke the local value is updated first, so the cursor follows the
                    // typing. The raw text then goes to textFieldState. On the next recomposition
                    // the side effect writes stringValue back, so if the state holds different
                    // text from what was typed, the stored text is what the field shows.
                    BasicTextField(
                        value = textFieldValue,
                        onValueChange = {
                            textFieldValue = it
                            textFieldState.set(it.text)
                        },
                        modifier = Modifier
                            .weight(1f)
                            .padding(5.dp)
                            .onFocusChanged { focusState ->
                                if (focusState.isFocused)
                                    // Gaining focus selects the whole text so that typing replaces
                                    // the old value; for text "1234" the selection becomes 0..4.
                                    textFieldValue = textFieldValue.copy(selection = TextRange(0, textFieldValue.text.length))
                            },
                        enabled = enabled,
                        readOnly = readOnly,
                        textStyle = textStyle,
                        keyboardOptions = keyboardOptions,
                        keyboardActions = keyboardActions,
                        singleLine = true,
                    )
                }
            }
        }
    }
}

//=================================================================================
/** CUSTOM EDITOR COMPONENT: output box */
@Composable
private fun PropertyOutput(value: String, enabled: Boolean, modifier: Modifier = Modifier) {
    // This is the same 3 dp rounded box as PropertyInput. Here the border colour follows enabled
    // rather than validity, and the text is always grey.
    val shape = RoundedCornerShape(3.dp)
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // box with border
        Box(
            modifier = Modifier
                .height(26.dp)
                .clip(shape)
                .background(primaryUltraLightColor)
                .border(1.dp, if (enabled) primaryDarkColor else Color.Gray, shape),
            contentAlignment = Alignment.Center,
        ) {
            // row with read-only text field
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                val textFieldOutStyle = LocalTextStyle.current.copy(
                    color = Color.Gray,
                    fontSize = 13.sp,
                    lineHeight = 13.sp,
                    textAlign = TextAlign.Right
                )
                // With readOnly set and an empty change handler, the field only ever shows the
                // value passed in; the 1f weight fills the inner row.
                BasicTextField(
                    value = value,
                    onValueChange = {},
                    modifier = Modifier.weight(1f).padding(5.dp),
                    enabled = enabled,
                    readOnly = true,
                    textStyle = textFieldOutStyle,
                    singleLine = true
                )
            }
        }
    }

}
