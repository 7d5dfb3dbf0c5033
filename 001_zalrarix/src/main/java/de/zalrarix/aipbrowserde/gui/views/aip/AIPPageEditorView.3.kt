package de.zalrarix.aipbrowserde.gui.views.aip

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.zalrarix.aipbrowserde.gui.theme.primaryDarkColor
import de.zalrarix.aipbrowserde.gui.theme.primaryUltraLightColor
import de.zalrarix.core.guisupport.TextFieldState

// A single-line, right-aligned text field in a bordered box that stays in sync
// with the given text state.
@Composable
private fun PropertyInput(textFieldState: TextFieldState<*>, enabled: Boolean, readOnly: Boolean = false, keyboardType: KeyboardType = KeyboardType.Text, modifier: Modifier = Modifier) {
    LocalFocusManager.current.let { focusManager ->
        val isError = !textFieldState.isValid()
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
                    // remember uses the state's text only on first composition; later outside
                    // changes reach this value through the side effect below.
                    var textFieldValue by remember { mutableStateOf(TextFieldValue(text = textFieldState.stringValue)) }

                    // textFieldValue is local state that does not follow changes of textFieldState.stringValue,
                    // so a side effect keeps textFieldValue.text up to date wrt/ textFieldState.stringValue
                    SideEffect {
                        // Runs after every successful composition. The copy replaces only the text
                        // and keeps the current selection. When the text already matches, the new
                        // value equals the old one, so the default structural-equality policy of
                        // mutableStateOf triggers no further recomposition.
                        textFieldValue = textFieldValue.copy(text = textFieldState.stringValue)
                    }

                    val keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.None,
                        autoCorrect = false,
                        keyboardType = keyboardType,
                        imeAction = ImeAction.Done
                    )

                    // The Done action clears focus, which ends editing without moving to another
                    // field.
                    val keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() })
                    // Text is grey whenever the field is read-only or disabled, so it looks
                    // different from an editable value.
                    val textStyle = LocalTextStyle.current.copy(
                        color = if (readOnly || !enabled) Color.Gray else primaryDarkColor,
                        fontSize = fontSize.sp,
                        textAlign = TextAlign.Right
                    )

                    // Edits update both copies: the local value keeps cursor and selection, while
                    // textFieldState receives only the text.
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
                                    // On gaining focus, the whole text is selected so typing
                                    // replaces the value; only the selection changes, the text
                                    // stays as it is.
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
