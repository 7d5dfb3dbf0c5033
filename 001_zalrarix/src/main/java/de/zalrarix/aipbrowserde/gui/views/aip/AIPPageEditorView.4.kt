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
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.zalrarix.aipbrowserde.gui.theme.PrimaryDarkColor
import de.zalrarix.aipbrowserde.gui.theme.PrimaryUltraLightColor

//=================================================================================
/** CUSTOM EDITOR COMPONENT: output box */
@Composable
private fun PropertyOutput(value: String, enabled: Boolean, modifier: Modifier = Modifier) {
    // One shape serves both clip and border, so the background and the outline share the same
    // rounded corners.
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
                .background(PrimaryUltraLightColor)
                .border(1.dp, if (enabled) PrimaryDarkColor else Color.Gray, shape),
            contentAlignment = Alignment.Center,
        ) {
            // row with read-only text field
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Text stays gray and right-aligned even when enabled; only the border colour
                // signals the enabled state.
                val textFieldOutStyle = LocalTextStyle.current.copy(
                    color = Color.Gray,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Right
                )
                // Edits never apply because onValueChange ignores input and readOnly is set, so
                // the shown text changes only when the caller passes a new value. weight(1f) lets
                // the field take the inner row's free width.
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
