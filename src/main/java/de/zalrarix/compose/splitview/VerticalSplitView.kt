/*
 * Lays out two composables side by side with a vertical divider that the user drags to resize
 * them. The available width is read from the BoxWithConstraints constraints and converted to dp.
 * The left pane takes the remembered bar position as its width, and the right pane takes the rest.
 * A thin line is drawn at that position over both panes, and a spacer shifts a draggable handle to
 * the same x. Drag deltas move the shared bar position, clamped so each side keeps its minimum
 * width.
 */
package de.zalrarix.compose.splitview

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max
import androidx.compose.ui.unit.min
import de.zalrarix.aipbrowserde.gui.common.cursorForResize

@Composable
fun VerticalSplitView(
    minWidthLeft: Dp = 100.dp,
    minWidthRight: Dp = 100.dp,
    leftView: @Composable () -> Unit,
    rightView: @Composable () -> Unit,
    initialLeftWidthWeight: Float = 0.5f,  // 1f means full width for the left view
    nobBackgroundColor: Color = Color.LightGray,
    nobBorderColor: Color = Color.DarkGray,
    separatorLineColor: Color = Color.DarkGray,
    optimizeForTouchDevice : Boolean = false
) {
    val localDensity = LocalDensity.current

    BoxWithConstraints {

        val fullWidth = with(localDensity) {
            constraints.maxWidth.toDp()
        }

        // This is the largest bar position that still leaves minWidthRight for the right pane; for
        // example, an 800.dp width with a 100.dp minimum gives 700.dp.
        val maxPos = fullWidth-minWidthRight

        // remember has no key, so the start value is computed only on first composition, as width
        // times weight: 800.dp * 0.5f gives 400.dp. Later recompositions keep the dragged value.
        var barPosition by remember {mutableStateOf(fullWidth*initialLeftWidthWeight)}

        Box {
            Row {
                Box (
                    Modifier.fillMaxHeight().width(barPosition)
                ) {
                    leftView()
                }
                // The right pane gets the remainder, so the two pane widths always add up to
                // fullWidth.
                Box (
                    Modifier.fillMaxHeight().width(fullWidth-barPosition)
                ) {
                    rightView()
                }

            }

            // Separator line drawn at the current bar position
            Row (
                Modifier.fillMaxSize().drawBehind {
                    val stroke = 1f
                    // drawBehind works in pixels, so the dp bar position is converted back with
                    // the same density used to read the width.
                    val xPos = with(localDensity){barPosition.toPx()}
                    val start = 0f
                    val  end = size.height


                    drawLine(
                        color = separatorLineColor,
                        start = Offset(xPos, start),
                        end = Offset(xPos, end),
                        strokeWidth = stroke
                    )
                }
            ){

            }
            // Touch mode uses a 20.dp rounded knob centred vertically, while the other mode uses a
            // 4.dp full-height strip.
            if (optimizeForTouchDevice) {
                val radius = 10.dp
                val thickness = radius + radius
                val height = thickness
                Row(
                    Modifier.align(Alignment.Center)
                ) {
                    // Subtracting half the thickness centres the handle on the bar; with the bar
                    // at 400.dp and a 20.dp knob, the spacer is 390.dp wide.
                    Spacer(Modifier.width(barPosition-thickness/2))
                    Box(
                        Modifier
                            .width(thickness)
                            .height(height)
                            .align(Alignment.CenterVertically)
                            .clip(RoundedCornerShape(radius))
                            .border(2.dp, nobBorderColor)
                            .draggable(
                                state = rememberDraggableState { delta ->
                                    val offset = with(localDensity) {
                                        // Drag deltas arrive in pixels and are turned into dp so
                                        // they can be added to the dp bar position.
                                        delta.toDp()
                                    }
                                    val newPos = barPosition + offset
                                    // The new position is first capped at maxPos and then raised
                                    // to minWidthLeft, so 720.dp becomes 700.dp and 50.dp becomes
                                    // 100.dp. Since max is applied last, minWidthLeft wins if the
                                    // two bounds cross.
                                    barPosition = max(min(newPos, maxPos), minWidthLeft)
                                },
                                orientation = Orientation.Horizontal,
                                startDragImmediately = true
                            )
                            .background(nobBackgroundColor)
                    )
                    // The trailing spacer takes up the rest of the row after the handle.
                    Spacer(Modifier.fillMaxWidth())
                }
            }
            else {
                val thickness = 4.dp
                Row(
                    Modifier.align(Alignment.Center)
                ) {
                    Spacer(Modifier.width(barPosition-thickness/2))
                    Box(
                        Modifier
                            .width(thickness)
                            .fillMaxHeight()
                            .cursorForResize(true)
                            .draggable(
                                state = rememberDraggableState { delta ->
                                    val offset = with(localDensity) {
                                        delta.toDp()
                                    }
                                    val newPos = barPosition + offset
                                    // This uses the same clamp as the touch knob. Writing
                                    // barPosition recomposes the panes, the separator line and the
                                    // handle offset together.
                                    barPosition = max(min(newPos, maxPos), minWidthLeft)
                                },
                                orientation = Orientation.Horizontal,
                                startDragImmediately = true
                            )
                    )
                    Spacer(Modifier.fillMaxWidth())
                }
            }
        }
    }
}
