package de.zalrarix.aipbrowserde.gui.views.aip

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material.Divider
import androidx.compose.material.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.dp

// A column of three rows holding the four shift buttons (up; left and right with a spacer between them; down).
@Composable
fun Shifter(
    enabled: Boolean,
    onShift: (xShift: Int, yShift: Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // Sets both the height of each row and the gap between the left and right buttons.
    val shifterSize = 14.dp
    Column(
        modifier
            .width(100.dp)
    ) {
        // Each of the three rows is 14dp tall, so the column is 42dp high.
        Row(
            Modifier
                .height(shifterSize)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The y axis grows downward, so up sends (0, -1) and down sends (0, 1). Left and right
            // send -1 and 1 on x.
            IconButton(onClick = { onShift(0, -1) }, enabled = enabled) {
                // IconButton stacks its content, so the two dividers overlap. Each is moved down
                // by a third of its 14dp length (about 4.67dp), then turned 45 degrees one way or
                // the other.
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
            IconButton(onClick = { onShift(-1, 0) }, enabled = enabled) {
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
            // Separates the left and right buttons by as much as one row is high.
            Spacer(Modifier.width(shifterSize))
            IconButton(onClick = { onShift(1, 0) }, enabled = enabled) {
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
            // All four buttons share the one enabled flag, so they switch on and off together.
            IconButton(onClick = { onShift(0, 1) }, enabled = enabled) {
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
