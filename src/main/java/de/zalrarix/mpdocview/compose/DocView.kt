/*
 * Draws a Document on a Compose Canvas and turns pointer input into calls on that document. Each
 * layout pass reports the canvas size to the document. Presses, double taps, drags and scroll
 * events are converted to display coordinates and passed to the document's reference-point and
 * zoom methods. A gesture counter, bumped on every press, goes to the optional MoveHandler with
 * each drag step. The draw pass reads redrawRequest collected from the document, so a new value
 * recomposes and redraws the canvas.
 */
package de.zalrarix.mpdocview.compose

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.toSize

import de.zalrarix.mpdocview.core.MoveHandler
import de.zalrarix.mpdocview.core.viewport.DisplayCoordinate
import de.zalrarix.mpdocview.core.viewport.DocumentCoordinate
import de.zalrarix.mpdocview.core.viewport.VPF

@Composable
fun DocView(
    document: Document,
    moveHandler: MoveHandler? = null,
    overlay: (DrawScope.() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val redrawRequest by document.redrawRequestState.collectAsState()

    // Held in remembered state so the count survives recomposition; the drag block reads it as an
    // Int, keeping only the low 32 bits.
    var gestureId by remember { mutableStateOf(0L) }

    val canvasModifier = modifier
        .fillMaxSize()
        .clipToBounds()
        .onGloballyPositioned { coordinates ->
            document.setDisplaySize(coordinates.size.toSize())
        }
        .pointerInput(Unit) {
            // onPress runs at the start of every press, including each tap of a double tap. It
            // starts a new gesture id and sets both reference points to the press position before
            // any drag steps arrive.
            detectTapGestures(
                onDoubleTap = {
                    document.toggleZoomOnMinMaxScale(toDisplayCoordinate(it))
                },
                onPress = { pressOffset ->
                    gestureId += 1
                    document.setBothRefPoints(toDisplayCoordinate(pressOffset))
                },
            )
        }
        // Drag support for touch screen, touchpad and mouse
        .pointerInput(Unit) {
            awaitEachGesture {
                val down = awaitFirstDown()
                // Called for each position change of the pointer that went down, until it is
                // lifted.
                drag(down.id) { change ->
                    val accepted = moveHandler?.let {
                        val offset = change.position
                        val displayCoordinate = toDisplayCoordinate(offset)
                        val documentCoordinate = document.viewport.toDocumentCoordinate(displayCoordinate)
                        it.move(offset.x, offset.y, documentCoordinate.x.toFloat(), documentCoordinate.y.toFloat(), gestureId.toInt())
                    } ?: false
                    if (!accepted) {
                        document.setDisplayRefPoint(toDisplayCoordinate(change.position))
                    }
                }
            }
        }
        // Support for mouse wheel zoom
        .pointerInput(Unit) {
            awaitPointerEventScope {
                while (true) {
                    val event = awaitPointerEvent()
                    // When the document is not scalable, any pointer event, not only a scroll,
                    // calls enableAutoFit.
                    if (document.isScalable) {
                        val change = event.changes.first()
                        val offset = change.position
                        val scrollDelta = change.scrollDelta
                        if (event.type == PointerEventType.Scroll) {
                            // A negative vertical delta, such as -1 from a wheel turned away from
                            // the user, zooms in at the cursor. Zero or a positive delta zooms
                            // out.
                            if (scrollDelta.y < 0) {
                                document.zoomIn(toDisplayCoordinate(offset))
                            } else {
                                document.zoomOut(toDisplayCoordinate(offset))
                            }
                        }
                    } else {
                        document.enableAutoFit()
                    }
                }
            }
        }

    Canvas(modifier = canvasModifier) {
        document.render(this, redrawRequest, overlay)
    }
}

private fun toDisplayCoordinate(offset: Offset): DisplayCoordinate =
    VPF.createDisplayCoordinate(offset.x.toDouble(), offset.y.toDouble())

private fun toDocumentCoordinate(offset: Offset, document: Document): DocumentCoordinate =
    document.viewport.toDocumentCoordinate(toDisplayCoordinate(offset))
